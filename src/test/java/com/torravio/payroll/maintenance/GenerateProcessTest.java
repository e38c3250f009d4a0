package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class GenerateProcessTest {

    @Test
    public void addsSickDaysTakesThemOffDaysWorkedAndAppliesTheProcessFormula() throws Exception {
        RunRoll.runAfterGenerate("maintenance.PayrollCalculateSalary", "maintenance.ProcessFilter",
                "maintenance.GenerateProcess");
        assertEquals(3, RunRoll.rol("DIASENFERMEDAD", 1001), 0);
        assertEquals(27, RunRoll.rol("DIASTRABAJADOS", 1001), 0);
        // F003 = PARAMETRO0001 / 30 * zdia_tot * 0.25 = 900 / 30 x 3 x 0.25.
        assertEquals(22.5, RunRoll.rol("DESCENF", 1001), 0);
        assertEquals(16, RunRoll.rol("DIASTRABAJADOS", 1002), 0);
    }
}
