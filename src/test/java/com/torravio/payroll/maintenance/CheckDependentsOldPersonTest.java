/*
 * Runs CheckDependentsOldPerson on the generated March roll. It checks NUMEROCARGAS in
 * TNATURALINFORMACIONADICIONAL, the count of a spouse and minor children, and ANTIGUEDAD in
 * TNOMINADATOSEMPLEADO, the whole years of service. The CPERSONADESDE and CPERSONAHASTA range of
 * the request decides whose rows change. Because the first test measures service up to
 * LocalDate.now(), its expected value is computed at run time.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;

public class CheckDependentsOldPersonTest {

    @Test
    public void countsSpouseAndMinorChildrenAndYearsOfService() throws Exception {
        RunRoll.runAfterGenerate("maintenance.CheckDependentsOldPerson");
        // 1001: spouse and the child of 2016 (the child of 2004 is of age); 1002 had 3 and has none.
        assertEquals(2, ((Number) Jobs.value("select NUMEROCARGAS from TNATURALINFORMACIONADICIONAL where CPERSONA = 1001")).intValue());
        assertEquals(0, ((Number) Jobs.value("select NUMEROCARGAS from TNATURALINFORMACIONADICIONAL where CPERSONA = 1002")).intValue());
        // Whole years from the entry of September 2019 to today.
        assertEquals(Period.between(LocalDate.of(2019, 9, 1), LocalDate.now()).getYears(),
                ((Number) Jobs.value("select ANTIGUEDAD from TNOMINADATOSEMPLEADO where CPERSONA = 1001")).intValue());
    }

    @Test
    public void aRangeOfOneEmployeeUpdatesOnlyThatEmployee() throws Exception {
        RunRoll.generate();
        // Narrowing CPERSONAHASTA to 1001 makes the range 1001 to 1001.
        Jobs.run("maintenance.CheckDependentsOldPerson", RunRoll.RUN.replace("CPERSONAHASTA: 1002", "CPERSONAHASTA: 1001"));
        assertEquals(2, Jobs.number("select NUMEROCARGAS from TNATURALINFORMACIONADICIONAL where CPERSONA = 1001"), 0);
        // 1002 is outside the range and keeps the 3 loaded with the data.
        assertEquals(3, Jobs.number("select NUMEROCARGAS from TNATURALINFORMACIONADICIONAL where CPERSONA = 1002"), 0);
    }

    @Test
    public void marchToJanuaryOfTheNextYearIsTenMonths() throws Exception {
        RunRoll.generate();
        // With an exit date set, service runs from 2022-03-01 to 2024-01-31. The result no longer
        // depends on today, and the months past the last full year are dropped.
        Jobs.execute("UPDATE TNOMINAINGRESOSALIDA SET FENTRADA = DATE '2022-03-01', FSALIDA = DATE '2024-01-31' WHERE CPERSONA = 1001");
        Jobs.run("maintenance.CheckDependentsOldPerson", RunRoll.RUN);
        // One year and ten months.
        assertEquals(1, Jobs.number("select ANTIGUEDAD from TNOMINADATOSEMPLEADO where CPERSONA = 1001"), 0);
    }
}
