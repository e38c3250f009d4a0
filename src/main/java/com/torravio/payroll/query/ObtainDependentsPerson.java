/*
 * Fills the table aliased CARGAFAMILIAR with a worker's dependants: the spouse link, and child
 * links whose age is under 18. setFilters loads the two link-type codes from company parameters,
 * clears the table and stores the person code in fields. executeQuery then binds those fields to
 * the native query, and fillDetail turns each result row into one record. The fields must be set
 * by setFilters before executeQuery runs, since they are its only input.
 */
package com.torravio.payroll.query;

import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.general.ParameterHelper;
import com.torravio.processor.query.QueryCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.SQLQuery;

public class ObtainDependentsPerson extends QueryCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Each row returns the linked person, link type, legal name, age in whole years, link
     * description and birth date, in that order; fillDetail reads them by position.
     */
    private String qryDependentsPerson ="SELECT CPERSONA_VINCULADA,CTIPOVINCULACION,NOMBRE,EDAD,PARENTESCO,FNACIMIENTO FROM(  " +
                                        "SELECT TPV.CPERSONA_VINCULADA,TPV.CTIPOVINCULACION, " +
                                        "(SELECT TPS.NOMBRELEGAL FROM TPERSONA TPS WHERE TPS.CPERSONA=TPV.CPERSONA_VINCULADA AND TPS.FHASTA=fncfhasta)NOMBRE, " +
                                        "(SELECT  TRUNC(MONTHS_BETWEEN(SYSDATE, TIB.FNACIMIENTO)/12) FROM TNATURALINFORMACIONBASICA TIB WHERE TIB.CPERSONA=TPV.CPERSONA_VINCULADA AND " +
                                        "TIB.FHASTA=fncfhasta)EDAD, " +
                                        "(SELECT TV.DESCRIPCION FROM TTIPOSVINCULACION TV WHERE TV.CTIPOVINCULACION=TPV.CTIPOVINCULACION AND TV.FHASTA=fncfhasta)PARENTESCO,(SELECT TIB.FNACIMIENTO FROM TNATURALINFORMACIONBASICA TIB WHERE TIB.CPERSONA=TPV.CPERSONA_VINCULADA " +
                                        "AND TIB.FHASTA=fncfhasta)FNACIMIENTO "+
                                        "FROM TPERSONA TP, TPERSONAVINCULACIONES TPV " +
                                        "WHERE TP.CPERSONA=TPV.CPERSONA " +
                                        "AND TP.CPERSONA=:CPERSONA " +
                                        "AND  TP.CCATEGORIATRATO='EMP' " +
                                        "AND TP.FHASTA=fncfhasta " +
                                        "AND TPV.FHASTA=fncfhasta " +
                                        ") WHERE CTIPOVINCULACION =:VINCUCONYUGE OR (CTIPOVINCULACION IN(:VINCUHIJO) AND EDAD<18)";

    /**
     * Person code to query, taken from the CPERSONA field; it is 0 when the request carries none.
     */
    private Integer cpersona;

    /**
     * Child link-type code, read on each request from the NOMINAVINCUHIJO company parameter.
     */
    private String nominavincuhijo;

    /**
     * Spouse link-type code, read on each request from the NOMINAVINCUCONYUGE company parameter.
     */
    private String nominavincuconyuge;

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        setFilters(pDetail);

        return pDetail;
    }

    private void setFilters(Detail pDetail) throws Exception {
        //estas variables guardan los codigos de tipovinculaciones para hijos y conyuges
        nominavincuhijo =  ParameterHelper.getInstance().obtainParameterText("NOMINAVINCUHIJO", pDetail.getCompany());
        nominavincuconyuge =  ParameterHelper.getInstance().obtainParameterText("NOMINAVINCUCONYUGE", pDetail.getCompany());

        Table table = pDetail.findTableByAlias("CARGAFAMILIAR");

        // Cleared before the query, so an empty result leaves an empty table rather than stale
        // rows.
        table.clearRecords();

        //cogigo de la persona
        cpersona =  pDetail.findFieldByName("CPERSONA").getIntegerValue()== null ? 0 : pDetail.findFieldByName("CPERSONA").getIntegerValue();

        //executa la consulta
        executeQuery(table);

    }

    private void executeQuery(Table table) throws Exception {
        SQLQuery query = Helper.createSQLQuery(qryDependentsPerson);

        //parametros
        query.setParameter("CPERSONA",cpersona);
        query.setParameter("VINCUCONYUGE",nominavincuconyuge);
        // Bound as a single value, so the IN list matches one child link code.
        query.setParameter("VINCUHIJO",nominavincuhijo);

        //List de recordsets
        List<Object[]> list = query.list();


        // One record is added per result row; no paging or row limit is applied.
        for (Object[] objects : list) {
            fillDetail(objects,table);
        }

    }

    private void fillDetail(Object[] objects, Table table) throws Exception {
        //columnas de la consulta
        Integer cpersona_vinculada = BeanManager.convertObject(objects[0],Integer.class);
        String ctipovinculacion = BeanManager.convertObject(objects[1],String.class);
        String nombre = BeanManager.convertObject(objects[2],String.class);
        // The age comes from TRUNC over MONTHS_BETWEEN, a numeric value, so it is converted to
        // BigDecimal rather than Integer.
        BigDecimal edad = BeanManager.convertObject(objects[3],BigDecimal.class);
        String parentesco = BeanManager.convertObject(objects[4],String.class);
        Timestamp fnacimiento  = BeanManager.convertObject(objects[5],Timestamp.class);


        // Each field is added under the query's own column name, so the table's columns match the
        // selected values one to one.
        Record record = new Record();
        record.addField(new Field("CPERSONA_VINCULADA",cpersona_vinculada));
        record.addField(new Field("CTIPOVINCULACION",ctipovinculacion));
        record.addField(new Field("NOMBRE",nombre));
        record.addField(new Field("EDAD",edad));
        record.addField(new Field("PARENTESCO",parentesco));
        record.addField(new Field("FNACIMIENTO",fnacimiento));

        table.addRecord(record);

    }

}
