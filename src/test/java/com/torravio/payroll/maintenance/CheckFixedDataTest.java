/*
 * Runs CheckFixedData after FixCommonParameters on the generated roll and checks that the fixed
 * amounts reach TROL02 while SUELDO stays 0.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class CheckFixedDataTest {

    @Test
    public void copiesFixedDataIntoTheRollButNotTheSalary() throws Exception {
        RunRoll.runAfterGenerate("maintenance.CheckFixedData");
        assertEquals(40, RunRoll.rol("MOVILIZACION", 1001), 0);
        assertEquals(100, RunRoll.rol("ANTICIPO", 1001), 0);
        assertEquals(80, RunRoll.rol("BONO", 1002), 0);
        assertEquals(0, RunRoll.rol("SUELDO", 1001), 0);
    }
}
