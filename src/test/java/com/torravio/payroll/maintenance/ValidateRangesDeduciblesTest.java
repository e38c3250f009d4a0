package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class ValidateRangesDeduciblesTest {

    /** Null when the expenses pass, else the message they are refused with. */
    private static String check(String accion, String total, String code, String valor) throws Exception {
        try {
            Jobs.run("maintenance.ValidateRangesDeducibles", "{company: 2, fields: {PERIODOC: '2024', TOTALC: '" + total
                    + "', ACCION: '" + accion + "'}, tables: [{name: 'TNOMINAGASTOSDEDUCIBLES', records: [{VALOR: '"
                    + valor + "', CCODIGOPARAMETRO: '" + code + "', CPERSONA: 1001}]}]}");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void expensesOverTheLimitsOfTheZeroBracketAreRefused() throws Exception {
        Jobs.load("base.sql", "rdep.sql");
        // Limits from the bracket ending at 11902: 0.325 x = 3868.15 an item, 1.30 x = 15472.60 in all.
        assertEquals(null, check("EMP", "15472.60", "0301", "3868.15"));
        assertTrue(check("EMP", "9000", "0301", "3868.16").startsWith("NOM003"));
        assertTrue(check("EMP", "15472.61", "0301", "3000").startsWith("NOM004"));
        // The person's view: stored 12000, with 0303 raised from 5000 to 9000 the total is 16000.
        assertEquals(null, check("PER", "0", "0303", "8472.60"));
        assertTrue(check("PER", "0", "0303", "9000").startsWith("NOM005"));
        // Without a stored 0303 the others make 7000, and 9000 more is 16000 again.
        Jobs.execute("delete from TNOMINAGASTOSDEDUCIBLES where CPERSONA = 1001 and CCODIGOPARAMETRO = '0303'");
        assertTrue(String.valueOf(check("PER", "0", "0303", "9000")).startsWith("NOM005"));
    }
}
