/*
 * Checks how InsertIncomeOutPayroll records entries and exits for person 1001 from TINGRESOSALIDA
 * records. A new open entry expires the open period, an exit closes an existing entry, CADUCAR
 * expires one, and records of another employer are ignored. Each test starts from freshly loaded
 * data.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Before;
import org.junit.Test;

/** 1001 has a closed period from 2015-02-01 and an open one from 2019-09-01 (data/master.sql). */
public class InsertIncomeOutPayrollTest {

    /**
     * Restricts a query to current, unexpired rows.
     */
    private static final String CURRENT = " and FHASTA = FNCFHASTA";

    /**
     * Wraps the given record text in a request for person 1001 of company 2, sent under _CPERSONA.
     */
    private static String request(String record) {
        return "{company: 2, fields: {_CPERSONA: 1001}, tables: [{name: 'TINGRESOSALIDA', records: [" + record + "]}]}";
    }

    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "master.sql");
    }

    @Test
    public void newEntryExpiresTheOpenOneAndOtherEmployersAreSkipped() throws Exception {
        Jobs.run("maintenance.InsertIncomeOutPayroll", request(
                "{FENTRADA: '2024-01-15', FSALIDA: null, OBSERVACION: 'REINGRESO', CADUCAR: null, CEMPLEADORA: 2},"
                + " {FENTRADA: '2024-02-01', FSALIDA: null, OBSERVACION: 'OTRA', CADUCAR: null, CEMPLEADORA: 3}"));
        // The new entry with no exit becomes a current row carrying its observation.
        assertEquals("REINGRESO", Jobs.value("select OBSERVACIONES from TNOMINAINGRESOSALIDA"
                + " where FENTRADA = DATE '2024-01-15' and FSALIDA is null" + CURRENT));
        // The open 2019 period is no longer current once the new entry is added.
        assertEquals(0L, Jobs.value("select count(*) from TNOMINAINGRESOSALIDA where FENTRADA = DATE '2019-09-01'" + CURRENT));
        // The closed 2015 period stays current; only the open one is expired.
        assertEquals(1L, Jobs.value("select count(*) from TNOMINAINGRESOSALIDA where FENTRADA = DATE '2015-02-01'" + CURRENT));
        // The employer 3 record is not written at all, current or not.
        assertEquals(0L, Jobs.value("select count(*) from TNOMINAINGRESOSALIDA where FENTRADA = DATE '2024-02-01'"));
    }

    @Test
    public void existingEntryTakesItsExitOrIsExpired() throws Exception {
        Jobs.run("maintenance.InsertIncomeOutPayroll", request(
                "{FENTRADA: '2019-09-01', FSALIDA: '2024-06-30', OBSERVACION: 'RENUNCIA', CADUCAR: null, CEMPLEADORA: 2}"));
        // The existing 2019 entry keeps its current row, now with the exit date and the
        // observation.
        assertEquals("RENUNCIA", Jobs.value("select OBSERVACIONES from TNOMINAINGRESOSALIDA"
                + " where FENTRADA = DATE '2019-09-01' and FSALIDA = DATE '2024-06-30'" + CURRENT));
        Jobs.run("maintenance.InsertIncomeOutPayroll", request(
                "{FENTRADA: '2015-02-01', FSALIDA: '2017-06-30', OBSERVACION: null, CADUCAR: 1, CEMPLEADORA: 2}"));
        // CADUCAR 1 expires the 2015 entry instead of updating it.
        assertEquals(0L, Jobs.value("select count(*) from TNOMINAINGRESOSALIDA where FENTRADA = DATE '2015-02-01'" + CURRENT));
    }
}
