// Stand-in for the host framework: the Hibernate session and transaction bound to the current thread.
package com.torravio.common;

import com.torravio.common.hb.OracleStandInInspector;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.ComponentType;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Locale;

public final class Helper {

    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    private Helper() {
    }

    public static Session getSession() {
        return SESSION.get();
    }

    public static void setSession(Session session) {
        SESSION.set(session);
    }

    public static void closeSession() {
        Session session = SESSION.get();
        if (session != null && session.isOpen()) {
            session.close();
        }
        SESSION.remove();
    }

    public static void beginTransaction() {
        getSession().beginTransaction();
    }

    /**
     * Commits as the host does on Oracle: a failed statement that the command caught (the module's
     * existence probes) does not undo the rest, although Hibernate marks the transaction rollback-only.
     */
    public static void commitTransaction() {
        Transaction transaction = getSession().getTransaction();
        if (transaction.getRollbackOnly()) {
            getSession().flush();
            getSession().doWork(Connection::commit);
        } else {
            transaction.commit();
        }
    }

    /** Rolls back the open transaction; after a commit there is none, and nothing happens. */
    public static void rollbackTransaction() {
        Transaction transaction = getSession().getTransaction();
        if (transaction.isActive()) {
            transaction.rollback();
        }
    }

    public static void flushTransaction() {
        getSession().flush();
    }

    /**
     * A native query. As on Oracle, executeUpdate also runs a SELECT, which the module uses to
     * probe whether a table or column exists.
     */
    @SuppressWarnings("rawtypes")
    public static SQLQuery createSQLQuery(String sql) {
        SQLQuery query = getSession().createSQLQuery(sql);
        boolean select = sql.trim().toLowerCase(Locale.ROOT).startsWith("select");
        return (SQLQuery) Proxy.newProxyInstance(Helper.class.getClassLoader(),
                query.getClass().getInterfaces(), (proxy, method, args) -> {
                    if (select && method.getName().equals("executeUpdate")) {
                        return query.list().size();
                    }
                    try {
                        Object result = method.invoke(query, args);
                        return result == query ? proxy : result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** The session's JDBC connection; the statements it prepares get the same Oracle rewrites as Hibernate's. */
    public static Connection getConnection() {
        Connection connection = getSession().doReturningWork(c -> c);
        return (Connection) Proxy.newProxyInstance(Helper.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("prepare") && args[0] instanceof String) {
                        args[0] = OracleStandInInspector.rewrite((String) args[0]);
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public static Object getBean(Class<?> entityClass, Object key) {
        return getSession().get(entityClass, (Serializable) key);
    }

    public static void saveOrUpdate(Object entity) {
        getSession().saveOrUpdate(entity);
    }

    public static void save(Object entity) {
        getSession().save(entity);
    }

    /** Ends the current version of the row: its FHASTA becomes the database's current timestamp. */
    public static void expire(Object entity) {
        Session session = getSession();
        session.flush();
        AbstractEntityPersister persister = (AbstractEntityPersister) ((SessionImplementor) session)
                .getEntityPersister(null, entity);
        Object[] keyValues = ((ComponentType) persister.getIdentifierType())
                .getPropertyValues(persister.getIdentifier(entity, (SessionImplementor) session), (SessionImplementor) session);
        String[] columns = persister.getIdentifierColumnNames();
        StringBuilder sql = new StringBuilder("update " + persister.getTableName() + " set FHASTA = current_timestamp where 1=1");
        for (String column : columns) {
            sql.append(" and ").append(column).append(" = ?");
        }
        SQLQuery query = session.createSQLQuery(sql.toString());
        for (int i = 0; i < columns.length; i++) {
            query.setParameter(i, keyValues[i]);
        }
        query.executeUpdate();
        session.evict(entity);
    }

    public static Integer nextValue(String sequenceName) {
        Object value = createSQLQuery("select " + sequenceName + ".nextval from dual").uniqueResult();
        return value == null ? null : ((Number) value).intValue();
    }
}
