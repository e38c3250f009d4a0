/*
 * Checks that PayrollCalculateSalary fills NOMINALMENSUAL, DIASTRABAJADOS and SUELDO on a
 * generated roll, prorating the salary by days on a 30-day month.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class PayrollCalculateSalaryTest {

    @Test
    public void proratesTheSalaryByDaysWorkedOnBase360() throws Exception {
        RunRoll.runAfterGenerate("maintenance.PayrollCalculateSalary");
        // 1001 works all of March (31 days count as 30); 1002 enters on the 16th: 16 days of 600.
        assertEquals(900, RunRoll.rol("NOMINALMENSUAL", 1001), 0);
        assertEquals(30, RunRoll.rol("DIASTRABAJADOS", 1001), 0);
        // The full month gives 900 / 30 x 30 = 900.
        assertEquals(900, RunRoll.rol("SUELDO", 1001), 0);
        assertEquals(16, RunRoll.rol("DIASTRABAJADOS", 1002), 0);
        // 600 / 30 x 16 = 320.
        assertEquals(320, RunRoll.rol("SUELDO", 1002), 0);
    }
}
