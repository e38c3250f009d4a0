/*
 * Posts one value through UpdateRolTableLote into the TROL02 column named by NOMBREARCHIVO, on the
 * row of the given person and roll date, and expects a refusal when no such row exists.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torravio.common.exception.TorravioException;
import com.torravio.payroll.Jobs;

import org.junit.Test;

public class UpdateRolTableLoteTest {

    private static final String REQUEST = "{company: 2, fields: {NOMBREARCHIVO: 'IESS', FECHAROL: '%s', CPERSONA: '1001',"
            + " VALORNOVEDAD: 95.5}}";

    @Test
    public void oneValueGoesIntoTheRollRowOfThePersonAndDate() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        Jobs.run("maintenance.UpdateRolTableLote", String.format(REQUEST, "2024-03-31"));
        assertEquals(95.5, Jobs.number("select IESS from TROL02 where CPERSONA = 1001"), 0.001);
        try {
            // No TROL02 row is loaded for February 2024, so the command must throw
            // TorravioException with code NMA001 instead of quietly writing nothing.
            Jobs.run("maintenance.UpdateRolTableLote", String.format(REQUEST, "2024-02-29"));
            fail("a date without a roll row must be refused");
        } catch (TorravioException e) {
            assertEquals("NMA001", e.getCode());
        }
    }
}
