/*
 * Checks the monthly provision jobs on the March 02 roll, one job per test, on data reloaded
 * before each test. 1001 has a base of 2100; 1002 has 300 and half a month of days.
 */
package com.torravio.payroll.maintenance;

import static com.torravio.payroll.Jobs.number;
import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Before;
import org.junit.Test;

/** PROVISIONXIII, XIV, FR, VA and VAADI of the March roll: 1001 since 2019 (2100 of base), 1002 since March (300). */
public class MonthlyProvisionsTest {

    private static final String REQUEST = "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: '02'}}";

    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "monthly_roll.sql");
    }

    @Test
    public void thirteenthIsATwelfthOfItsBase() throws Exception {
        Jobs.run("maintenance.GenerateXIII", REQUEST);
        // 2100 / 12 = 175 and 300 / 12 = 25.
        assertEquals(175, number("SELECT PROVISIONXIII FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(25, number("SELECT PROVISIONXIII FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
    }

    @Test
    public void fourteenthIsTheMinimumWageByDaysWorked() throws Exception {
        Jobs.run("maintenance.GenerateXIV", REQUEST);
        // 1001 gets 460 / 12 = 38.33; 1002 with 15 days gets 460 x 15 / 360 = 19.17.
        assertEquals(38.33, number("SELECT PROVISIONXIV FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(19.17, number("SELECT PROVISIONXIV FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
    }

    @Test
    public void reserveFundsOnlyAfterTheFirstYear() throws Exception {
        Jobs.run("maintenance.GenerateReserveFunds", REQUEST);
        // 2100 x 8.33 % = 174.93; 1002, in its first year, gets 0.
        assertEquals(174.93, number("SELECT PROVISIONFR FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(0, number("SELECT PROVISIONFR FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
    }

    @Test
    public void vacationsOfAPrivateCompanyWithCappedExtraDays() throws Exception {
        Jobs.run("maintenance.GenerateVacations", REQUEST);
        // 2100 / 24 = 87.5 and 300 / 24 = 12.5. The extra days give 1001 87.5 x 2 / 15 = 11.67,
        // and 1002 none.
        assertEquals(87.5, number("SELECT PROVISIONVA FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(11.67, number("SELECT PROVISIONVAADI FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(12.5, number("SELECT PROVISIONVA FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
        assertEquals(0, number("SELECT PROVISIONVAADI FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
    }
}
