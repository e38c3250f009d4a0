/*
 * CheckParametersTableRol lists the income and deduction parameters of a roll month into the
 * COLUMNROL table, with the code in PARAMETRO1, the name in PARAMETRO2 and the abbreviation in
 * PARAMETRO3. Records sent in the request are replaced. Paging follows pageNumber and
 * requestedRecords when they are given, and otherwise one page holds everything.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class CheckParametersTableRolTest {

    @Test
    public void onePageOfTheMonthsIncomeAndDeductionParameters() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // The stale record {PARAMETRO1: 'old'} must not survive. With requestedRecords 3 and four
        // parameters listed for March, the page is full and one is left over, so hasMorePages is
        // '1'.
        JSONObject table = Jobs.run("query.CheckParametersTableRol", "{company: 2, fields: {FECHAROL: '2024-03-31',"
                + " CCODIGONOMINA: '02'}, tables: [{name: 'COLUMNROL', alias: 'columnrol', pageNumber: 1,"
                + " requestedRecords: 3, records: [{PARAMETRO1: 'old'}]}]}").getJSONArray("tables").getJSONObject(0);
        assertEquals("1", table.get("hasMorePages"));
        JSONArray records = table.getJSONArray("records");
        assertEquals(3, records.size());
        assertEquals("0001", records.getJSONObject(0).get("PARAMETRO1"));
        assertEquals("SUELDO MENSUAL", records.getJSONObject(0).get("PARAMETRO2"));
        assertEquals("SUELDO", records.getJSONObject(0).get("PARAMETRO3"));
        // 0003 BONO is flagged for December only.
        assertEquals("HEXTRA", records.getJSONObject(1).get("PARAMETRO3"));
        assertEquals("IESS", records.getJSONObject(2).get("PARAMETRO3"));
    }

    @Test
    public void withoutAPageSizeEveryParameterIsListed() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // Without pageNumber and requestedRecords, all four of March's parameters come back in one
        // page, so hasMorePages is '0'.
        JSONObject table = Jobs.table(Jobs.run("query.CheckParametersTableRol", "{company: 2, fields: {FECHAROL: '2024-03-31',"
                + " CCODIGONOMINA: '02'}, tables: [{name: 'COLUMNROL', alias: 'columnrol'}]}"), 0);
        assertEquals("0", table.get("hasMorePages"));
        assertEquals(4, table.getJSONArray("records").size());
    }
}
