// Stand-in for the host framework: a table of a request, with its records, criteria and paging.
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private final String name;
    private final String alias;
    private final List<Record> records = new ArrayList<>();
    private final List<Field> criteria = new ArrayList<>();
    private Integer pageNumber;
    private Integer requestedRecords;
    private String hasMorePages;
    private boolean special;

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public List<Record> getRecords() {
        return records;
    }

    public void addRecord(Record record) {
        records.add(record);
    }

    public void clearRecords() {
        records.clear();
    }

    public Record findRecordByNumber(int number) {
        for (Record record : records) {
            if (record.getNumber() != null && record.getNumber() == number) {
                return record;
            }
        }
        return null;
    }

    public List<Field> getCriteria() {
        return criteria;
    }

    /** The criterion of that column, created empty when the request has none. */
    public Field findCriterionByName(String name) {
        return Field.find(criteria, name, true);
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getRequestedRecords() {
        return requestedRecords;
    }

    public void setRequestedRecords(Integer requestedRecords) {
        this.requestedRecords = requestedRecords;
    }

    public String getHasMorePages() {
        return hasMorePages;
    }

    public void setHasMorePages(String hasMorePages) {
        this.hasMorePages = hasMorePages;
    }

    public boolean isSpecial() {
        return special;
    }

    /** Marks a table that the command filled itself. */
    public void setSpecial(boolean special) {
        this.special = special;
    }
}
