package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import java.time.LocalDate;

import org.junit.Test;

public class CheckDependentsOldPersonTest {

    @Test
    public void countsSpouseAndMinorChildrenAndYearsOfService() throws Exception {
        RunRoll.runAfterGenerate("maintenance.CheckDependentsOldPerson");
        // 1001: spouse and the child of 2016 (the child of 2004 is of age); 1002 had 3 and has none.
        assertEquals(2, ((Number) Jobs.value("select NUMEROCARGAS from TNATURALINFORMACIONADICIONAL where CPERSONA = 1001")).intValue());
        assertEquals(0, ((Number) Jobs.value("select NUMEROCARGAS from TNATURALINFORMACIONADICIONAL where CPERSONA = 1002")).intValue());
        // Years from the 2019 entry to today, counted by calendar year.
        assertEquals(LocalDate.now().getYear() - 2019,
                ((Number) Jobs.value("select ANTIGUEDAD from TNOMINADATOSEMPLEADO where CPERSONA = 1001")).intValue());
    }
}
