/*
 * Checks that PayrollUpdateSalary copies salary values from a TNOMINADATOSFIJOS grid into the
 * current SUELDO. The EMP form edits one person's parameters, and the PAR form edits one parameter
 * across persons; the alias names which grid was sent. Each test starts from freshly loaded data.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

/** Salaries of base.sql: 1001 900, 1002 600, 1003 1000. */
public class PayrollUpdateSalaryTest {

    /**
     * Returns the current SUELDO of a person as the database value, cast to BigDecimal by the
     * callers.
     */
    private static Object salary(int person) throws Exception {
        return Jobs.value("select SUELDO from TNATURALTRABAJO where FHASTA = FNCFHASTA and CPERSONA = " + person);
    }

    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "master.sql");
    }

    @Test
    public void employeeFormCopiesItsSalaryRecord() throws Exception {
        Jobs.run("maintenance.PayrollUpdateSalary", "{company: 2, fields: {ACCION: 'EMP', CPERSONAESPECIAL: 1001},"
                + " tables: [{name: 'TNOMINADATOSFIJOS', alias: 'tnominadatosfijos1', records: ["
                + "{CCODIGOPARAMETRO: '0001', VALOR: 950.5}, {CCODIGOPARAMETRO: '0007', VALOR: 40}]}]}");
        // compareTo ignores scale, so 950.5 matches however many decimals the column stores. Only
        // parameter 0001 is the salary, so the 0007 value does not touch it.
        assertEquals(0, new BigDecimal("950.5").compareTo((BigDecimal) salary(1001)));
        // Another person's salary stays as loaded.
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) salary(1002)));
    }

    @Test
    public void salaryParameterFormCopiesEachPersonsValue() throws Exception {
        Jobs.run("maintenance.PayrollUpdateSalary", "{company: 2, fields: {ACCION: 'PAR', CCODIGOPARAMETROESPECIAL: '0001'},"
                + " tables: [{name: 'TNOMINADATOSFIJOS', alias: 'tnominadatosfijos2', records: ["
                + "{CPERSONA: 1002, VALOR: 650}, {CPERSONA: 1003, VALOR: 1200}]}]}");
        // 1001 is not in the grid and keeps 900.
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) salary(1001)));
        assertEquals(0, new BigDecimal("650").compareTo((BigDecimal) salary(1002)));
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) salary(1003)));
    }

    @Test
    public void aPersonWhoHasLeftIsSkipped() throws Exception {
        // 1002 leaves before the update, so neither form may change its salary.
        Jobs.execute("update TNATURALTRABAJO set FSALIDA = DATE '2024-02-29' where CPERSONA = 1002");
        Jobs.run("maintenance.PayrollUpdateSalary", "{company: 2, fields: {ACCION: 'EMP', CPERSONAESPECIAL: 1002},"
                + " tables: [{name: 'TNOMINADATOSFIJOS', alias: 'tnominadatosfijos1', records: ["
                + "{CCODIGOPARAMETRO: '0001', VALOR: 700}]}]}");
        Jobs.run("maintenance.PayrollUpdateSalary", "{company: 2, fields: {ACCION: 'PAR', CCODIGOPARAMETROESPECIAL: '0001'},"
                + " tables: [{name: 'TNOMINADATOSFIJOS', alias: 'tnominadatosfijos2', records: ["
                + "{CPERSONA: 1002, VALOR: 650}, {CPERSONA: 1003, VALOR: 1200}]}]}");
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) salary(1002)));
        // The person who is still employed is updated in the same run.
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) salary(1003)));
    }
}
