/*
 * PartnerNumberSequence and ExtPartnerNumberSequence give every TPERSONA record whose NUMEROSOCIO
 * is empty or '0' one shared number, as an Integer, drawn from a database sequence. Other numbers
 * are left as sent, still as text. Each test restarts its sequence so that the expected value is
 * known.
 */
package com.torravio.payroll.sequence;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;

import org.junit.Test;

public class PartnerNumberSequenceTest {

    private static final String REQUEST = "{company: 2, tables: [{name: 'TPERSONA', records: ["
            + "{NUMEROSOCIO: ''}, {NUMEROSOCIO: '0'}, {NUMEROSOCIO: '77'}]}]}";

    @Test
    public void unassignedNumbersShareTheNextPartnerNumber() throws Exception {
        Jobs.load();
        // After the restart, the first nextval is 41.
        Jobs.execute("alter sequence STPERNUMEROSOCIO restart with 41");
        JSONArray records = Jobs.records(Jobs.run("sequence.PartnerNumberSequence", REQUEST), 0);
        assertEquals(41, records.getJSONObject(0).get("NUMEROSOCIO"));
        assertEquals(41, records.getJSONObject(1).get("NUMEROSOCIO"));
        assertEquals("77", records.getJSONObject(2).get("NUMEROSOCIO"));
    }

    @Test
    public void externalPartnersDrawFromTheirOwnSequence() throws Exception {
        Jobs.load();
        Jobs.execute("alter sequence STPEREXTNUMEROSOCIO restart with 900");
        JSONArray records = Jobs.records(Jobs.run("sequence.ExtPartnerNumberSequence", REQUEST), 0);
        assertEquals(900, records.getJSONObject(0).get("NUMEROSOCIO"));
        assertEquals(900, records.getJSONObject(1).get("NUMEROSOCIO"));
        assertEquals("77", records.getJSONObject(2).get("NUMEROSOCIO"));
        // Both unassigned records got 900 and the next draw is 901, so the whole request took
        // exactly one value from the sequence.
        assertEquals("901", Jobs.value("select STPEREXTNUMEROSOCIO.nextval from dual").toString());
    }
}
