/*
 * Runs GenerateExtraHours after the roll is generated and FixCommonParameters has run, then reads
 * the priced overtime HEXTRAS and the hour count NHEXTRAS from TROL02.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class GenerateExtraHoursTest {

    @Test
    public void pricesOvertimeFromTheSalaryAndStoresTheHours() throws Exception {
        RunRoll.runAfterGenerate("maintenance.GenerateExtraHours");
        // 900 / 240 x 2 x 4 hours; 600 / 240 x 2 x 2 hours.
        assertEquals(30, RunRoll.rol("HEXTRAS", 1001), 0);
        assertEquals(4, RunRoll.rol("NHEXTRAS", 1001), 0);
        assertEquals(10, RunRoll.rol("HEXTRAS", 1002), 0);
    }
}
