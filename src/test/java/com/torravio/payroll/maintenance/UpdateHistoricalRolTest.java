/*
 * Checks that UpdateHistoricalRol copies the monthly roll into TNOMINAHISTORICO. It creates the
 * table with its primary key on the first run, adds rows once per roll date, and rebuilds the
 * table when the roll gains a column. A roll with days but no IESS base is refused.
 */
package com.torravio.payroll.maintenance;

import static com.torravio.payroll.Jobs.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torravio.common.exception.TorravioException;
import com.torravio.payroll.Jobs;

import org.junit.Test;

public class UpdateHistoricalRolTest {

    private static final String MARCH = "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: '02'}}";

    @Test
    public void createdThenAppendedOncePerDateThenRebuiltWithTheRollsNewColumn() throws Exception {
        Jobs.load("base.sql", "monthly_roll.sql");
        // Gives every row an IESS base; without it the job refuses the roll, as the second test
        // shows.
        Jobs.execute("UPDATE TROL02 SET APORTABLEIESS = SUELDO + HEXTRAS - FALTAS");
        Jobs.run("maintenance.UpdateHistoricalRol", MARCH);
        // Running the same date twice must leave one set of rows, 2 for the 2 persons.
        Jobs.run("maintenance.UpdateHistoricalRol", MARCH);
        assertEquals(2, number("SELECT COUNT(*) FROM TNOMINAHISTORICO"), 0);
        assertEquals(1, number("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
                + " WHERE CONSTRAINT_NAME = 'IPKNOMINAHISTORICO'"), 0);

        Jobs.execute("UPDATE TROL02 SET FECHAROL = DATE '2024-04-30'");
        Jobs.run("maintenance.UpdateHistoricalRol", MARCH.replace("03-31", "04-30"));
        // April adds its 2 rows to March's 2.
        assertEquals(4, number("SELECT COUNT(*) FROM TNOMINAHISTORICO"), 0);

        // The new BONO column forces a rebuild of the history with that column; the old rows must
        // survive it.
        Jobs.execute("ALTER TABLE TROL02 ADD COLUMN BONO NUMBER(19,6) DEFAULT 0 BEFORE TOTALINGRESOS",
                "UPDATE TROL02 SET FECHAROL = DATE '2024-05-31'", "UPDATE TROL02 SET BONO = 40 WHERE CPERSONA = 1001");
        Jobs.run("maintenance.UpdateHistoricalRol", MARCH.replace("03-31", "05-31"));
        assertEquals(6, number("SELECT COUNT(*) FROM TNOMINAHISTORICO"), 0);
        assertEquals(40, number("SELECT SUM(BONO) FROM TNOMINAHISTORICO"), 0.001);
        // Three months of 30 plus 15 days give 135, so no month was lost or doubled. The SUM of
        // BONO is 40 because only 1001's May row carries a bonus.
        assertEquals(135, number("SELECT SUM(DIASTRABAJADOS) FROM TNOMINAHISTORICO"), 0.001);
        // The working table used for the rebuild is not left behind.
        assertEquals(0, number("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'GTNOMINAHISTORICO'"), 0);
    }

    @Test
    public void monthlyRollWithDaysButNothingForIessIsRefused() throws Exception {
        Jobs.load("base.sql", "monthly_roll.sql");
        try {
            Jobs.run("maintenance.UpdateHistoricalRol", MARCH);
            fail();
        } catch (TorravioException e) {
            assertEquals("NOM005", e.getCode());
        }
        // The refusal comes before the history table is created.
        assertEquals(0, number("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TNOMINAHISTORICO'"), 0);
    }
}
