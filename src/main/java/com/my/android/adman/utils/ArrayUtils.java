package com.my.android.adman.utils;

public class ArrayUtils {

    /**
     * Joins with commas, e.g. {1, 2, 3} gives "1,2,3"; an empty array gives "".
     */
    public static String toString(int[] arr) {
        String str = null;
        for (int aStartPos : arr) {
            if (str == null) {
                str = "" + aStartPos;
            } else {
                str += "," + aStartPos;
            }
        }
        return str == null ? "" : str;
    }

    /**
     * Joins the strings with commas; an empty array gives "".
     */
    public static String toString(String[] arr) {
        String str = null;
        for (String aStartPos : arr) {
            if (str != null) {
                aStartPos = str + "," + aStartPos;
            }
            str = aStartPos;
        }
        return str == null ? "" : str;
    }
}
