/*
 * Checks that the 4S roll pays the minimum wage prorated by days worked in the period into TROL4S,
 * after the common parameters are fixed with the same request.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/** The 14th salary of the Sierra: days of Aug 2023 to Jul 2024 (or from entry) x minimum 460 / base 360. */
public class GeneratePayrollXIVTest {

    private static final String REQUEST =
            "{company: 2, fields: {FECHAROL: '2024-07-31', CCODIGONOMINA: '4S', CPERSONADESDE: 1001, CPERSONAHASTA: 1005}}";

    @Test
    public void paysTheMinimumWageByDaysWorked() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollXIV", REQUEST);
        // 1001 has 360 days and gets the full 460.00. 1002 has 136 days, so 460 x 136 / 360 =
        // 173.78.
        assertEquals("1001:460.00/360 1002:173.78/136", Jobs.value("select listagg(CPERSONA || ':'"
                + " || TO_CHAR(DECIMOCUARTO, 'FM99990.00') || '/' || DIASTRABAJADOS, ' ') within group (order by CPERSONA)"
                + " from TROL4S"));
    }
}
