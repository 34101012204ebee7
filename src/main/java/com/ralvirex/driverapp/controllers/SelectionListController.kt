/*
 * Holds one selection list for the whole app. setList stores the items with a title, heading and
 * message reference, then callers read item texts by index and, after setSelectionIndex, the
 * chosen item's reference.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.bids.models.SelectionItem
import kotlin.jvm.JvmStatic

object SelectionListController {

  private var selectionIndex = 0

  private var items : List<SelectionItem> = emptyList()

  @JvmStatic
  var messageReference: Byte = 0
      private set

  @JvmStatic
  var title: String? = null
      private set

  @JvmStatic
  var heading: String? = null
      private set

  @JvmStatic
  fun setList(reference: Byte, title: String?, heading: String?, items: ArrayList<SelectionItem>) {
    messageReference = reference
    this.title = title
    this.heading = heading
    this.items = items
  }

  @JvmStatic
  fun setSelectionIndex(index: Int) {
    selectionIndex = index
  }

  @JvmStatic
  fun getCount(): Int {
    return items.size
  }

  @JvmStatic
  fun getItemText(index: Int): String {
    return items[index].text ?: ""
  }

  @JvmStatic
  fun getSelectionReference(): Short {
    // The selection index must lie within the current list; a value outside it makes this throw.
    return items[selectionIndex].reference
  }
}
