/*
 * Static string helpers: a null-or-empty check, transliteration of German umlauts and sharp s,
 * truncation with an optional ellipsis, and left zero-padding of integers.
 */
package com.cyrolio.android.util;

public class StringUtils {

    private StringUtils() {
        // Throwing here blocks instantiation, including by reflection.
        throw new RuntimeException();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String replaceUmlauts(String string) {
        return string
                .replace("\u00E4", "ae")
                .replace("\u00F6", "oe")
                .replace("\u00FC", "ue")
                .replace("\u00DF", "ss")
                .replace("\u00C4", "Ae")
                .replace("\u00D6", "Oe")
                .replace("\u00DC", "Ue");
    }

    public static String truncate(String str, int maxLength, String ellipsis) {
        if (str != null && str.length() > maxLength) {
            // The ellipsis counts toward maxLength. For example, "abcdefghij" with 8 and "..."
            // gives "abcde...". If the ellipsis is longer than maxLength, only the ellipsis is
            // left.
            int trimLength = Math.max(0, maxLength - (ellipsis == null ? 0 : ellipsis.length()));
            str = str.substring(0, trimLength);
            if (ellipsis != null) {
                str += ellipsis;
            }
        }
        return str;
    }

    public static String getDefinedLengthNumber(int number, int length) {
        String strNumber = Integer.toString(number);
        // Zeros go in front of the whole string, sign included, so -5 with length 3 gives "0-5".
        int missingDigits = length - strNumber.length();
        if (missingDigits > 0) {
            StringBuilder completedNumber = new StringBuilder();
            for (int i = 0; i < missingDigits; i++) {
                completedNumber.append("0");
            }
            completedNumber.append(strNumber);
            strNumber = completedNumber.toString();
        }
        return strNumber;
    }
}
