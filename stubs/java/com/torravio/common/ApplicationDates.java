// Stand-in for the host framework: the dates every versioned row is built with.
package com.torravio.common;

import java.sql.Timestamp;

public final class ApplicationDates {

    /** FHASTA of the current version of a row; the database constant FNCFHASTA holds the same value. */
    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    public static final java.util.Date DEFAULT_EXPIRY_DATE = DEFAULT_EXPIRY_TIMESTAMP;

    private ApplicationDates() {
    }

    public static Timestamp getDBTimestamp() {
        return (Timestamp) Helper.createSQLQuery("select localtimestamp from dual").uniqueResult();
    }

    public static java.sql.Date getDBDate() {
        return new java.sql.Date(getDBTimestamp().getTime());
    }
}
