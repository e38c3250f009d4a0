/*
 * Runs GenerateIR for roll 02 of 31 March 2024 and checks the withholding columns of 1001's
 * current TROL02 row. Two rows added first check that the job reads only 2024's accumulated values
 * and only the current version of the roll row.
 */
package com.torravio.payroll.maintenance;

import static com.torravio.payroll.Jobs.number;
import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Test;

public class GenerateIRTest {

    @Test
    public void marchWithholdingFromTheYearsProjectionAndOnlyThatYearsAccumulatedValues() throws Exception {
        Jobs.load("base.sql", "monthly_roll.sql");
        // Accumulated values of another year must not enter 2024.
        Jobs.execute("INSERT INTO TNOMINAACUMULADOSANTERIOR VALUES (1001, '2023', FNCFHASTA, 5000, 400, 300, 0, 0)");
        // Nor is an expired version of 1001's roll row read.
        Jobs.execute("INSERT INTO TROL02 (CPERSONA_COMPANIA, CCODIGOROL, FECHAROL, CPERSONA, FHASTA, SUELDO)"
                + " VALUES (2, '02', DATE '2024-03-31', 1001, TIMESTAMP '2024-03-20 10:00:00', 9000)");
        JSONObject fields = Jobs.run("maintenance.GenerateIR",
                "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: '02'}}").getJSONObject("fields");
        // FHASTA = FNCFHASTA picks the current row, because 1001 now has two rows. The expired
        // row's SUELDO of 9000 is not taken into the 2100.
        assertEquals(2100, number("SELECT IMPONIBLEIR FROM TROL02 WHERE CPERSONA = 1001 AND FHASTA = FNCFHASTA"), 0.001);
        assertEquals(2100, number("SELECT APORTABLEIESS FROM TROL02 WHERE CPERSONA = 1001 AND FHASTA = FNCFHASTA"), 0.001);
        // Deductible expenses 3000 a year, 30 of 360 days.
        assertEquals(250, number("SELECT GATOSDEDUCIBLES FROM TROL02 WHERE CPERSONA = 1001 AND FHASTA = FNCFHASTA"), 0.001);
        // Year 2100 + 2000 * 9 = 20100, less IESS 21000 * 9.45 % and 3000 of expenses = 15115.5;
        // (15115.5 - 11902) * 5 % = 160.675 spread over the 10 months left.
        assertEquals(16.07, number("SELECT IR FROM TROL02 WHERE CPERSONA = 1001 AND FHASTA = FNCFHASTA"), 0.001);
        assertEquals(0, number("SELECT IR FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
        // The range is filled in although the request sent none.
        assertEquals(1001, fields.get("CPERSONADESDE"));
        assertEquals(1002, fields.get("CPERSONAHASTA"));
    }
}
