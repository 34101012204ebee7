/*
 * Joins a string pair into one label shown as "first: second".
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

private object PairLabelFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence {
        return "${pair.first}: ${pair.second}"
    }
}
