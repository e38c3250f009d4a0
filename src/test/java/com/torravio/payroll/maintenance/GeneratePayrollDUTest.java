/*
 * Checks that the DU profit-sharing job splits a fixed amount into a days share and a
 * days-times-dependants share per person, writing both into TROLDU. Each test loads the same
 * fixtures, runs FixCommonParameters with the shared request, then runs the generator with that
 * same request, and reads the table back as one ordered string.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/**
 * Profit sharing of 1500 for 2024: 1000 by days (360, 286 and 240) and 500 by days x dependants (2, 1 and 1).
 * 1002 entered in 2024 and 1006 left in it, so both count in the totals and are paid: the shares add up to 1000 and 500.
 */
public class GeneratePayrollDUTest {

    /**
     * The person range 1001 to 1006 and the roll date pick who is paid; the same string feeds both
     * jobs, so they work on one roll.
     */
    private static final String REQUEST =
            "{company: 2, fields: {FECHAROL: '2025-04-15', CCODIGONOMINA: 'DU', CPERSONADESDE: 1001, CPERSONAHASTA: 1006}}";

    @Test
    public void sharesTheProfitByDaysAndByDaysTimesDependants() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql", "profit_leaver.sql");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollDU", REQUEST);
        // Expected form is person:UTILIDAD10/UTILIDAD5/days. The days share for 1001 is 1000 x 360
        // / 886 = 406.32. With dependants, the weights are 720, 286 and 240, which total 1246, so
        // 1001 gets 500 x 720 / 1246 = 288.92.
        assertEquals("1001:406.32/288.92/360 1002:322.80/114.77/286 1006:270.88/96.31/240", Jobs.value("select listagg(CPERSONA || ':'"
                + " || TO_CHAR(UTILIDAD10, 'FM99990.00') || '/'"
                + " || TO_CHAR(UTILIDAD5, 'FM99990.00') || '/' || DIASTRABAJADOS, ' ')"
                + " within group (order by CPERSONA) from TROLDU"));
    }

    @Test
    public void paysNoDependantsShareWhenNobodyHasDependants() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql", "profit_leaver.sql");
        // With every dependant count at zero, the dependants pool has no weight; the test expects
        // 0.00 for each person and an unchanged days share.
        Jobs.execute("update TNATURALINFORMACIONADICIONAL set NUMEROCARGAS = 0");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollDU", REQUEST);
        assertEquals("1001:406.32/0.00 1002:322.80/0.00 1006:270.88/0.00", Jobs.value("select listagg(CPERSONA || ':'"
                + " || TO_CHAR(UTILIDAD10, 'FM99990.00') || '/' || TO_CHAR(UTILIDAD5, 'FM99990.00'), ' ')"
                + " within group (order by CPERSONA) from TROLDU"));
    }
}
