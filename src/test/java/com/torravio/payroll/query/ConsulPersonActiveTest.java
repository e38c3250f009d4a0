/*
 * ConsulPersonActive lists into LISTAVALOR the employees who are active during a FECHAIN–FECHACO
 * range or leave inside it, filtered by a LIKE pattern on NOMBRELEGAL. Both tests share one
 * request built by the helper and differ only in their paging fields.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ConsulPersonActiveTest {

    /** The PEREZ employees active or leaving in 2024, page 1 with the given paging fields. */
    private static JSONObject perezOf2024(String paging) throws Exception {
        Jobs.load("base.sql", "lookups.sql");
        // paging is spliced in just before criteria, so it must end with a comma or be empty. The
        // null IDENTIFICACION does not narrow the match, as the two results show.
        return Jobs.table(Jobs.run("query.ConsulPersonActive", "{company: 2,"
                + " fields: {FECHAIN: '2024-01-01', FECHACO: '2024-12-31'}, tables: [{name: 'LISTAVALOR',"
                + " pageNumber: 1," + paging + " criteria: {NOMBRELEGAL: '%perez%', IDENTIFICACION: null}}]}"), 0);
    }

    @Test
    public void activeOrLeftInTheRangeAndMatchingTheName() throws Exception {
        // PEREZ employees: 1001 active, 1005 left 2024-05-10, 1006 left 2023-01-15 (data/lookups.sql).
        JSONObject table = perezOf2024(" requestedRecords: 5,");
        JSONArray records = table.getJSONArray("records");
        // 1006 left before FECHAIN, so only 1001, still active, and 1005, who left inside the
        // range, match the name.
        assertEquals(2, records.size());
        assertEquals(1001, records.getJSONObject(0).get("CPERSONA"));
        assertEquals(1005, records.getJSONObject(1).get("CPERSONA"));
        assertEquals("JORGE PEREZ", records.getJSONObject(1).get("NOMBRELEGAL"));
        assertEquals("0", table.get("hasMorePages"));
    }

    @Test
    public void withoutAPageSizeEveryMatchIsListed() throws Exception {
        JSONObject table = perezOf2024("");
        assertEquals(2, table.getJSONArray("records").size());
        assertEquals("0", table.get("hasMorePages"));
    }
}
