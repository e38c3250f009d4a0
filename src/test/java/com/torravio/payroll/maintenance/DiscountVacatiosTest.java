/*
 * Runs DiscountVacatios on a TNOMINAPERMISOVACACIONES record and checks the TNOMINAVACACIONES
 * balance of person 1001 for 2024. A VERSIONCONTROL of 0 discounts the days and -1 gives them
 * back. A request above the balance fails with NOM001, and one for a period two years after
 * PERIODO_ACTUAL fails with NOM002. ROW joins four day counts into one string so one assert checks
 * them together.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class DiscountVacatiosTest {

    /**
     * The order is additional, base, permission and period days.
     */
    private static final String ROW = "select DIASADICIONALES || ' ' || DIASVACACIONES || ' ' || DIASPERMISO || ' ' || DIASPERIODO"
            + " from TNOMINAVACACIONES where CPERSONA = 1001 and CPERIODO = '2024'";

    private static String request(int days, int versionControl) {
        return request("2024", days, versionControl);
    }

    private static String request(String period, int days, int versionControl) {
        return "{company: 2, fields: {PERIODO_ACTUAL: '2024'}, tables: [{name: 'TNOMINAPERMISOVACACIONES', records: ["
                + "{CPERSONA: 1001, CPERIODO: '" + period + "', DIASPERMISO: " + days + ", VERSIONCONTROL: " + versionControl + "}]}]}";
    }

    @Test
    public void daysTakenFromExtraThenBaseDaysAndGivenBackAndPermissionsPriced() throws Exception {
        Jobs.load("base.sql", "vacations.sql");
        // The starting balance is 15 base days, 4 additional days, 0 permission days and 19 period
        // days.
        Jobs.execute("insert into TNOMINAVACACIONES (CPERSONA, CPERIODO, CPERSONA_COMPANIA, FHASTA, DIASVACACIONES,"
                + " DIASADICIONALES, DIASPERMISO, DIASPERIODO) values (1001, '2024', 2, FNCFHASTA, 15, 4, 0, 19)");
        Jobs.run("maintenance.DiscountVacatios", request(6, 0));
        // The 6 days take all 4 additional days and then 2 base days (15 → 13). The permission
        // count becomes 6 and the period total 19 - 6 = 13.
        assertEquals("0 13 6 13", Jobs.value(ROW));
        // The 6 stored days of 2024 priced from the 12 archived rolls: 480.00 / 15 days * 6.
        assertEquals(0, new java.math.BigDecimal("192").compareTo((java.math.BigDecimal) Jobs.value(
                "select VALORVACACION from TNOMINAPERMISOVACACIONES where CPERIODO = '2024'")));
        // 2023 has no 12 archived rolls: left unpriced.
        assertNull(Jobs.value("select VALORVACACION from TNOMINAPERMISOVACACIONES where CPERIODO = '2023'"));

        Jobs.run("maintenance.DiscountVacatios", request(6, -1));
        // A VERSIONCONTROL of -1 returns the 6 days the same way, restoring the starting row.
        assertEquals("4 15 0 19", Jobs.value(ROW));

        try {
            // 20 days exceed the 19 left in the period.
            Jobs.run("maintenance.DiscountVacatios", request(20, 0));
            throw new AssertionError("20 days were discounted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NOM001"));
        }
        // The rejected request changes nothing in the balance.
        assertEquals("4 15 0 19", Jobs.value(ROW));
    }

    @Test
    public void daysOfAPeriodTwoYearsAheadAreCheckedAsAdvance() throws Exception {
        Jobs.load("base.sql", "vacations.sql");
        // 2026: 15 days plus 6 for 11 years of service, so 40 days are too many.
        try {
            // 40 is above the 21 days that period allows.
            Jobs.run("maintenance.DiscountVacatios", request("2026", 40, 0));
            throw new AssertionError("40 advance days were accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NOM002"));
        }
    }

    @Test
    public void revertingAPeriodWithoutGeneratedRowGivesNothingBack() throws Exception {
        Jobs.load("base.sql", "vacations.sql");
        // No balance row is inserted first, and the revert must not create one with days, so
        // Jobs.value returns null.
        Jobs.run("maintenance.DiscountVacatios", request("2023", 2, -1));
        assertNull(Jobs.value("select DIASPERIODO from TNOMINAVACACIONES"));
    }
}
