/*
 * Runs GenerateIESS on the monthly roll and checks the IESS and IESSASUM columns in TROL02 and the
 * person range the job returns.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Test;

public class GenerateIESSTest {

    @Test
    public void contributionOnTheIessBaseAndAssumedOneAlsoAsIncome() throws Exception {
        Jobs.load("base.sql", "monthly_roll.sql");
        JSONObject fields = Jobs.run("maintenance.GenerateIESS",
                "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: '02'}}").getJSONObject("fields");
        // 9.45 % of SUELDO + HEXTRAS - FALTAS: (2000 + 110 - 10) and 300; 1002 has the company assume it.
        assertEquals(198.45, Jobs.number("SELECT IESS FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        // 1001 pays its own contribution, 2100 × 9.45 % = 198.45, so IESSASUM stays 0. For 1002,
        // 300 × 9.45 % = 28.35 goes into both columns.
        assertEquals(0, Jobs.number("SELECT IESSASUM FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(28.35, Jobs.number("SELECT IESS FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
        assertEquals(28.35, Jobs.number("SELECT IESSASUM FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
        // No range was sent, yet the fields come back with 1001 to 1002.
        assertEquals(1001, fields.get("CPERSONADESDE"));
        assertEquals(1002, fields.get("CPERSONAHASTA"));
    }
}
