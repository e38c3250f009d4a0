// Stand-in for the host's Oracle: rewrites the Oracle syntax that H2 lacks in the SQL that the
// module sends. Given SQL stays as written in the module.
package com.torravio.common.hb;

import org.hibernate.resource.jdbc.spi.StatementInspector;

import java.util.regex.Pattern;

public class OracleStandInInspector implements StatementInspector {

    private static final Pattern SELECT_UNIQUE = Pattern.compile("(?i)\\bselect\\s+unique\\b");
    private static final Pattern PLSQL_BLOCK = Pattern.compile("(?is)^\\s*begin\\s+(.*?);\\s*end;\\s*$");
    private static final Pattern SIFCO_LINK = Pattern.compile("(?i)@SIFCO\\b");

    @Override
    public String inspect(String sql) {
        return rewrite(sql);
    }

    /** SELECT UNIQUE becomes SELECT DISTINCT, a PL/SQL call block a CALL, and the SIFCO link is dropped. */
    public static String rewrite(String sql) {
        String result = SELECT_UNIQUE.matcher(sql).replaceAll("select distinct");
        result = PLSQL_BLOCK.matcher(result).replaceAll("call $1");
        return SIFCO_LINK.matcher(result).replaceAll("");
    }
}
