/*
 * Checks how FixCommonParameters fills the person range in the fields it returns.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Test;

public class FixCommonParametersTest {

    @Test
    public void emptyRangeTakesTheFirstAndLastEmployeeAndSentValuesStay() throws Exception {
        Jobs.load("base.sql");
        JSONObject fields = Jobs.run("maintenance.FixCommonParameters", "{company: 2}").getJSONObject("fields");
        assertEquals(1001, fields.get("CPERSONADESDE"));
        // With no range sent, base.sql's lowest and highest employees, 1001 and 1002, are filled
        // in.
        assertEquals(1002, fields.get("CPERSONAHASTA"));
        fields = Jobs.run("maintenance.FixCommonParameters", "{company: 2, fields: {CPERSONADESDE: 5}}")
                .getJSONObject("fields");
        assertEquals(5, fields.get("CPERSONADESDE"));
        // The sent CPERSONADESDE of 5 is kept, and only the missing CPERSONAHASTA is filled.
        assertEquals(1002, fields.get("CPERSONAHASTA"));
    }
}
