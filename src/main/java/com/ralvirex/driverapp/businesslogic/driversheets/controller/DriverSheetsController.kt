/*
 * Loads driver sheets and the balance through injected services and publishes each outcome to
 * shared flows, first LOADING, then ERROR or SUCCESSFUL. Sheets are cached per id, while the
 * balance is cached with a timestamp and reused for about ten minutes unless forced or
 * invalidated. A sheet's last flag reads the cached balance, so it can only be true after
 * getBalance has succeeded. The flows have no replay, so collectors must already be subscribed to
 * see emissions.
 */
package com.ralvirex.driverapp.businesslogic.driversheets.controller

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.driversheets.models.BalanceModel
import com.ralvirex.driverapp.businesslogic.driversheets.models.SheetModel
import com.ralvirex.driverapp.businesslogic.driversheets.services.GetBalance
import com.ralvirex.driverapp.businesslogic.driversheets.services.GetSheet
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DriverSheetsController : KoinComponent {
    enum class State { LOADING, ERROR, SUCCESSFUL }
    data class DataSource<T>(val state: State, val data: T? = null)
    data class SheetUI(
        val items: MutableList<SheetModel.Amount>,
        val pervBalance: Long?,
        val currentBalance: Long?,
        val last: Boolean,
        val date: String?,
        val id: Int?,
        val isCurrent: Boolean
    )

    val sheet = MutableSharedFlow<DataSource<SheetUI>>()
    val balance = MutableSharedFlow<DataSource<BalanceModel>>()

    private val sheetService: GetSheet by inject()
    private val balanceService: GetBalance by inject()

    /**
     * Entries are never removed, and each keeps the last flag computed when it was fetched.
     */
    private val sheetCache: MutableMap<Int, SheetUI> = LinkedHashMap()
    /**
     * First holds SystemTime.now at store time, compared as milliseconds in checkIfInBalanceCache.
     */
    private var balanceCache: Pair<Long, BalanceModel>? = null

    suspend fun getSheets(id: Int) {
        sheet.emit(DataSource(State.LOADING))
        // On a hit collectors still see LOADING followed by the cached SUCCESSFUL.
        if (checkIfInSheetCache(id)) return

        when (val res = sheetService.perform(id)) {
            is ApiResponse.Error -> {
                sheet.emit(DataSource(State.ERROR))
            }
            is ApiResponse.Success -> {
                // Removes the leading amounts from the response list in place: amounts [a, b, c]
                // give pervBalance a, currentBalance b and items [c].
                val pervBalance = res.data.amounts.removeFirstOrNull()
                val currentBalance = res.data.amounts.removeFirstOrNull()

                // False whenever no balance is cached; true only when the cached balance's final
                // sheet has this id.
                val isCurrentSheet = balanceCache?.second?.sheets?.last()?.id == id

                // Only sheets other than the current one carry the processed date.
                val date = if (isCurrentSheet.not()) res.data.processed else null

                val sheetUI = SheetUI(
                        items = res.data.amounts,
                        currentBalance = currentBalance?.longValue,
                        pervBalance = pervBalance?.longValue,
                        last = isCurrentSheet,
                        date = date,
                        id = id,
                        isCurrent = true
                    )
                sheetCache[id] = sheetUI
                sheet.emit(DataSource(State.SUCCESSFUL, sheetUI))
            }
        }
    }

    suspend fun getBalance(force: Boolean = false) {
        balance.emit(DataSource(State.LOADING))
        // The cache check runs before force is tested, so a forced call can emit the cached value
        // and then the fresh result.
        if (checkIfInBalanceCache() && !force) return

        when (val res = balanceService.perform()) {
            is ApiResponse.Error -> {
                balance.emit(DataSource(State.ERROR))
            }
            is ApiResponse.Success -> {
                // Drop the two leading amounts from the balance details
                res.data.details.amounts.removeFirstOrNull()
                res.data.details.amounts.removeFirstOrNull()

                balanceCache = SystemTime.now to res.data

                balance.emit(DataSource(State.SUCCESSFUL, balanceCache?.second))
            }
        }
    }

    private suspend fun checkIfInBalanceCache(): Boolean {
        if (balanceCache == null) return false

        val now = SystemTime.now
        val cacheTime: Long = balanceCache!!.first

        // Age is truncated to whole minutes: 659000 ms is 10 minutes and still a hit, so entries
        // last just under 11 minutes.
        if ((now - cacheTime).toDuration(DurationUnit.MILLISECONDS).inWholeMinutes <= 10) {
            balance.emit(DataSource(State.SUCCESSFUL, balanceCache?.second))
            return true
        }
        return false

    }

    private suspend fun checkIfInSheetCache(sheetId: Int): Boolean {
        if (sheetCache.isEmpty()) return false

        if (sheetCache.containsKey(sheetId)) {
            sheet.emit(DataSource(State.SUCCESSFUL, sheetCache[sheetId]))
            return true
        }
        return false

    }

    /**
     * Only the balance is cleared, so the next getBalance fetches anew, while cached sheets stay.
     */
    fun invalidateBalanceCache() {
        balanceCache = null
    }
}
