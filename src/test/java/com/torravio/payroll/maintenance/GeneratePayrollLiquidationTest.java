/*
 * Checks that GeneratePayrollLiquidation rebuilds the settlement table of the period marked
 * current, taking the roll code and date from a COMANDOROL record rather than from fields.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/** The open period LI's TROLLI is built anew, with its parameter columns and no rows. */
public class GeneratePayrollLiquidationTest {

    @Test
    public void recreatesTheTableOfTheOpenPeriod() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        // Exactly one period, LI, is flagged as current, so the job can only pick that one.
        Jobs.execute("update TNOMINAPERIODOS set NOMINAACTUAL = case CCODIGONOMINA when 'LI' then '1' else '0' end");
        Jobs.run("maintenance.GeneratePayrollLiquidation",
                "{company: 2, tables: [{name: 'COMANDOROL', records: [{CODIGOROL: 'LI', FECHAROL: '2023-06-20'}]}]}");
        assertEquals(0L, Jobs.value("select count(*) from TROLLI"));
        // The column check reads the database's own column catalogue, so it proves the three LI
        // parameter columns exist even though the table is empty.
        assertEquals(3L, Jobs.value("select count(*) from USER_TAB_COLS where TABLE_NAME = 'TROLLI'"
                + " and COLUMN_NAME in ('XIVACUMULADO', 'XIIIACUMULADO', 'VACACIONESACU')"));
    }
}
