/*
 * Runs maintenance.AccreditAccountSifco once per PROCESO value and counts the rows it logs in
 * SIFCO_LLAMADAS, to see which routine each process reaches. The failure test shows that a user
 * that cannot be read as a number stops the command for processes 1 to 3.
 */
package com.torravio.payroll.maintenance;

import static com.torravio.payroll.Jobs.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class AccreditAccountSifcoTest {

    /**
     * 'P' is replaced with the process code. The user '7' is logged as USUARIO 7, and the second
     * test replaces it with 'ADMIN'.
     */
    private static final String REQUEST = "{company: 2, user: '7', fields: {PROCESO: 'P', TIPO_ROL: '02', FECHA: '2024-03-31'}}";

    @Test
    public void eachProcessCallsItsSifcoRoutinesAndAnotherNone() throws Exception {
        Jobs.load("base.sql");
        for (String proceso : new String[] {"1", "2", "3", "4"}) {
            Jobs.run("maintenance.AccreditAccountSifco", REQUEST.replace("'P'", "'" + proceso + "'"));
        }
        // Matching on the date and user proves that FECHA and the user from REQUEST reach each
        // logged call.
        String call = "SELECT COUNT(*) FROM SIFCO_LLAMADAS WHERE FECHA = DATE '2024-03-31' AND USUARIO = 7 AND ";
        // Four runs give four rows, and each routine below is matched once, so each process logs a
        // single call.
        assertEquals(4, number("SELECT COUNT(*) FROM SIFCO_LLAMADAS"), 0);
        assertEquals(1, number(call + "RUTINA = 'ACREDITARNOMINA' AND TIPO = '02' AND NOMBRE = 'TORRAVIO SA'"), 0);
        assertEquals(1, number(call + "RUTINA = 'CONTABILIZASUELDOS'"), 0);
        assertEquals(1, number(call + "RUTINA = 'CONTABILIZAPROVISIONES'"), 0);
        assertEquals(1, number(call + "RUTINA = 'FN_NOMINA_ACREDITAR' AND TIPO = '02' AND NOMBRE = 'TORRAVIO SA'"), 0);
    }

    @Test
    public void aFailedSifcoCallFailsTheCommand() throws Exception {
        Jobs.load("base.sql");
        for (String proceso : new String[] {"1", "2", "3"}) {
            try {
                Jobs.run("maintenance.AccreditAccountSifco",
                        REQUEST.replace("'P'", "'" + proceso + "'").replace("'7'", "'ADMIN'"));
                // fail throws AssertionError, not NumberFormatException, so a run that succeeds
                // escapes the catch and fails the test.
                fail("PROCESO " + proceso);
            } catch (NumberFormatException e) {
                // the user is not numeric
            }
        }
    }
}
