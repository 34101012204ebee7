/*
 * Holds the latest responses from two sources in two caches. Each cache keeps at most 50 entries
 * and one response per uuid, and each has its own lock so the two are used independently.
 * Responses go in through the matching addToCache overload and are read back by uuid from the
 * shared instance.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import java.util.Collections
import java.util.UUID

class RetryController {
  private val lock = Any()
  private val lockConnection = Any()

  /**
   * Set in insertion order that evicts its oldest entry when a 51st arrives, capping it at 50.
   */
  private val cacheMessenger: MutableSet<RalvirexMessenger.ResponseObject> = Collections.newSetFromMap(object :
    LinkedHashMap<RalvirexMessenger.ResponseObject, Boolean>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RalvirexMessenger.ResponseObject, Boolean>): Boolean {
      return size > 50
    }
  })

  private val cacheConnection: MutableSet<WebAPIConnection.ResponseObject> =
    Collections.newSetFromMap(object : LinkedHashMap<WebAPIConnection.ResponseObject, Boolean>() {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<WebAPIConnection.ResponseObject, Boolean>): Boolean {
        return size > 50
      }
    })

  fun addToCache(transactions: WebAPIConnection.ResponseObject) {
    synchronized(lockConnection) {
      // Dropping the old entry with this uuid keeps one entry per uuid and makes the replacement
      // the newest, so it is evicted last.
      cacheConnection.firstOrNull { it.uuid == transactions.uuid }?.let { cacheConnection.remove(it) }
      cacheConnection.add(transactions)
    }
  }

  fun addToCache(transactions: RalvirexMessenger.ResponseObject) {
    synchronized(lock) {
      cacheMessenger.firstOrNull { it.uuid == transactions.uuid }?.let { cacheMessenger.remove(it) }
      cacheMessenger.add(transactions)
    }
  }

  fun getMessenger(uuid: UUID): RalvirexMessenger.ResponseObject? {
    synchronized(lock) {
      return cacheMessenger.firstOrNull { it.uuid == uuid }
    }
  }

  fun getConnection(uuid: UUID): WebAPIConnection.ResponseObject? {
    synchronized(lockConnection) {
      return cacheConnection.firstOrNull { it.uuid == uuid }
    }
  }

  fun clearCache() {
    // The caches are cleared one after the other, each under its own lock, not as one atomic step.
    synchronized(lock) { cacheMessenger.clear() }
    synchronized(lockConnection) { cacheConnection.clear() }
  }
  companion object {
    var extendedRequestsSharedFlow: ExtendedSharedFlow<Pair<String, String>> =
      ExtendedSharedFlow(com.ralvirex.driverapp.businesslogic.base.controllers.RetryController.requestsSharedFlow)

    private var internalInstance: RetryController? = null

    val instance: RetryController
      get() = synchronized(this) {
        if (internalInstance == null)
          internalInstance = RetryController()
        internalInstance!!
      }
  }
}
