/*
 * Checks that PayrollLiquidationStructure builds TROLLI for the current LI period, with one row
 * per leaver, stamped with the code and date of the COMANDOROL record and zeroed parameter
 * columns.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/** The open period LI gets its TROLLI table, with the LI parameter columns and a row per leaver. */
public class PayrollLiquidationStructureTest {

    @Test
    public void buildsTheSettlementTableWithItsRows() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql");
        // Only LI is flagged as the current period.
        Jobs.execute("update TNOMINAPERIODOS set NOMINAACTUAL = case CCODIGONOMINA when 'LI' then '1' else '0' end");
        Jobs.run("maintenance.PayrollLiquidationStructure",
                "{company: 2, tables: [{name: 'COMANDOROL', records: [{CODIGOROL: 'LI', FECHAROL: '2023-06-20'}]}]}");
        // Expected form is person:code:date:XIVACUMULADO; only 1004 and 1005 leave, so only they
        // get rows.
        assertEquals("1004:LI:2023-06-20:0 1005:LI:2023-06-20:0", Jobs.value("select listagg(CPERSONA || ':' || CCODIGOROL"
                + " || ':' || TO_CHAR(FECHAROL, 'YYYY-MM-DD') || ':' || XIVACUMULADO, ' ') within group (order by CPERSONA)"
                + " from TROLLI where CPERSONA_COMPANIA = 2"));
    }

    @Test
    public void leavesOutWhoLeftBeforeTheRollDate() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql");
        // Moving 1002's exit to before the roll date must keep it out of the table.
        Jobs.execute("update TNOMINAPERIODOS set NOMINAACTUAL = case CCODIGONOMINA when 'LI' then '1' else '0' end",
                "update TNATURALTRABAJO set FSALIDA = DATE '2022-12-31' where CPERSONA = 1002");
        Jobs.run("maintenance.PayrollLiquidationStructure",
                "{company: 2, tables: [{name: 'COMANDOROL', records: [{CODIGOROL: 'LI', FECHAROL: '2023-06-20'}]}]}");
        // Unlike the first test, this reads every company's rows, so no other company may add
        // leavers.
        assertEquals("1004,1005", Jobs.value("select listagg(CPERSONA, ',') within group (order by CPERSONA) from TROLLI"));
    }
}
