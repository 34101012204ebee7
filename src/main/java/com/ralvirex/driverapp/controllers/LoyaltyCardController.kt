package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.util.Timer

/**
 * Singleton handling interactions with the Loyalty Card Reader.
 *
 * To use attach a [Listener] using [attach].
 *
 * Once this has completed the controller can be used immediately, and the [Listener] instance provided will be
 * notified of card swipes. Then, when the user enters or updates the fare details, they should update
 * [loyaltyCardNumber] with the entered card number.
 *
 * Once the [Listener] instance is no longer used, it should call [remove] to prevent memory leaks.
 *
 * If the driver changes, or the user removes the Loyalty Card Reader, they should call [LoyaltyCardController.reset]
 * to ensure the next driver is not using the previous drivers card settings
 */
object LoyaltyCardController : AudioJackController.AudioJackListener {

    // All of the loyalty card observers currently added to the LoyaltyCardController.
    private val loyaltyCardObservers = ArrayList<Listener>()

    // The entered loyalty card number
    @JvmStatic
    var loyaltyCardNumber: String? = null
    /**
     * Only [reset] writes this, and it sets it to an empty string rather than null.
     */
    @JvmStatic
    var loyaltyCardPin: String? = null

    // Whether the card swipe was successful (null = not swiped, false = failed, true = success)
    @JvmStatic
    var isCardSwipeSuccess: Boolean? = null
        /**
         * Only [onCardSwiped] and [reset] change this. Reading null means no swipe has been
         * recorded since start-up or the last reset.
         */
        private set
    // Whether failed card swipes are currently ignored because the reader has only just been inserted
    private var ignoreFailedCardSwipe = false

    // Instance variable to check if the reader was inserted prior to receiving the insert change
    private var isInserted: Boolean = false

    init {
        // Registration happens when the object is first touched, so jack events before that are
        // never seen.
        AudioJackController.attach(this)
    }

    /**
     * Reset all private variables used by the Loyalty Card Controller.
     */
    @JvmStatic
    fun reset(){
        // The number and PIN become empty strings, not null. [isInserted] is kept, so reinserting
        // a reader that is still in does not start the ignore window.
        loyaltyCardNumber = ""
        loyaltyCardPin    = ""
        isCardSwipeSuccess = null
        ignoreFailedCardSwipe = false
    }

    /**
     * Records a Loyalty Card Swipe and notifies the attached listeners.
     *
     * @param success whether the card swipe was successful
     * @param cardNumber is a string value specifying the loyalty card received by the reader (e.g. 1234)
     *
     */
    @JvmStatic
    fun onCardSwiped(success: Boolean, cardNumber: String?) {

        // Ignore the request if the reader was inserted right before the card swipe was attempted, and the card swipe
        // did not succeed.
        if(!success && ignoreFailedCardSwipe) return

        // Set the loyalty card number to the received card number
        loyaltyCardNumber = cardNumber

        // Record whether the card swipe was successful
        isCardSwipeSuccess = success

        // Notify observers of the attempted / successful card swipe
        notifyCardSwiped(success)
    }

    /**
     * Attach the passed in [Listener] to this controller
     */
    @JvmStatic
    fun attach(observer: Listener) {
        // Duplicates are not checked, so a listener attached twice is notified twice per swipe.
        loyaltyCardObservers.add(observer)
    }

    /**
     * Remove the passed in [Listener] from this controller.
     */
    @JvmStatic
    fun remove(observer: Listener) {
        // Only the first matching occurrence is removed.
        loyaltyCardObservers.remove(observer)
    }

    /**
     * Used to determine whether the card swipe is being ignored due to the Loyalty Card Reader being attached right
     * before
     */
    override fun onAudioJackStateChanged(isInserted: Boolean) {

        // If the audio jack was not inserted and now is inserted, failed card swipes are ignored for a short time
        if (!LoyaltyCardController.isInserted && isInserted) {
            // This opens only on a not-inserted to inserted transition. Within it, failed swipes
            // are dropped while successful ones still pass.
            ignoreFailedCardSwipe = true
            // The window lasts until this callback runs. Each insertion schedules its own
            // callback.
            Timer.schedule(500) { ignoreFailedCardSwipe = false }
        }

        // Update the instance variable to the current state
        LoyaltyCardController.isInserted = isInserted

    }

    /**
     * This will notify attached [Listener] instances of the attempted / successful card swipe that has just occurred.
     */
    private fun notifyCardSwiped(aSuccess: Boolean) {

        // Loop through all attached observers.
        for (loyaltyCardImpl in loyaltyCardObservers) {

            // This iterates the live list, so listeners must not call [attach] or [remove] from
            // inside onCardSwiped.
            loyaltyCardImpl.onCardSwiped(aSuccess)

        }
    }

    /**
     * Defines the method that will be used by [LoyaltyCardController] to notify implementors of attempted / successful
     * fare card swipes.
     */
    interface Listener {

        /**
         * Notifies implementers of an attempted / successful card swipe
         *
         * @param aSuccess whether the card swipe was successful
         */
        fun onCardSwiped(aSuccess: Boolean)

    }
}
