// Stand-in for the host framework: the day-count base of a date difference.
package com.torravio.common.helper;

public enum CalculationBase {

    /** 30/360: every month counts 30 days. */
    B360360,
    /** Calendar days. */
    B365365;

    /** A base written "year days/year days", as "360/360"; a 360-day year counts 30-day months. */
    public static CalculationBase getCalculationBase(String code) {
        return code.startsWith("360/") ? B360360 : B365365;
    }
}
