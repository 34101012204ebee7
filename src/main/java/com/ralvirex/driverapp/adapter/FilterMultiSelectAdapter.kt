/*
 * Shows a list of strings as selectable cards and tracks which are selected, treating the first
 * item as an entry that stands for all items. A click flips a holder's flag, handleSelection
 * updates the card's look and the shared selectedData list, and checkIfAllSelected reconciles the
 * first entry with the rest before the listener is told. On bind, each holder reads its state back
 * from selectedData, so a full refresh is how changes reach every visible card. setItems must run
 * before the list is shown.
 */
package com.ralvirex.driverapp.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R

class FilterMultiSelectAdapter(var listener: ItemSelectedListener, val recyclerView: RecyclerView) :
    RecyclerView.Adapter<FilterMultiSelectAdapter.Holder>() {
    private var selectedData: ArrayList<String> = arrayListOf()
    private var itemList = mutableListOf<String>()

    /**
     * Needs at least one item, since itemList[0] is read, and an empty selection starts with that
     * first entry selected. The adapter is not notified here.
     */
    fun setItems(items: List<String>) {
        itemList.clear()
        itemList.addAll(items)
        if (selectedData.isEmpty()) {
            selectedData.add(itemList[0])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_multi_select_zone, parent, false) as CardView
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.tag = position
        holder.setName(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     *  This function sets the value of "All" to true if all the other
     *  elements in recycler view have been selected, and false when any other
     *  element is unselected.
     */
    private fun checkIfAllSelected() {
        // Example with items [first, A, B, C]: once A, B and C are selected, three of four are
        // chosen without the first, so the selection becomes all four items.
        if (selectedData.size == itemList.size - 1 && !selectedData.contains(itemList[0])) {
            selectedData = ArrayList(itemList)
            try {
                // Clearing the pool and detaching views makes every row rebind, so each holder
                // re-reads selectedData. This also runs during binding, when RecyclerView throws
                // IllegalStateException on notify, and that case is ignored.
                recyclerView.recycledViewPool.clear()
                recyclerView.layoutManager?.removeAllViews()
                notifyDataSetChanged()
            } catch (e: IllegalStateException) {
                // ignored
            }
        } else if (selectedData.size != itemList.size && selectedData.size > 1 && selectedData.contains(itemList[0])) {
            selectedData.remove(itemList[0])
            try {
                recyclerView.recycledViewPool.clear()
                recyclerView.layoutManager?.removeAllViews()
                notifyDataSetChanged()
            } catch (e: IllegalStateException) {
                // ignored
            }
        }
    }

    var selected: ArrayList<String>
        get() = selectedData
        set(value) {
            // The setter keeps a copy of the list it is given, while the getter hands out the live
            // list.
            selectedData = value.clone() as ArrayList<String>
            checkIfAllSelected()
        }

    fun clearSelected() {
        selectedData.clear()
        this.notifyDataSetChanged()
    }

    interface ItemSelectedListener {
        fun onItemSelected(pos: Int, isSelected: Boolean)
    }

    inner class Holder(var parent: CardView) : RecyclerView.ViewHolder(parent) {
        private val name = itemView.findViewById<TextView>(R.id.zone_name)
        private val selected = itemView.findViewById<TextView>(R.id.select_state)
        private var isSelected: Boolean = false
        private var nameToDisplay: String = ""

        init {
            itemView.setOnClickListener {
                isSelected = !isSelected
                handleSelection(false)
                // The tag holds the position that was set at bind time.
                listener.onItemSelected(it.tag as Int, isSelected)
            }
        }

        private fun handleSelection(initialise: Boolean) {
            if (initialise) {
                isSelected = selectedData.contains(nameToDisplay)
            }
            if (isSelected) {
                parent.setCardBackgroundColor(ContextCompat.getColor(parent.context, R.color.prebooking_filter_zone))
                name.setTextColor(Color.WHITE)
                selected.setText(R.string.selected_uppercase)

                if (!selectedData.contains(nameToDisplay)) {
                    // Choosing the first entry selects every item and redraws all rows.
                    if (nameToDisplay == itemList[0]) {
                        selectedData = ArrayList(itemList)
                        notifyDataSetChanged()
                    } else {
                        selectedData.add(nameToDisplay)
                    }
                }
            } else {
                parent.setCardBackgroundColor(ContextCompat.getColor(parent.context, R.color.filter_item_unselected))
                name.setTextColor(ContextCompat.getColor(parent.context, R.color.dark_gray))
                selected.setText(R.string.select_uppercase)
                if (selectedData.isNotEmpty()) {
                    selectedData.remove(nameToDisplay)
                }
            }
            checkIfAllSelected()
        }

        fun setName(nameToDisplay: String) {
            this.nameToDisplay = nameToDisplay
            this.name.text = nameToDisplay
            handleSelection(true)
        }
    }
}
