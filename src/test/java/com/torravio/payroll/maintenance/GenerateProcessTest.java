/*
 * Checks that GenerateProcess takes registered sick or leave days off DIASTRABAJADOS and applies
 * the process formula to the roll. The first test hands the salary calculation, ProcessFilter and
 * GenerateProcess to RunRoll.runAfterGenerate and reads columns through RunRoll.rol. The second
 * builds its own fortnight roll and runs the jobs directly.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class GenerateProcessTest {

    @Test
    public void addsSickDaysTakesThemOffDaysWorkedAndAppliesTheProcessFormula() throws Exception {
        RunRoll.runAfterGenerate("maintenance.PayrollCalculateSalary", "maintenance.ProcessFilter",
                "maintenance.GenerateProcess");
        // 1001's 30 days less 3 sick days leave 27 worked.
        assertEquals(3, RunRoll.rol("DIASENFERMEDAD", 1001), 0);
        assertEquals(27, RunRoll.rol("DIASTRABAJADOS", 1001), 0);
        // F003 = PARAMETRO0001 / 30 * zdia_tot * 0.25 = 900 / 30 x 3 x 0.25.
        assertEquals(22.5, RunRoll.rol("DESCENF", 1001), 0);
        // 1002 keeps the 16 days the salary calculation gave it.
        assertEquals(16, RunRoll.rol("DIASTRABAJADOS", 1002), 0);
    }

    @Test
    public void takesTheDaysOffTheRollOfItsCodeAndCountsOnlyThisYearsMonth() throws Exception {
        RunRoll.runAfterGenerate("maintenance.PayrollCalculateSalary");
        // A fortnight roll 01 beside the month's 02: 1001 has 15 days in it, 2 sick days, and a leave of March 2023.
        Jobs.execute("create table TROL01 as select * from TROL02", "update TROL01 set CCODIGOROL = '01', DIASTRABAJADOS = 15",
                "insert into TNOMINADATOSPROCESO (CPERSONA, CPROCESONOMINA, CCODIGONOMINA, CPERSONA_COMPANIA, FINGRESO, FHASTA, "
                + "NUMERODIAS) values (1001, '1', '01', 2, DATE '2024-03-13', FNCFHASTA, 2), "
                + "(1001, '2', '01', 2, DATE '2023-03-10', FNCFHASTA, 5)");
        // If RUN did not contain this exact text, replace would leave the request on roll 02 and
        // the test would not exercise roll 01.
        String request = RunRoll.RUN.replace("CCODIGONOMINA: '02'", "CCODIGONOMINA: '01'");
        Jobs.run("maintenance.FixCommonParameters", request);
        Jobs.run("maintenance.GenerateProcess", request);
        // 15 - 2 = 13: only the 2024 leave counts, and the 2023 one of 5 days is ignored;
        // DIASPERMISO stays 0.
        assertEquals("13/0", Jobs.value("select DIASTRABAJADOS || '/' || DIASPERMISO from TROL01 where CPERSONA = 1001"));
    }
}
