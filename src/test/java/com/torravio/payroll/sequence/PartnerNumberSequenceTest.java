package com.torravio.payroll.sequence;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class PartnerNumberSequenceTest {

    private static final String REQUEST = "{company: 2, tables: [{name: 'TPERSONA', records: ["
            + "{NUMEROSOCIO: ''}, {NUMEROSOCIO: '0'}, {NUMEROSOCIO: '77'}]}]}";

    private static JSONArray records(JSONObject detail) {
        return detail.getJSONArray("tables").getJSONObject(0).getJSONArray("records");
    }

    @Test
    public void unassignedNumbersShareTheNextPartnerNumber() throws Exception {
        Jobs.load();
        Jobs.execute("alter sequence STPERNUMEROSOCIO restart with 41");
        JSONArray records = records(Jobs.run("sequence.PartnerNumberSequence", REQUEST));
        assertEquals(41, records.getJSONObject(0).get("NUMEROSOCIO"));
        assertEquals(41, records.getJSONObject(1).get("NUMEROSOCIO"));
        assertEquals("77", records.getJSONObject(2).get("NUMEROSOCIO"));
    }

    @Test
    public void externalPartnersDrawFromTheirOwnSequence() throws Exception {
        Jobs.load();
        Jobs.execute("alter sequence STPEREXTNUMEROSOCIO restart with 900");
        JSONArray records = records(Jobs.run("sequence.ExtPartnerNumberSequence", REQUEST));
        assertEquals(900, records.getJSONObject(0).get("NUMEROSOCIO"));
        assertEquals(900, records.getJSONObject(1).get("NUMEROSOCIO"));
        assertEquals("77", records.getJSONObject(2).get("NUMEROSOCIO"));
        assertEquals("901", Jobs.value("select STPEREXTNUMEROSOCIO.nextval from dual").toString());
    }
}
