// Stand-in for the host's Oracle: rewrites the Oracle syntax that H2 lacks in the SQL that the
// module sends. Given SQL stays as written in the module.
package com.torravio.common.hb;

import org.hibernate.resource.jdbc.spi.StatementInspector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInInspector implements StatementInspector {

    private static final Pattern SELECT_UNIQUE = Pattern.compile("(?i)\\bselect\\s+unique\\b");
    private static final Pattern PLSQL_BLOCK = Pattern.compile("(?is)^\\s*begin\\s+(.*?);\\s*end;\\s*$");
    private static final Pattern SIFCO_LINK = Pattern.compile("(?i)@SIFCO\\b");
    private static final Pattern ADD_PRIMARY_KEY = Pattern.compile(
            "(?is)^\\s*alter\\s+table\\s+(\\w+)\\s+add\\s+constraint\\s+\\w+\\s+primary\\s+key\\s*\\(([^)]*)\\)\\s*$");

    @Override
    public String inspect(String sql) {
        return rewrite(sql);
    }

    /**
     * SELECT UNIQUE becomes SELECT DISTINCT, a PL/SQL call block a CALL, and the SIFCO link is dropped.
     * An added primary key first makes its columns NOT NULL, as Oracle does (H2 refuses nullable ones).
     */
    public static String rewrite(String sql) {
        String result = SELECT_UNIQUE.matcher(sql).replaceAll("select distinct");
        result = PLSQL_BLOCK.matcher(result).replaceAll("call $1");
        Matcher primaryKey = ADD_PRIMARY_KEY.matcher(result);
        if (primaryKey.matches()) {
            StringBuilder notNull = new StringBuilder();
            for (String column : primaryKey.group(2).split(",")) {
                notNull.append("alter table ").append(primaryKey.group(1)).append(" alter column ")
                        .append(column.trim()).append(" set not null; ");
            }
            result = notNull + result;
        }
        return SIFCO_LINK.matcher(result).replaceAll("");
    }
}
