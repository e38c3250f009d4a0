/*
 * CheckDatePayroll fills the run form's FECHAROL, CCODIGONOMINA and NOMBRENOMINA from the open
 * roll. With no current period, a field that was already sent comes back as it was.
 */
package com.torravio.payroll.query;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import net.sf.json.JSONObject;

import org.junit.Test;

public class CheckDatePayrollTest {

    @Test
    public void fillsTheRunFormFromTheOpenRoll() throws Exception {
        // generate leaves an open March 2024 roll of payroll 02, which gives the expected date,
        // code and name.
        RunRoll.generate();
        JSONObject fields = Jobs.run("query.CheckDatePayroll",
                "{company: 2, fields: {FECHAROL: null, CCODIGONOMINA: null, NOMBRENOMINA: null}}").getJSONObject("fields");
        assertEquals("2024-03-31 00:00:00.0", fields.get("FECHAROL"));
        assertEquals("02", fields.get("CCODIGONOMINA"));
        assertEquals("ROL MENSUAL", fields.get("NOMBRENOMINA"));
    }

    @Test
    public void noCurrentPeriodLeavesTheFormAsItCame() throws Exception {
        Jobs.load("base.sql");
        // Clearing NOMINAACTUAL on every period leaves no current period, so the preset '02' must
        // survive rather than be overwritten or nulled.
        Jobs.execute("update TNOMINAPERIODOS set NOMINAACTUAL = '0'");
        JSONObject fields = Jobs.run("query.CheckDatePayroll",
                "{company: 2, fields: {FECHAROL: null, CCODIGONOMINA: '02', NOMBRENOMINA: null}}").getJSONObject("fields");
        assertEquals("02", fields.get("CCODIGONOMINA"));
    }
}
