// Stand-in for the host framework: converts request and database values between types.
package com.torravio.common;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class BeanManager {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy"};

    private BeanManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convertObject(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            return (T) (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
        }
        if (value instanceof java.util.Date) {
            return (T) convertDate(((java.util.Date) value).getTime(), type);
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (type == java.sql.Date.class || type == Timestamp.class || type == java.util.Date.class) {
            return (T) convertDate(parseDate(text), type);
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text);
        if (type == Integer.class) {
            return (T) Integer.valueOf(number.intValue());
        }
        if (type == Long.class) {
            return (T) Long.valueOf(number.longValue());
        }
        if (type == Double.class) {
            return (T) Double.valueOf(number.doubleValue());
        }
        if (type == BigDecimal.class) {
            return (T) number;
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }

    private static Object convertDate(long millis, Class<?> type) {
        return type == Timestamp.class ? new Timestamp(millis) : new java.sql.Date(millis);
    }

    private static long parseDate(String text) {
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            try {
                return parser.parse(text).getTime();
            } catch (ParseException e) {
                // the next format is tried
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }
}
