/*
 * Checks that InsertTableFromData writes an edited grid into the roll column named by ABREVIADO,
 * in the table of the roll code, for each person listed.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class InsertTableFromDataTest {

    @Test
    public void theEditedGridIsWrittenToTheRollColumn() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        Jobs.run("maintenance.InsertTableFromData", "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: '02',"
                + " ABREVIADO: 'HEXTRA'}, tables: [{name: 'GTNOMINANOVEDADES', records: ["
                + "{CPERSONA: 1001, VALORNOVEDAD: 75.5}, {CPERSONA: '1002', VALORNOVEDAD: '20'}]}]}");
        // Person and value may arrive as numbers or as strings; both are stored as numbers.
        assertEquals(75.5, Jobs.number("select HEXTRA from TROL02 where CPERSONA = 1001"), 0.001);
        assertEquals(20, Jobs.number("select HEXTRA from TROL02 where CPERSONA = 1002"), 0.001);
    }
}
