// Stand-in for the host framework's request processor: reads a JSON request into a Detail, runs
// the command in a transaction on the thread's session and prints the resulting Detail as JSON.
// Usage: CommandRunner <command class> <request.json> [reverse]
package com.torravio.processor;

import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;
import com.torravio.processor.query.QueryCommand;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

public final class CommandRunner {

    private CommandRunner() {
    }

    public static void main(String[] args) throws InterruptedException {
        int status = 0;
        try {
            String request = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
            JSONObject result = run(args[0], JSONObject.fromObject(request), args.length > 2 && "reverse".equals(args[2]));
            System.out.println(result.toString(2));
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        // The threads that the command started (GenerarNomina's) end first; then the database is closed,
        // while its classes can still be loaded.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && !thread.isDaemon()
                    && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()) {
                thread.join();
            }
        }
        HbSession.close();
        if (status != 0) {
            System.exit(status);
        }
    }

    /** Runs the command in its own transaction: committed when it ends normally, else rolled back. */
    public static JSONObject run(String commandClass, JSONObject request, boolean reverse) throws Exception {
        Detail detail = toDetail(request);
        Helper.setSession(HbSession.getInstance().getSession());
        try {
            RequestData.setSession(detail);
            Helper.beginTransaction();
            Object command = Class.forName(commandClass).getDeclaredConstructor().newInstance();
            Detail result;
            if (command instanceof QueryCommand) {
                result = ((QueryCommand) command).execute(detail);
            } else if (reverse) {
                result = ((MaintenanceCommand) command).executeReverse(detail);
            } else {
                result = ((MaintenanceCommand) command).executeNormal(detail);
            }
            Helper.commitTransaction();
            return toJson(result);
        } finally {
            Helper.rollbackTransaction();
            Helper.closeSession();
        }
    }

    private static Detail toDetail(JSONObject json) {
        Detail detail = new Detail();
        detail.setCompany((Integer) value(json.opt("company")));
        detail.setUser(json.optString("user", null));
        if (value(json.opt("accountingDate")) != null) {
            detail.setAccountingDate(java.sql.Date.valueOf(json.getString("accountingDate")));
        }
        addFields(detail.getFields(), json.optJSONObject("fields"));
        JSONArray tables = json.optJSONArray("tables");
        for (int i = 0; tables != null && i < tables.size(); i++) {
            JSONObject t = tables.getJSONObject(i);
            Table table = new Table(t.getString("name"), t.optString("alias", t.getString("name")));
            table.setPageNumber((Integer) value(t.opt("pageNumber")));
            table.setRequestedRecords((Integer) value(t.opt("requestedRecords")));
            addFields(table.getCriteria(), t.optJSONObject("criteria"));
            JSONArray records = t.optJSONArray("records");
            for (int r = 0; records != null && r < records.size(); r++) {
                Record record = new Record(r);
                addFields(record.getFields(), records.getJSONObject(r));
                table.addRecord(record);
            }
            detail.addTable(table);
        }
        return detail;
    }

    private static void addFields(List<Field> fields, JSONObject json) {
        if (json == null || json.isNullObject()) {
            return;
        }
        for (Iterator<?> names = json.keys(); names.hasNext();) {
            String name = (String) names.next();
            fields.add(new Field(name, value(json.get(name))));
        }
    }

    private static Object value(Object json) {
        return json == null || json instanceof JSONNull ? null : json;
    }

    private static JSONObject toJson(Detail detail) {
        JSONObject json = new JSONObject();
        json.put("company", detail.getCompany());
        json.put("user", detail.getUser());
        json.put("accountingDate", text(detail.getAccountingDate()));
        json.put("fields", fieldsJson(detail.getFields()));
        JSONArray tables = new JSONArray();
        for (Table table : detail.getTables()) {
            JSONObject t = new JSONObject();
            t.put("name", table.getName());
            t.put("alias", table.getAlias());
            t.put("pageNumber", table.getPageNumber());
            t.put("requestedRecords", table.getRequestedRecords());
            t.put("hasMorePages", table.getHasMorePages());
            t.put("criteria", fieldsJson(table.getCriteria()));
            JSONArray records = new JSONArray();
            for (Record record : table.getRecords()) {
                records.add(fieldsJson(record.getFields()));
            }
            t.put("records", records);
            tables.add(t);
        }
        json.put("tables", tables);
        return json;
    }

    private static JSONObject fieldsJson(List<Field> fields) {
        JSONObject json = new JSONObject();
        for (Field field : fields) {
            json.put(field.getName(), text(field.getValue()));
        }
        return json;
    }

    /** Numbers, booleans and text as they are, null as JSON null, other values as their text. */
    private static Object text(Object value) {
        if (value == null) {
            return JSONNull.getInstance();
        }
        return value instanceof Number || value instanceof Boolean || value instanceof String ? value : value.toString();
    }
}
