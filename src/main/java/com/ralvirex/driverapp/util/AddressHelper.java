package com.ralvirex.driverapp.util;

import java.util.Locale;

/**
 * Addresses arrive from the dispatch system in capitals ("HIGH STREET, LEEDS"); shown to the
 * driver, each word is written with a capital first letter ("High Street, Leeds"). Words holding a
 * digit (house numbers, postcodes such as "LS1 4DY") are kept as they are.
 */
public class AddressHelper {
    public static String fixCaseForAddress(String address) {
        if (address == null) return null;
        StringBuilder fixed = new StringBuilder(address.length());
        int wordStart = 0;
        for (int i = 0; i <= address.length(); i++) {
            if (i == address.length() || !Character.isLetterOrDigit(address.charAt(i)) && address.charAt(i) != '\'') {
                String word = address.substring(wordStart, i);
                fixed.append(hasDigit(word) || word.isEmpty() ? word
                        : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1).toLowerCase(Locale.ROOT));
                if (i < address.length()) fixed.append(address.charAt(i));
                wordStart = i + 1;
            }
        }
        return fixed.toString();
    }

    private static boolean hasDigit(String word) {
        for (int i = 0; i < word.length(); i++) {
            if (Character.isDigit(word.charAt(i))) return true;
        }
        return false;
    }
}
