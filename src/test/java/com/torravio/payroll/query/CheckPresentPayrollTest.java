/*
 * The query form and the maintenance form of CheckPresentPayroll both fill CODIGONOMINA and
 * NOMBRENOMINA from the period flagged NOMINAACTUAL, and both set the two fields to null when no
 * period is flagged.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.junit.Test;

public class CheckPresentPayrollTest {

    private static final String REQUEST = "{company: 2, fields: {CODIGONOMINA: null, NOMBRENOMINA: null}}";

    @Test
    public void queryAndMaintenanceFormsShowTheCurrentPeriod() throws Exception {
        Jobs.load("base.sql");
        // Both commands get the same request and must answer alike, so a change in one needs the
        // same change in the other.
        for (String command : new String[] {"query.CheckPresentPayroll", "maintenance.CheckPresentPayroll"}) {
            JSONObject fields = Jobs.run(command, REQUEST).getJSONObject("fields");
            assertEquals("02", fields.get("CODIGONOMINA"));
            assertEquals("ROL MENSUAL", fields.get("NOMBRENOMINA"));
        }
    }

    @Test
    public void noCurrentPeriodLeavesTheFieldsEmpty() throws Exception {
        Jobs.load("base.sql");
        // With NOMINAACTUAL '0' on every period, no row is current. The fields come back as
        // JSONNull, not as missing keys.
        Jobs.execute("update TNOMINAPERIODOS set NOMINAACTUAL = '0'");
        for (String command : new String[] {"query.CheckPresentPayroll", "maintenance.CheckPresentPayroll"}) {
            JSONObject fields = Jobs.run(command, REQUEST).getJSONObject("fields");
            assertEquals(JSONNull.getInstance(), fields.get("CODIGONOMINA"));
            assertEquals(JSONNull.getInstance(), fields.get("NOMBRENOMINA"));
        }
    }
}
