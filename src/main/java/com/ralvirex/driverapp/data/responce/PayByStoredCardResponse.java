/*
 * Holds a single package-private payment reference string.
 */
package com.ralvirex.driverapp.data.responce;

public class PayByStoredCardResponse {
    String paymentReference;
}
