// Stand-in for the host framework: an HQL query on the current session, with paging. Only the
// parameters that the query names are bound.
package com.torravio.common.hb;

import com.torravio.common.Helper;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UtilHB {

    private String sentence;
    private final Map<String, Object[]> parameters = new LinkedHashMap<>();
    private Integer page;
    private Integer recordperpage;
    private boolean readonly;

    public UtilHB() {
    }

    public UtilHB(String hql) {
        this.sentence = hql;
    }

    public void setSentence(String hql) {
        this.sentence = hql;
    }

    public void setString(String name, String value) {
        parameters.put(name, new Object[] {value, StandardBasicTypes.STRING});
    }

    public void setInteger(String name, Integer value) {
        parameters.put(name, new Object[] {value, StandardBasicTypes.INTEGER});
    }

    public void setTimestamp(String name, Timestamp value) {
        parameters.put(name, new Object[] {value, StandardBasicTypes.TIMESTAMP});
    }

    public void setDate(String name, java.sql.Date value) {
        parameters.put(name, new Object[] {value, StandardBasicTypes.DATE});
    }

    /** The page to read, from 1. */
    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * The page size. A page read as a list has one row more, so that the caller can tell whether
     * another page follows; a page read by scroll has the page's rows alone.
     */
    public void setRecordperpage(Integer recordperpage) {
        this.recordperpage = recordperpage;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public Object getObject() {
        List<?> result = getList();
        return result.isEmpty() ? null : result.get(0);
    }

    @SuppressWarnings("rawtypes")
    public List getList() {
        return createQuery(1).list();
    }

    @SuppressWarnings("rawtypes")
    public List getList(boolean flag) {
        return getList();
    }

    public ScrollableResults getScroll() {
        return createQuery(0).scroll(ScrollMode.SCROLL_INSENSITIVE);
    }

    @SuppressWarnings("rawtypes")
    private Query createQuery(int extraRows) {
        Query query = Helper.getSession().createQuery(sentence);
        Set<String> names = query.getParameterMetadata().getNamedParameterNames();
        for (Map.Entry<String, Object[]> parameter : parameters.entrySet()) {
            if (names.contains(parameter.getKey())) {
                query.setParameter(parameter.getKey(), parameter.getValue()[0], (Type) parameter.getValue()[1]);
            }
        }
        if (recordperpage != null) {
            query.setFirstResult(((page == null ? 1 : page) - 1) * recordperpage);
            query.setMaxResults(recordperpage + extraRows);
        }
        query.setReadOnly(readonly);
        return query;
    }
}
