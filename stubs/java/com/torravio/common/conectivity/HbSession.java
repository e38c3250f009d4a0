// Stand-in for the host framework: the Hibernate session factory over the database. H2 in Oracle
// mode stands in for the host's Oracle; the system property payroll.db.url names the database.
package com.torravio.common.conectivity;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public final class HbSession {

    public static final String DEFAULT_URL = "jdbc:h2:./payroll;MODE=Oracle";

    private static HbSession instance;

    private final SessionFactory sessionFactory;

    private HbSession() throws Exception {
        String url = System.getProperty("payroll.db.url", DEFAULT_URL);
        prepareDatabase(url);
        sessionFactory = new Configuration().configure()
                .setProperty("hibernate.connection.url", url)
                .buildSessionFactory();
    }

    public static synchronized HbSession getInstance() throws Exception {
        if (instance == null) {
            instance = new HbSession();
        }
        return instance;
    }

    /** Closes the session factory, and with its last connection the database, if it was opened. */
    public static synchronized void close() {
        if (instance != null) {
            instance.sessionFactory.close();
            instance = null;
        }
    }

    public Session getSession() {
        return sessionFactory.openSession();
    }

    /** Creates the schema in an empty database, then the pieces that stand in for Oracle's. */
    private static void prepareDatabase(String url) throws Exception {
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery(
                    "select count(*) from information_schema.sequences where sequence_name = 'STPERNUMEROSOCIO'")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    statement.execute("runscript from 'classpath:/schema.sql'");
                }
            }
            statement.execute("runscript from 'classpath:/oracle-standin.sql'");
        }
    }
}
