/*
 * Checks that ProcessFilter records each person's sick days of the roll month in
 * TNOMINADATOSPROCESO. A new run expires the earlier count rather than duplicating it, and counts
 * of other companies are left alone.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class ProcessFilterTest {

    @Test
    public void countsTheSickDaysOfTheMonthAndExpiresAnEarlierCount() throws Exception {
        Jobs.load("base.sql", "run_roll.sql");
        Jobs.run("maintenance.ProcessFilter", RunRoll.RUN);
        // The second run must replace the first run's count, not add a second current row.
        Jobs.run("maintenance.ProcessFilter", RunRoll.RUN);
        assertEquals("1,2024-03-13 00:00:00,3,2024-03-11 00:00:00", Jobs.value("select CPROCESONOMINA || ',' || FINGRESO "
                + "|| ',' || NUMERODIAS || ',' || FSALIDA from TNOMINADATOSPROCESO where CPERSONA = 1001 and FHASTA = FNCFHASTA"));
        // Two rows in all: the expired count of the first run and the current one. The cast copes
        // with whichever numeric type count returns.
        assertEquals(2L, ((Number) Jobs.value("select count(*) from TNOMINADATOSPROCESO")).longValue());
    }

    @Test
    public void leavesTheCountsOfAnotherCompany() throws Exception {
        Jobs.load("base.sql", "run_roll.sql");
        // A current count of company 3 that must survive a run for company 2.
        Jobs.execute("insert into TNOMINADATOSPROCESO (CPERSONA, CPROCESONOMINA, CCODIGONOMINA, CPERSONA_COMPANIA, FINGRESO, "
                + "FHASTA, NUMERODIAS) values (1001, '2', '02', 3, DATE '2024-03-10', FNCFHASTA, 4)");
        Jobs.run("maintenance.ProcessFilter", RunRoll.RUN);
        assertEquals(1, Jobs.number("select count(*) from TNOMINADATOSPROCESO where CPERSONA_COMPANIA = 3 and FHASTA = FNCFHASTA"), 0);
    }
}
