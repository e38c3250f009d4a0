/*
 * CheckSalaryDateEntryPerson pages into TNOMINADATOSEMPLEADO the active employees who have no
 * salary or no entry date. Each row carries an OBSERVACION naming what is missing. A request that
 * lacks that table is returned unchanged.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class CheckSalaryDateEntryPersonTest {

    @Test
    public void activeEmployeesWithoutSalaryOrEntryDateAreListed() throws Exception {
        Jobs.load("base.sql", "lookups.sql");
        // The placeholder record {CPERSONA: 9} is replaced by the result. 1002 and 1004 come back
        // in that order, and two rows fit in a page of 10.
        JSONObject table = Jobs.run("query.CheckSalaryDateEntryPerson", "{company: 2, tables: [{name: 'TNOMINADATOSEMPLEADO',"
                + " pageNumber: 1, requestedRecords: 10, records: [{CPERSONA: 9}]}]}").getJSONArray("tables").getJSONObject(0);
        JSONArray records = table.getJSONArray("records");
        assertEquals(2, records.size());
        assertEquals("1002", records.getJSONObject(0).get("CPERSONA").toString());
        assertEquals("SIN SUELDO REGISTRADO", records.getJSONObject(0).get("OBSERVACION"));
        assertEquals("1004", records.getJSONObject(1).get("CPERSONA").toString());
        assertEquals("SIN FECHA DE INGRESO", records.getJSONObject(1).get("OBSERVACION"));
        assertEquals("0", table.get("hasMorePages"));
    }

    @Test
    public void aRequestWithoutTheTableComesBackUnchanged() throws Exception {
        Jobs.load("base.sql", "lookups.sql");
        // With no tables at all, the reply carries an empty tables array and the fields exactly as
        // sent, 1001 still a number.
        JSONObject detail = Jobs.run("query.CheckSalaryDateEntryPerson", "{company: 2, fields: {CPERSONA: 1001}}");
        assertEquals(0, detail.getJSONArray("tables").size());
        assertEquals(1001, detail.getJSONObject("fields").get("CPERSONA"));
    }
}
