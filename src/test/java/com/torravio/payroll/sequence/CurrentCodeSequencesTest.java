/*
 * The parameter and formula sequence commands draw the next code from the current rows. Each
 * writes it as four-digit text into the criteria of the first table and into every record whose
 * code is null, including the records of the child tables. Records that already carry a code are
 * left as they are.
 */
package com.torravio.payroll.sequence;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

/** Codes drawn from the current rows only (data/keys.sql also holds expired rows with higher codes). */
public class CurrentCodeSequencesTest {

    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "keys.sql");
    }

    @Test
    public void newParameterTakesTheNextCurrentCodeIntoBothTables() throws Exception {
        // TNOMINAPARAMETROS and TPARAMETRONOMINA must receive the same new code so that the two
        // rows stay keyed alike. The '0099' sent in the request is kept and does not raise the
        // next code, which comes from the database alone.
        JSONObject detail = Jobs.run("sequence.PayrollNominaParametroSequence", "{company: 2, tables: ["
                + "{name: 'TNOMINAPARAMETROS', criteria: {CCODIGOPARAMETRO: null},"
                + " records: [{CCODIGOPARAMETRO: null}, {CCODIGOPARAMETRO: '0099'}]},"
                + "{name: 'TPARAMETRONOMINA', criteria: {CCODIGOPARAMETRO: null}, records: [{CCODIGOPARAMETRO: null}]}]}");
        // 0013 comes from the current rows only; the expired rows with higher codes must not push
        // it up.
        assertEquals("0013", Jobs.table(detail, 0).getJSONObject("criteria").get("CCODIGOPARAMETRO"));
        assertEquals("0013", Jobs.records(detail, 0).getJSONObject(0).get("CCODIGOPARAMETRO"));
        assertEquals("0099", Jobs.records(detail, 0).getJSONObject(1).get("CCODIGOPARAMETRO"));
        assertEquals("0013", Jobs.records(detail, 1).getJSONObject(0).get("CCODIGOPARAMETRO"));
    }

    @Test
    public void newFormulaTakesTheNextCurrentCodeIntoItsChildTables() throws Exception {
        // TNOMINAFORMULAPARAMETRO and TNOMINAFORMULADATOSFICHA have no criteria, so only their
        // null records take the new code, and the preset '0041' is kept.
        JSONObject detail = Jobs.run("sequence.FomulaSecuence", "{company: 2, tables: ["
                + "{name: 'TNOMINAFORMULA', criteria: {CNOMINAFORMULA: null}, records: [{CNOMINAFORMULA: null}]},"
                + "{name: 'TNOMINAFORMULAPARAMETRO', records: [{CNOMINAFORMULA: null}, {CNOMINAFORMULA: '0041'}]},"
                + "{name: 'TNOMINAFORMULADATOSFICHA', records: [{CNOMINAFORMULA: null}]}]}");
        assertEquals("0042", Jobs.table(detail, 0).getJSONObject("criteria").get("CNOMINAFORMULA"));
        assertEquals("0042", Jobs.records(detail, 0).getJSONObject(0).get("CNOMINAFORMULA"));
        assertEquals("0042", Jobs.records(detail, 1).getJSONObject(0).get("CNOMINAFORMULA"));
        assertEquals("0041", Jobs.records(detail, 1).getJSONObject(1).get("CNOMINAFORMULA"));
        assertEquals("0042", Jobs.records(detail, 2).getJSONObject(0).get("CNOMINAFORMULA"));
    }
}
