/*
 * Checks that the D3 roll sums the monthly PROVISIONXIII and worked days of the period into
 * TROLD3. 1002 entered during the period, so it gets a partial sum. FixCommonParameters runs first
 * with the same request.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/** The 13th salary: Σ PROVISIONXIII and Σ days of the monthly rolls, Dec 2023 to Nov 2024 or from entry. */
public class GeneratePayrollXIIITest {

    private static final String REQUEST =
            "{company: 2, fields: {FECHAROL: '2024-11-30', CCODIGONOMINA: 'D3', CPERSONADESDE: 1001, CPERSONAHASTA: 1005}}";

    @Test
    public void sumsTheMonthlyProvisionsOfThePeriodFromTheHireDate() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollXIII", REQUEST);
        // Expected form is person:DECIMOTERCERO/days; 1001 has all 360 days and 900.00, and 1002
        // has 256 days and 440.00.
        assertEquals("1001:900.00/360 1002:440.00/256", Jobs.value("select listagg(CPERSONA || ':'"
                + " || TO_CHAR(DECIMOTERCERO, 'FM99990.00') || '/' || DIASTRABAJADOS, ' ') within group (order by CPERSONA)"
                + " from TROLD3"));
    }
}
