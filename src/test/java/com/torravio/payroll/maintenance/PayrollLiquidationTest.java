/*
 * Checks that PayrollLiquidation, run after the common parameters, gives the same TROLLI
 * settlement values as GeneratePayrollLI.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/** PayrollLiquidation hands on to GeneratePayrollLI. */
public class PayrollLiquidationTest {

    private static final String REQUEST =
            "{company: 2, fields: {FECHAROL: '2023-06-20', CCODIGONOMINA: 'LI', CPERSONADESDE: 1001, CPERSONAHASTA: 1005}}";

    @Test
    public void settlesTheLeavers() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.PayrollLiquidation", REQUEST);
        // The same figures for 1004 as the LI roll test: XIV, XIII and vacations accrued.
        assertEquals("115.00/349.98/29.17", Jobs.value("select TO_CHAR(XIVACUMULADO, 'FM99990.00') || '/'"
                + " || TO_CHAR(XIIIACUMULADO, 'FM99990.00') || '/' || TO_CHAR(VACACIONESACU, 'FM99990.00')"
                + " from TROLLI where CPERSONA = 1004"));
    }
}
