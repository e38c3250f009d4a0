// Stand-in for the host's Oracle: the functions of Oracle and of the outside SIFCO system's
// package PKG_INTEGRACION_SIFCO that H2 lacks, bound as H2 aliases in oracle-standin.sql.
// The SIFCO package only records each call in table SIFCO_LLAMADAS.
package com.torravio.common.hb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

public final class OracleStandIn {

    private OracleStandIn() {
    }

    /** Oracle's MONTHS_BETWEEN: whole months when the days match or both are month ends, else a 31-day fraction. */
    public static BigDecimal monthsBetween(java.util.Date first, java.util.Date second) {
        LocalDate a = new Date(first.getTime()).toLocalDate();
        LocalDate b = new Date(second.getTime()).toLocalDate();
        int months = (a.getYear() - b.getYear()) * 12 + a.getMonthValue() - b.getMonthValue();
        boolean bothMonthEnds = a.getDayOfMonth() == a.lengthOfMonth() && b.getDayOfMonth() == b.lengthOfMonth();
        if (a.getDayOfMonth() == b.getDayOfMonth() || bothMonthEnds) {
            return BigDecimal.valueOf(months);
        }
        return BigDecimal.valueOf(months + (a.getDayOfMonth() - b.getDayOfMonth()) / 31.0);
    }

    public static void acreditarNomina(Connection connection, Date fecha, String tipo, Integer usuario, String nombre)
            throws SQLException {
        record(connection, "ACREDITARNOMINA", fecha, tipo, usuario, nombre);
    }

    public static void contabilizaSueldos(Connection connection, Date fecha, Integer usuario) throws SQLException {
        record(connection, "CONTABILIZASUELDOS", fecha, null, usuario, null);
    }

    public static void contabilizaProvisiones(Connection connection, Date fecha, Integer usuario) throws SQLException {
        record(connection, "CONTABILIZAPROVISIONES", fecha, null, usuario, null);
    }

    /** Records the call and answers with its number among the calls recorded. */
    public static Integer fnNominaAcreditar(Connection connection, Date fecha, String tipo, Integer usuario, String nombre)
            throws SQLException {
        return record(connection, "FN_NOMINA_ACREDITAR", fecha, tipo, usuario, nombre);
    }

    private static int record(Connection connection, String routine, Date fecha, String tipo, Integer usuario,
            String nombre) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "insert into SIFCO_LLAMADAS (RUTINA, FECHA, TIPO, USUARIO, NOMBRE) values (?, ?, ?, ?, ?)")) {
            insert.setString(1, routine);
            insert.setDate(2, fecha);
            insert.setString(3, tipo);
            insert.setObject(4, usuario);
            insert.setString(5, nombre);
            insert.executeUpdate();
        }
        try (PreparedStatement count = connection.prepareStatement("select count(*) from SIFCO_LLAMADAS");
             java.sql.ResultSet rs = count.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
