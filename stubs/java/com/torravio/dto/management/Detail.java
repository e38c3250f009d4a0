// Stand-in for the host framework: the request and response of a command.
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.List;

public class Detail {

    private Integer company;
    private String user;
    private java.sql.Date accountingDate;
    private final List<Field> fields = new ArrayList<>();
    private final List<Table> tables = new ArrayList<>();

    public Integer getCompany() {
        return company;
    }

    public void setCompany(Integer company) {
        this.company = company;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public java.sql.Date getAccountingDate() {
        return accountingDate;
    }

    public void setAccountingDate(java.sql.Date accountingDate) {
        this.accountingDate = accountingDate;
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

    public List<Table> getTables() {
        return tables;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public Table findTableByName(String name) {
        for (Table table : tables) {
            if (name.equalsIgnoreCase(table.getName())) {
                return table;
            }
        }
        return null;
    }

    public Table findTableByAlias(String alias) {
        for (Table table : tables) {
            if (alias.equalsIgnoreCase(table.getAlias())) {
                return table;
            }
        }
        return null;
    }
}
