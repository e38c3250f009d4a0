// Stand-in for the host framework: date arithmetic over a calendar, with a day-count base.
package com.torravio.common.helper;

import java.sql.Timestamp;
import java.util.Calendar;

public class Dates {

    private final Calendar calendar = Calendar.getInstance();
    private final CalculationBase base;

    public Dates(java.sql.Date date) {
        this(date, CalculationBase.B365365);
    }

    public Dates(java.sql.Date date, CalculationBase base) {
        calendar.setTime(date);
        this.base = base;
    }

    public void addField(int field, int amount) {
        calendar.add(field, amount);
    }

    public void setField(int field, int value) {
        calendar.set(field, value);
    }

    public int getField(int field) {
        return calendar.get(field);
    }

    public java.sql.Date getDate() {
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    public Timestamp getTimestamp() {
        return new Timestamp(calendar.getTimeInMillis());
    }

    /** Days from other to this date: calendar days, or under 30/360 with day 31 counted as 30. */
    public int substract(Dates other) {
        if (base == CalculationBase.B360360) {
            return (getField(Calendar.YEAR) - other.getField(Calendar.YEAR)) * 360
                    + (getField(Calendar.MONTH) - other.getField(Calendar.MONTH)) * 30
                    + Math.min(getField(Calendar.DAY_OF_MONTH), 30) - Math.min(other.getField(Calendar.DAY_OF_MONTH), 30);
        }
        return (int) (getDate().toLocalDate().toEpochDay() - other.getDate().toLocalDate().toEpochDay());
    }

    /** Days of the month: 30 under 30/360, else the calendar's. */
    public Integer getDaysOfMonth() {
        return base == CalculationBase.B360360 ? 30 : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString() {
        return getDate().toString();
    }
}
