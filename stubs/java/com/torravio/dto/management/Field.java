// Stand-in for the host framework: a named value of a request, a record or a criterion.
package com.torravio.dto.management;

import com.torravio.common.BeanManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

public class Field {

    private final String name;
    private Object value;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getStringValue() {
        return BeanManager.convertObject(value, String.class);
    }

    public Integer getIntegerValue() {
        return BeanManager.convertObject(value, Integer.class);
    }

    public Long getLongValue() {
        return BeanManager.convertObject(value, Long.class);
    }

    public BigDecimal getBigDecimalValue() {
        return BeanManager.convertObject(value, BigDecimal.class);
    }

    /** The value as a date text in the dd-MM-yyyy form, or null. */
    public String getDateValue() {
        java.sql.Date date = BeanManager.convertObject(value, java.sql.Date.class);
        return date == null ? null : new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    /** The field of that name in the list, whatever its case; added empty when create is set, else null. */
    static Field find(List<Field> fields, String name, boolean create) {
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(name)) {
                return field;
            }
        }
        if (!create) {
            return null;
        }
        Field field = new Field(name, null);
        fields.add(field);
        return field;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
