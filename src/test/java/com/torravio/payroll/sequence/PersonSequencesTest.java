/*
 * WorkPerson and PersonComment number new works and comments per person. A null STRABAJO or
 * SNOMINAOBSERVACION gets one more than the highest number the person already has, expired rows
 * included. Numbers handed out earlier in the same request count too, and a number that is sent is
 * kept.
 */
package com.torravio.payroll.sequence;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;

import org.junit.Before;
import org.junit.Test;

/** Per-person numbers: 1001 has works 1 and 2 (expired) and comments 1 and 3; 1002 work 1, no comments. */
public class PersonSequencesTest {

    /**
     * Runs a command and returns the records of the first table of its reply.
     */
    private static JSONArray records(String command, String request) throws Exception {
        return Jobs.run(command, request).getJSONArray("tables").getJSONObject(0).getJSONArray("records");
    }

    @Before
    public void load() throws Exception {
        Jobs.load("base.sql", "keys.sql");
    }

    @Test
    public void newWorkTakesThePersonsNextNumber() throws Exception {
        JSONArray records = records("sequence.WorkPerson", "{company: 2, tables: [{name: 'TNATURALTRABAJO', records: ["
                + "{CPERSONA: 1001, STRABAJO: null}, {CPERSONA: 1002, STRABAJO: null}, {CPERSONA: 1004, STRABAJO: null},"
                + " {CPERSONA: 1003, STRABAJO: 1}, {CPERSONA: 1001, STRABAJO: null}]}]}");
        // 1001 has 1 and an expired 2, so the next is 3. 1002 gets 2, 1004 has none and gets 1,
        // and 1003's preset 1 stays. 1001's second new work gets 4 because 3 was already given out
        // in this request.
        assertEquals(3, records.getJSONObject(0).get("STRABAJO"));
        assertEquals(2, records.getJSONObject(1).get("STRABAJO"));
        assertEquals(1, records.getJSONObject(2).get("STRABAJO"));
        assertEquals(1, records.getJSONObject(3).get("STRABAJO"));
        assertEquals(4, records.getJSONObject(4).get("STRABAJO"));
    }

    @Test
    public void newCommentTakesThePersonsNextNumber() throws Exception {
        JSONArray records = records("sequence.PersonComment", "{company: 2, tables: [{name: 'TNOMINAOBSERVACIONES', records: ["
                + "{CPERSONA: 1001, SNOMINAOBSERVACION: null}, {CPERSONA: 1002, SNOMINAOBSERVACION: null},"
                + " {CPERSONA: 1001, SNOMINAOBSERVACION: 3}, {CPERSONA: 1001, SNOMINAOBSERVACION: null}]}]}");
        // 1001 has 1 and 3, so the next is 4 and the gap at 2 is not reused. 1002 starts at 1, the
        // preset 3 stays, and 1001's next new comment gets 5.
        assertEquals(4, records.getJSONObject(0).get("SNOMINAOBSERVACION"));
        assertEquals(1, records.getJSONObject(1).get("SNOMINAOBSERVACION"));
        assertEquals(3, records.getJSONObject(2).get("SNOMINAOBSERVACION"));
        assertEquals(5, records.getJSONObject(3).get("SNOMINAOBSERVACION"));
    }
}
