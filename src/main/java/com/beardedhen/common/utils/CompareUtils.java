/*
 * Null-safe equality for strings, integers and booleans: two nulls count as equal, a null against
 * a value does not, and otherwise equals decides.
 */
package com.beardedhen.common.utils;

public class CompareUtils {

    public static boolean areEqual(String thisValue, String thatValue) {
        return thisValue == null ? thatValue == null :  thisValue.equals(thatValue);
    }

    public static boolean areEqual(Integer thisValue, Integer thatValue) {
        return thisValue == null ? thatValue == null :  thisValue.equals(thatValue);
    }

    public static boolean areEqual(Boolean thisValue, Boolean thatValue) {
        return thisValue == null ? thatValue == null :  thisValue.equals(thatValue);
    }
}
