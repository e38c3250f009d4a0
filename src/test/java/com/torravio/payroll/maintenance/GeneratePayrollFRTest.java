/*
 * Checks that the reserve-funds roll FR writes FONDORESERVA and DIASTRABAJADOS into TROLFR for the
 * requested person range. The common parameters are fixed first, then the generator runs with the
 * same request.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/** Reserve funds: 8.33 % of the month's IESS base, only after a year of service. */
public class GeneratePayrollFRTest {

    private static final String REQUEST =
            "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: 'FR', CPERSONADESDE: 1001, CPERSONAHASTA: 1005}}";

    @Test
    public void paysOnlyThoseWithAYearOfService() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollFR", REQUEST);
        // 1001 gets 900 x 8.33 % = 74.97 over 30 days; 1002 is listed with 0.00 and 0 days, so it
        // is written but not paid.
        assertEquals("1001:74.97/30 1002:0.00/0", Jobs.value("select listagg(CPERSONA || ':'"
                + " || TO_CHAR(FONDORESERVA, 'FM99990.00') || '/' || DIASTRABAJADOS, ' ') within group (order by CPERSONA)"
                + " from TROLFR"));
    }

    @Test
    public void skipsAPersonWithoutEmployeeData() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        // Removing 1002's employee data must not stop the run; 1001 is still computed with the
        // same amount.
        Jobs.execute("delete from TNOMINADATOSEMPLEADO where CPERSONA = 1002");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollFR", REQUEST);
        assertEquals(74.97, Jobs.number("select FONDORESERVA from TROLFR where CPERSONA = 1001"), 0.001);
    }
}
