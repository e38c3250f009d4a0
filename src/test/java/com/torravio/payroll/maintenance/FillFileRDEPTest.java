/*
 * Runs FillFileRDEP for company 2 and the year 2024 and checks the TNOMINARDEP rows it writes, one
 * per employee. ROW joins fifteen columns into one space-separated string, so whole numbers read
 * with '.0'. With CODPERSON '%' both employees get a row, and with a single code only that
 * employee is run.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class FillFileRDEPTest {

    private static final String ROW = "select SUELSAL || ' ' || SOBSUELCOMRUM || ' ' || DECIMTER || ' ' || DECIMCUAR || ' '"
            + " || FONDORESERVA || ' ' || APOPERIESS || ' ' || VALRET || ' ' || INTGRABGEN || ' ' || APORPERIESSCONOTROSEMPLS"
            + " || ' ' || DEDUCSALUD || ' ' || EXOTERED || ' ' || BASIMP || ' ' || SISSALNET || ' ' || TIPIDRET || ' ' || IDRET"
            + " from TNOMINARDEP where CPERIODO = '2024' and CPERSONA = ";

    private static String request(String person) {
        return "{company: 2, fields: {COMPA: 2, CPERIODO: '2024', FECHAIN: '2024-01-01',"
                + " FECHAFI: '2024-12-31', CODPERSON: '" + person + "'}}";
    }

    @Test
    public void yearOfArchivedRollsBecomesOneRowPerEmployee() throws Exception {
        Jobs.load("base.sql", "rdep.sql");
        Jobs.run("maintenance.FillFileRDEP", request("%"));
        // 1001: 12 rolls of 2024; 2000 earned elsewhere; expenses 12000 capped at half of 14600;
        // base 12000 + 600 + 2000 - 1191 - 189 - 7300.
        assertEquals("12000.0 600.0 1050.0 462.0 1050.0 1191.0 120.0 2000.0 189.0 5000.0 0.0 5920.0 1.0 C 1712345678", Jobs.value(ROW + "1001"));
        // 1002: 9 rolls; 66 years old, so twice the 0 bracket (23804) exempt; a base below zero is 0.
        assertEquals("5400.0 0.0 0.0 0.0 0.0 510.3 0.0 0.0 0.0 0.0 23804.0 0.0 2.0 P P998877", Jobs.value(ROW + "1002"));
        // Two employees give two rows.
        assertEquals(2L, Jobs.value("select count(*) from TNOMINARDEP"));
        // A run for 1001 alone keeps 1002's row.
        Jobs.run("maintenance.FillFileRDEP", request("1001"));
        // The single-person run does not remove the other employee's row.
        assertEquals(2L, Jobs.value("select count(*) from TNOMINARDEP"));
    }

    @Test
    public void employeeWithoutEmployeeDataHasNoDisability() throws Exception {
        Jobs.load("base.sql", "rdep.sql");
        // 1001 is given a disability and 1002's employee data is deleted, so 1002 must come out
        // with no disability values.
        Jobs.execute("update TNOMINADATOSEMPLEADO set DISCAPACITADO = 'S', CTIPODISCAPACIDAD = '02',"
                + " PORCENTAJEDISCAPACIDAD = 40, CPERSONA_DISCAPACITADO = 1001 where CPERSONA = 1001",
                "delete from TNOMINADATOSEMPLEADO where CPERSONA = 1002");
        Jobs.run("maintenance.FillFileRDEP", request("%"));
        // There is no space between CTIPODISCAPACIDAD and PORCENTAJEDISCAPACIDAD, so the middle
        // token holds both.
        assertEquals("0.0 0.0 0", Jobs.value("select EXODISCAP || ' ' || CTIPODISCAPACIDAD || PORCENTAJEDISCAPACIDAD"
                + " || ' ' || CPERSONA_DISCAPACITADO from TNOMINARDEP where CPERSONA = 1002"));
    }
}
