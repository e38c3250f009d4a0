/*
 * CheckPayRoll fills one person's roll view from a single request. Summary amounts go into
 * GTROLACTUAL, department and position into TNATURALTRABAJO, and paged income and deduction lines
 * into GTINGRESOS and GTEGRESOS. The person is taken from the TPERSONA criteria, and the tables
 * come back in request order: index 1 is the summary, 2 the work fields, 3 the incomes and 4 the
 * deductions. Each paged table keeps its own pageNumber and requestedRecords.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.junit.Test;

public class CheckPayRollTest {

    @Test
    public void showsOnePersonsRollWithDivisionPositionAndPagesOfParameters() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // The totals are set by hand so that LIQUIDO can be checked on its way back: 950 - 189.78
        // = 760.22.
        Jobs.execute("update TROL02 set TOTALINGRESOS = 950, TOTALEGRESOS = 189.78, LIQUIDO = 760.22 where CPERSONA = 1001");
        String request = "{company: 2, fields: {FECHAROL: '2024-03-31',"
                + " CCODIGONOMINA: '02', FLAG: '1'}, tables: [{name: 'TPERSONA', criteria: {CPERSONA: 1001}},"
                + " {name: 'GTROLACTUAL', alias: 'gtrolactual', records: [{PRO_XII: null, PRO_XIV: null, PRO_FR: null,"
                + " PRO_VA: null, PRO_VAAD: null, APOR_IESS: null, IMP_IR: null, GAS_DEDU: null, NOM_MENSUAL: null,"
                + " DIAS_TRABAJO: null, TOTALINGRESO: null, TOTALEGRESO: null, LIQUIDO: null}]},"
                + " {name: 'TNATURALTRABAJO', records: [{CODIGODEPARTAMENTO: null, CCARGOPERSONA: null}]},"
                + " {name: 'GTINGRESOS', pageNumber: 1, requestedRecords: 10},"
                + " {name: 'GTEGRESOS', pageNumber: 2, requestedRecords: 1}]}";
        JSONArray tables = Jobs.run("query.CheckPayRoll", request).getJSONArray("tables");
        JSONObject roll = tables.getJSONObject(1).getJSONArray("records").getJSONObject(0);
        // 79.17 equals the 950 of income divided by 12 and rounded to two places (79.1666…).
        assertEquals(79.17, roll.getDouble("PRO_XII"), 0.001);
        assertEquals(900, roll.getDouble("NOM_MENSUAL"), 0.001);
        assertEquals(30, roll.getDouble("DIAS_TRABAJO"), 0.001);
        assertEquals(760.22, roll.getDouble("LIQUIDO"), 0.001);
        JSONObject work = tables.getJSONObject(2).getJSONArray("records").getJSONObject(0);
        assertEquals("CONTABILIDAD", work.get("CODIGODEPARTAMENTO"));
        assertEquals("CONTADOR", work.get("CCARGOPERSONA"));
        JSONArray incomes = tables.getJSONObject(3).getJSONArray("records");
        assertEquals(2, incomes.size());
        assertEquals("SUELDO", incomes.getJSONObject(0).get("INGRESO"));
        assertEquals("900", incomes.getJSONObject(0).get("VALORINGRESO"));
        assertEquals("HEXTRA", incomes.getJSONObject(1).get("INGRESO"));
        // Both incomes fit on a page of 10, so there is no further page. Income values come back
        // as text, for example "900".
        assertEquals("0", tables.getJSONObject(3).get("hasMorePages"));
        // GTEGRESOS asks for page 2 with a size of 1, so the single row returned is the second
        // deduction, PRESTAMO for 100.
        JSONArray deductions = tables.getJSONObject(4).getJSONArray("records");
        assertEquals(1, deductions.size());
        assertEquals("PRESTAMO", deductions.getJSONObject(0).get("EGRESO"));
        assertEquals("100", deductions.getJSONObject(0).get("VALOREGRESO"));
        // 1002 has no division, department or position: the work fields stay empty.
        work = Jobs.records(Jobs.run("query.CheckPayRoll", request.replace("CPERSONA: 1001", "CPERSONA: 1002")), 2).getJSONObject(0);
        assertEquals(JSONNull.getInstance(), work.get("CODIGODEPARTAMENTO"));
    }
}
