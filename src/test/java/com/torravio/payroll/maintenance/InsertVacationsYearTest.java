package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class InsertVacationsYearTest {

    @Test
    public void openEmploymentsGetTheYearLessThePermissionsTaken() throws Exception {
        Jobs.load("base.sql", "vacations.sql");
        Jobs.run("maintenance.InsertVacationsYear", "{company: 2, accountingDate: '2024-04-30', fields: {PERIODO: '2024'}}");
        // 1001: 9 years of service give 4 extra days; the 6 permission days of 2024 take those 4 and 2 of the 15.
        assertEquals("0 13 0 13 2024-03-10", Jobs.value("select DIASADICIONALES || ' ' || DIASVACACIONES || ' '"
                + " || DIASPERMISO || ' ' || DIASPERIODO || ' ' || TO_CHAR(FAPARTIR, 'YYYY-MM-DD')"
                + " from TNOMINAVACACIONES where CPERSONA = 1001 and CPERIODO = '2024'"));
        // 1002 entered in 2024: no entitlement for that year, nor for 2023.
        assertEquals(1L, Jobs.value("select count(*) from TNOMINAVACACIONES"));
        Jobs.run("maintenance.InsertVacationsYear", "{company: 2, accountingDate: '2023-04-30', fields: {PERIODO: '2023'}}");
        assertEquals(0L, Jobs.value("select count(*) from TNOMINAVACACIONES where CPERSONA = 1002"));
    }
}
