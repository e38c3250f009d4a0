/*
 * Parses a batch line with lote.FixControlField, applies it with lote.UpdateRolTableLote, and
 * reads TROL02 back to check which person's roll row receives the values.
 */
package com.torravio.payroll.lote;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONObject;

import org.junit.Test;

public class UpdateRolTableLoteTest {

    @Test
    public void aBatchLineUpdatesThePersonsRollRow() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        JSONObject detail = Jobs.run("lote.FixControlField",
                "{company: 2, fields: {DATA: 'COD:S-02@HEXTRA:12.5@PRESTAMO:40@BONO:'}}");
        assertEquals("1002", detail.getJSONObject("fields").get("CODIGO"));
        assertEquals(2, detail.getJSONArray("tables").getJSONObject(0).getJSONArray("records").size());
        Jobs.run("lote.UpdateRolTableLote", detail.toString());
        assertEquals(12.5, Jobs.number("select HEXTRA from TROL02 where CPERSONA = 1002"), 0.001);
        assertEquals(40, Jobs.number("select PRESTAMO from TROL02 where CPERSONA = 1002"), 0.001);
        // 1001 keeps its 50, so only the person resolved from 'S-02' is written.
        assertEquals(50, Jobs.number("select HEXTRA from TROL02 where CPERSONA = 1001"), 0.001);
    }

    @Test
    public void aColumnSentTwiceKeepsItsLastValue() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // Records apply in the order sent, so HEXTRA 12.5 is overwritten by the later 15.
        Jobs.run("lote.UpdateRolTableLote", "{company: 2, fields: {CODIGO: '1002'},"
                + " tables: [{name: 'UPDATEROL', records: [{HEXTRA: 12.5}, {PRESTAMO: 40}, {HEXTRA: 15}]}]}");
        assertEquals(15, Jobs.number("select HEXTRA from TROL02 where CPERSONA = 1002"), 0.001);
    }
}
