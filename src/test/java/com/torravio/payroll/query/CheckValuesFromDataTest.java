/*
 * CheckValuesFromData fills the GTNOMINANOVEDADES grid with one page of a roll column's values per
 * person. Each row is joined to the person's legal name and identification, stamped with the
 * request's user, and FLAG is reset to '0'.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Test;

public class CheckValuesFromDataTest {

    @Test
    public void onePageOfTheRollColumnFillsTheGrid() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // CRITERIO '0002' reappears as each row's CCODIGOPARAMETRO. With requestedRecords 1 the
        // page holds only 1001, and the remaining people make hasMorePages '1'.
        JSONObject detail = Jobs.run("query.CheckValuesFromData", "{company: 2, user: 'USR1', fields: {CCODIGONOMINA: '02',"
                + " FLAG: '1', EMPLEADOS: null, CRITERIO: '0002', ABREVIADO: 'HEXTRA'},"
                + " tables: [{name: 'GTNOMINANOVEDADES', pageNumber: 1, requestedRecords: 1}]}");
        assertEquals("0", detail.getJSONObject("fields").get("FLAG"));
        JSONObject grid = detail.getJSONArray("tables").getJSONObject(0);
        assertEquals("1", grid.get("hasMorePages"));
        assertEquals(1, grid.getJSONArray("records").size());
        JSONObject row = grid.getJSONArray("records").getJSONObject(0);
        assertEquals(1001, row.getInt("CPERSONA"));
        assertEquals(50, row.getDouble("VALORNOVEDAD"), 0.001);
        assertEquals("0002", row.get("CCODIGOPARAMETRO"));
        assertEquals("USR1", row.get("CUSUARIO"));
        assertEquals("ANA PEREZ", row.get("NOMBRELEGAL"));
        assertEquals("1712345678", row.get("IDENTIFICACION"));
    }
}
