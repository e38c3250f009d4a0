/*
 * Checks three jobs that draw new keys into the tables of a request and return it: parameter
 * codes, extra-concept codes and process codes. The method run before each test reloads keys.sql,
 * so every test starts from the same stored codes. Results are read from the returned Detail with
 * Jobs.table and Jobs.records.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

/** Codes drawn from all rows of data/keys.sql, expired ones included. */
public class CodeSequencesTest {

    /**
     * JUnit runs this before each test, so a code drawn in one test never shifts the code expected
     * in another.
     */
    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "keys.sql");
    }

    @Test
    public void everyParameterCodeBecomesTheNextCode() throws Exception {
        // A null code and a sent '0012' are both replaced, and the record of the second table gets
        // the same code, so one code serves the whole request.
        JSONObject detail = Jobs.run("maintenance.PayrollNominaParametroSequence", "{company: 2, tables: ["
                + "{name: 'TNOMINAPARAMETROS', records: [{CCODIGOPARAMETRO: null}, {CCODIGOPARAMETRO: '0012'}]},"
                + "{name: 'TPARAMETRONOMINA', records: [{CCODIGOPARAMETRO: null}]}]}");
        // The parameter code comes back as the four-character string "0021".
        assertEquals("0021", Jobs.records(detail, 0).getJSONObject(0).get("CCODIGOPARAMETRO"));
        assertEquals("0021", Jobs.records(detail, 0).getJSONObject(1).get("CCODIGOPARAMETRO"));
        assertEquals("0021", Jobs.records(detail, 1).getJSONObject(0).get("CCODIGOPARAMETRO"));
    }

    @Test
    public void extraCodeIsTheNumericMaximumPlusOne() throws Exception {
        // Stored codes '7' and '10': as numbers the maximum is 10.
        JSONObject detail = Jobs.run("maintenance.PayrollExtraSequence", "{company: 2, tables: ["
                + "{name: 'TNOMINAEXTRA', criteria: {CNOMINAEXTRA: null}, records: [{CNOMINAEXTRA: null}]},"
                + "{name: 'TNOMINAEXTRAPARAMETRO', criteria: {CNOMINAEXTRA: null}, records: [{CNOMINAEXTRA: null}]}]}");
        // The extra code comes back as the number 11, the stored maximum of 10 plus one. It is
        // written to both the criteria and the record of both tables.
        assertEquals(11, Jobs.table(detail, 0).getJSONObject("criteria").get("CNOMINAEXTRA"));
        assertEquals(11, Jobs.records(detail, 0).getJSONObject(0).get("CNOMINAEXTRA"));
        assertEquals(11, Jobs.table(detail, 1).getJSONObject("criteria").get("CNOMINAEXTRA"));
        assertEquals(11, Jobs.records(detail, 1).getJSONObject(0).get("CNOMINAEXTRA"));
    }

    @Test
    public void processAndItsFormulasTakeTheNextProcessCode() throws Exception {
        // Each table carries an alias and criteria besides its records.
        JSONObject detail = Jobs.run("maintenance.PayrollProcessSequence", "{company: 2, tables: ["
                + "{name: 'TNOMINAPROCESO', alias: 'tnominaproceso1', criteria: {CPROCESONOMINA: null},"
                + " records: [{CPROCESONOMINA: null}]},"
                + "{name: 'TNOMINAPROCESOFORMULA', alias: 'tnominaprocesoformula1', criteria: {CPROCESONOMINA: null},"
                + " records: [{CPROCESONOMINA: null}]}]}");
        assertEquals(5, Jobs.table(detail, 0).getJSONObject("criteria").get("CPROCESONOMINA"));
        assertEquals(5, Jobs.records(detail, 0).getJSONObject(0).get("CPROCESONOMINA"));
        // The formula record gets the process's own code of 5, so the formulas point at the new
        // process.
        assertEquals(5, Jobs.records(detail, 1).getJSONObject(0).get("CPROCESONOMINA"));
    }
}
