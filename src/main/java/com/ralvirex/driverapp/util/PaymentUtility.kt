/*
 * Classifies card numbers by issuer prefix plus a Luhn checksum, picks a logo for a stored card
 * type, and masks the driver's account number for display. The classifier returns an EnumSet that
 * can hold an issuer together with INVALID or VALID; VALID needs both a passing checksum and a
 * length allowed for that issuer. Prefix tests use the package-level constants, and the masking
 * method posts into a caller-supplied LiveData instead of returning a value.
 */
package com.ralvirex.driverapp.util

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.responce.CardType
import java.util.EnumSet

object PaymentUtility {

    /**
     * UNSUPPORTED, INVALID and VALID carry empty strings and act as status flags in the set built
     * by luhnCheck, not as issuers.
     */
    enum class CreditCardTypes(
        val code: String,
        val type: String
    ) {
        UNSUPPORTED("", ""),
        INVALID("", ""),
        VALID("", ""),
        VISA("VISA", "VISA"),
        MASTERCARD("MC", "MasterCard"),
        AMERICAN_EXPRESS("AMEX", "American Express"),
        JCB("JCB", "JCB"),
        DINERS_CLUB("DC", "Diners Club"),
        MAESTRO("MAESTRO", ""),
        DELTA("DELTA", "")
    }

    /**
     * For example 4242424242424242 yields {VISA, VALID}. An empty string yields an empty set,
     * since its sum of 0 passes the checksum and no prefix branch runs.
     */
    private fun luhnCheck(creditCardNumber: String): EnumSet<CreditCardTypes> {
        val creditCardTypes = EnumSet.noneOf(CreditCardTypes::class.java)
        // Non-digit characters get values such as -1 or 10 and above from getNumericValue and
        // still enter the sum, so only digits should be passed.
        val cardDigits = creditCardNumber.map {
            Character.getNumericValue(it)
        }

        var sum = 0
        // From the right, every second digit is doubled and reduced by 9 when above 9. In
        // 4242424242424242 each pair adds 2 + 8, giving 80, which passes.
        cardDigits.reversed().forEachIndexed { index, cardDigit ->
            var digit = cardDigit
            if (index % 2 == 1) {
                digit *= 2
            }
            if (digit > 9) {
                digit -= 9
            }
            sum += digit
        }

        if (sum % 10 != 0) {
            creditCardTypes.add(CreditCardTypes.INVALID)
        }

        if (creditCardNumber.isNotEmpty()) {
            val length = creditCardNumber.length
            // Branches are tried in order and the first match wins, so a number starting with 4 is
            // tagged VISA even if it also fits a Maestro prefix.
            if (creditCardNumber[0] == VISA_FIRST_DIGIT) {
                creditCardTypes.add(CreditCardTypes.VISA)

                if ((cardDigits.count() == 13
                                || cardDigits.count() == 16
                                || cardDigits.count() == 19)
                        && !creditCardTypes.contains(CreditCardTypes.INVALID)) {
                    creditCardTypes.add(CreditCardTypes.VALID)
                }
            } else if ((length > 1 && MASTERCARD_FIRST_DIGITS.matches(
                            creditCardNumber.take(2)
                    ))
                    || (length > 3 && ALT_MASTERCARD_FIRST_DIGITS.matches(
                            creditCardNumber.take(4)
                    ))) {
                creditCardTypes.add(CreditCardTypes.MASTERCARD)

                if (cardDigits.count() == 16 && !creditCardTypes.contains(CreditCardTypes.INVALID)) {
                    creditCardTypes.add(CreditCardTypes.VALID)
                }
            } else if (length > 1 && AMEX_FIRST_DIGITS.matches(creditCardNumber.take(2))) {
                creditCardTypes.add(CreditCardTypes.AMERICAN_EXPRESS)

                if (cardDigits.count() == 15 && !creditCardTypes.contains(CreditCardTypes.INVALID)) {
                    creditCardTypes.add(CreditCardTypes.VALID)
                }
            } else if (DINERS_FIRST_DIGITS.matches(creditCardNumber)) {
                creditCardTypes.add(CreditCardTypes.DINERS_CLUB)
            } else if (ALT_DINERS_FIRST_DIGITS.matches(creditCardNumber)) {
                creditCardTypes.add(CreditCardTypes.DINERS_CLUB)

                if (cardDigits.count() == 14 && !creditCardTypes.contains(CreditCardTypes.INVALID)) {
                    creditCardTypes.add(CreditCardTypes.VALID)
                }
            } else if (JBC_FIRST_DIGITS.matches(creditCardNumber)) {
                creditCardTypes.add(CreditCardTypes.JCB)

                if (cardDigits.count() == 16 && !creditCardTypes.contains(CreditCardTypes.INVALID)) {
                    creditCardTypes.add(CreditCardTypes.VALID)
                }
            } else if (MAESTRO_FIRST_DIGITS.matches(creditCardNumber)) {
                creditCardTypes.add(CreditCardTypes.MAESTRO)

                if (cardDigits.count() in 12..19 && !creditCardTypes.contains(CreditCardTypes.INVALID)) {
                    creditCardTypes.add(CreditCardTypes.VALID)
                }
            } else if (length >= 5) {
                creditCardTypes.add(CreditCardTypes.INVALID)
            }
        }
        return creditCardTypes
    }

    /**
     * Debit and credit variants share one logo; unmapped types return null.
     */
    fun getIconForCard(card: CardType): Drawable? {
        return when (card) {
            CardType.MASTER_CARD,
            CardType.MASTER_CARD_DEBIT ->
                ContextCompat.getDrawable(
                        MainApplication.getContext(),
                        R.drawable.card_master_card
                )
            CardType.VISA,
            CardType.VISA_DEBIT ->
                ContextCompat.getDrawable(
                        MainApplication.getContext(),
                        R.drawable.card_visa
                )
            CardType.AMEX ->
                ContextCompat.getDrawable(
                        MainApplication.getContext(),
                        R.drawable.card_amex
                )
            else -> null
        }
    }

    /**
     * Posts all but the last four characters as asterisks, e.g. 12345678 becomes ****5678. Nothing
     * is posted when driverDetails is null, and four characters or fewer post an empty string.
     */
    fun getAsteriskedAccountNumber(accountNumber: MutableLiveData<String>) {
        if (Configuration.driverDetails != null) {
            if (Configuration.driverDetails!!.accountNo.length <= 4) {
                accountNumber.postValue("")
                return
            }

            val text = Configuration.driverDetails!!.accountNo
            accountNumber.postValue(
                    text.replaceRange(
                            0,
                            text.length - 4,
                            "*".repeat(text.length - 4)
                    )
            )
        }
    }
}
