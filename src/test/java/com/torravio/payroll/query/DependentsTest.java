/*
 * Two lookups over 1001's family links and employment periods are tested. ObtainDependentsPerson
 * lists the spouse and underage children into the CARGAFAMILIAR table. ObtainDependentsOldPerson
 * writes the dependant count into NUMEROCARGAS and the whole years summed over all employment
 * periods into ANTIGUEDAD. Both read the same data, which is reloaded before each test.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import java.time.LocalDate;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

/**
 * 1001's links (data/lookups.sql): spouse 1101, child 1102 born 2018, child 1103 born 2000, father 1104.
 * Periods: 2010-09-01 to 2015-03-31, and open since 2019-09-01.
 */
public class DependentsTest {

    /**
     * The data is reloaded before every test so that no test depends on what another changed or on
     * run order.
     */
    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "lookups.sql");
    }

    @Test
    public void spouseAndUnderageChildrenAreListed() throws Exception {
        JSONArray records = Jobs.records(Jobs.run("query.ObtainDependentsPerson", "{company: 2, fields: {CPERSONA: 1001},"
                + " tables: [{name: 'TPERSONAVINCULACIONES', alias: 'CARGAFAMILIAR', records: [{CPERSONA_VINCULADA: 9}]}]}"), 0);
        // 1103, born in 2000, is an adult and 1104 is a parent, so neither is listed; only 1101
        // and 1102 remain.
        assertEquals(2, records.size());
        assertEquals(1101, records.getJSONObject(0).get("CPERSONA_VINCULADA"));
        assertEquals("CONYUGE", records.getJSONObject(0).get("PARENTESCO"));
        assertEquals(1102, records.getJSONObject(1).get("CPERSONA_VINCULADA"));
        assertEquals("TOMAS PEREZ", records.getJSONObject(1).get("NOMBRE"));
        assertEquals("HIJO", records.getJSONObject(1).get("PARENTESCO"));
    }

    @Test
    public void dependantCountAndSeniorityOfTheCriterionPerson() throws Exception {
        // The person is taken from the TPERSONA criteria, and the NUMEROCARGAS null and ANTIGUEDAD
        // 3 that are sent must be overwritten.
        JSONObject detail = Jobs.run("query.ObtainDependentsOldPerson", "{company: 2, tables: ["
                + "{name: 'TPERSONA', criteria: {CPERSONA: 1001}},"
                + "{name: 'TNATURALINFORMACIONADICIONAL', records: [{CPERSONA: 1001, NUMEROCARGAS: null}]},"
                + "{name: 'TNOMINADATOSEMPLEADO', records: [{CPERSONA: 1001, ANTIGUEDAD: 3}]}]}");
        // 2010-09 to 2015-03 counts 4 years; the open period counts to today, less one before September.
        LocalDate today = LocalDate.now();
        // For example, in a month before September, six years after 2019, open = 6 - 1 = 5 and
        // ANTIGUEDAD = 4 + 5 = 9. From September onwards, open is 6 and ANTIGUEDAD is 10.
        int open = today.getYear() - 2019 - (today.getMonthValue() < 9 ? 1 : 0);
        assertEquals(2, Jobs.records(detail, 1).getJSONObject(0).get("NUMEROCARGAS"));
        assertEquals(4 + open, Jobs.records(detail, 2).getJSONObject(0).get("ANTIGUEDAD"));
    }
}
