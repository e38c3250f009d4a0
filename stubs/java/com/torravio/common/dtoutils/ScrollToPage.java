// Stand-in for the host framework: fills a page of a table from query results.
package com.torravio.common.dtoutils;

import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import org.hibernate.ScrollableResults;

/**
 * Adds one record per row, field i named columns[i], up to the table's requested records; a row
 * beyond them means that another page follows.
 */
public class ScrollToPage {

    public ScrollToPage(ScrollableResults rs, Table table, String[] columns) {
        Integer size = table.getRequestedRecords();
        int count = 0;
        boolean more = false;
        while (rs.next()) {
            if (size != null && count == size) {
                more = true;
                break;
            }
            Record record = new Record(count++);
            Object[] row = rs.get();
            for (int i = 0; i < columns.length; i++) {
                record.addField(new Field(columns[i], row[i]));
            }
            table.addRecord(record);
        }
        rs.close();
        table.setHasMorePages(more ? "1" : "0");
    }
}
