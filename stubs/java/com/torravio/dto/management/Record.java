// Stand-in for the host framework: one record of a request table.
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.List;

public class Record {

    private final Integer number;
    private final List<Field> fields = new ArrayList<>();

    public Record() {
        this(null);
    }

    public Record(Integer number) {
        this.number = number;
    }

    public Integer getNumber() {
        return number;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void addField(Field field) {
        fields.add(field);
    }

    public Field findFieldByName(String name) {
        return Field.find(fields, name, false);
    }

    public Field findFieldByNameCreate(String name) {
        return Field.find(fields, name, true);
    }

    @Override
    public String toString() {
        return "Record" + fields;
    }
}
