/*
 * Joins an int or String array into comma-separated text, so {1,2,3} gives "1,2,3" and an empty
 * array gives "".
 */
package com.my.android.adman.utils;

public class ArrayUtils {

    public static String toString(int[] arr) {
        String str = null;
        for (int value : arr) {
            if (str == null) {
                str = "" + value;
            } else {
                str += "," + value;
            }
        }
        return str == null ? "" : str;
    }

    public static String toString(String[] arr) {
        String str = null;
        for (String value : arr) {
            // A null first element leaves str null and is dropped, so {null,"b"} gives "b".
            if (str != null) {
                value = str + "," + value;
            }
            str = value;
        }
        return str == null ? "" : str;
    }
}
