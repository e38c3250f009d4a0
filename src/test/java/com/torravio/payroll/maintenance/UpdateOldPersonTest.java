/*
 * Runs the UpdateOldPerson command after a roll has been generated, then checks the ANTIGUEDAD it
 * stored in TNOMINADATOSEMPLEADO: whole years of service counted up to the roll date, with part
 * years dropped.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class UpdateOldPersonTest {

    @Test
    public void storesWholeYearsOfServiceAsOfTheRollDate() throws Exception {
        // runAfterGenerate is used so that a roll exists whose date the years are measured to.
        RunRoll.runAfterGenerate("maintenance.UpdateOldPerson");
        // 2019-09-01 to 2024-03-31 is 1673 days: 55 months, 4 years; 1002 entered in March 2024.
        assertEquals(4, ((Number) Jobs.value("select ANTIGUEDAD from TNOMINADATOSEMPLEADO where CPERSONA = 1001")).intValue());
        assertEquals(0, ((Number) Jobs.value("select ANTIGUEDAD from TNOMINADATOSEMPLEADO where CPERSONA = 1002")).intValue());
    }
}
