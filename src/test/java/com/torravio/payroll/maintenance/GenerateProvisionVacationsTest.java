/*
 * Checks that GenerateProvisionVacations prices vacation days requested per service year from the
 * provisions of the matching rolls. It returns the records with VALORVACACION added where it can
 * price them.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;

import org.junit.Test;

public class GenerateProvisionVacationsTest {

    @Test
    public void daysPricedFromTheProvisionsOfTheServiceYear() throws Exception {
        Jobs.load("base.sql", "vacations.sql");
        // The 2024 entitlement is 15 plus 4 extra days, 19 in all, which is the divisor for the
        // daily value.
        Jobs.execute("insert into TNOMINAVACACIONES (CPERSONA, CPERIODO, CPERSONA_COMPANIA, FHASTA, DIASVACACIONES,"
                + " DIASADICIONALES, DIASPERMISO, DIASPERIODO) values (1001, '2024', 2, FNCFHASTA, 15, 4, 0, 19)");
        // The test reads the returned records by position, in the order they were sent: 2024
        // first, then 2023.
        JSONArray records = Jobs.run("maintenance.GenerateProvisionVacations", "{company: 2, tables: ["
                + "{name: 'TNOMINAHISTORICOVACACIONES', records: [{CPERSONA: 1001, CPERIODO: '2024', DIASVACACIONES: 5},"
                + " {CPERSONA: 1001, CPERIODO: '2023', DIASVACACIONES: 2}]}]}")
                .getJSONArray("tables").getJSONObject(0).getJSONArray("records");
        // 12 rolls "02" of 2023-03-10 .. 2024-03-09 hold 480.00; 15 + 4 extra days: 25.27 a day, 5 days.
        assertEquals(126.35, records.getJSONObject(0).getDouble("VALORVACACION"), 0.001);
        // No archived rolls for 2023: no value.
        assertFalse(records.getJSONObject(1).has("VALORVACACION"));
    }
}
