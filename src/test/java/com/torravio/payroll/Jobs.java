package com.torravio.payroll;

import com.torravio.processor.CommandRunner;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Runs jobs as the host does, through CommandRunner, on an in-memory database loaded per test. */
public final class Jobs {

    private static final String URL = "jdbc:h2:mem:payroll;MODE=Oracle;DB_CLOSE_DELAY=-1";

    static {
        System.setProperty("payroll.db.url", URL);
    }

    private Jobs() {
    }

    /** A new database: the schema, the Oracle stand-in, then the data scripts under data/. */
    public static void load(String... dataScripts) throws Exception {
        execute("drop all objects", "runscript from 'classpath:/schema.sql'",
                "runscript from 'classpath:/oracle-standin.sql'");
        for (String script : dataScripts) {
            execute("runscript from 'classpath:/data/" + script + "'");
        }
    }

    public static JSONObject run(String command, String request) throws Exception {
        return CommandRunner.run("com.torravio.payroll." + command, JSONObject.fromObject(request), false);
    }

    /** The first column of the first row, as a number. */
    public static double number(String sql) throws Exception {
        return ((Number) value(sql)).doubleValue();
    }

    /** The index-th table of a resulting Detail. */
    public static JSONObject table(JSONObject detail, int index) {
        return detail.getJSONArray("tables").getJSONObject(index);
    }

    public static JSONArray records(JSONObject detail, int index) {
        return table(detail, index).getJSONArray("records");
    }

    public static void execute(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL);
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
