/*
 * Rebuilds report-template rows for one table type. reciveParametros first calls expireRegister,
 * which chooses the template number and deletes that template's rows. Then, for each element of
 * the list, buildBeforeInsert resolves a description and a group and calls insertRegisters, which
 * adds one ID row and one detail row. Both inserts use the next ORDEN.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;

import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * Rebuilds the template rows for a table type. The company is fixed at 2 in every statement.
 * nroPlantilla set by expireRegister is reused by every insert.
 */
public class GenerateParameterTemplate {

    /**
     * Takes the highest ORDEN over all current template rows of the company, not just this
     * template, so each insert gets a number above every existing one.
     */
    private String queryMaxPlantillas = "SELECT MAX(ORDEN) FROM TPLANTILLAINDICES WHERE fhasta=:vfhasta and cpersona_compania=:vcompania";

    private Integer nroPlantilla = 0;

    private static final String NAME_COMAPANY = "vcompania";

    private static final String F_HASTA = "vfhasta";

    public GenerateParameterTemplate() {
        super();
    }

    /**
     * Deletes, rather than expires, the template found for nTabla. If none matches, nroPlantilla
     * is a new number, one above the highest in use, so the deletes touch no other template.
     */
    public void expireRegister(String nTabla) {
        String queryBusquedaPlantilla = "SELECT UNIQUE CPLANTILLAREPORTE FROM TPLANTILLAINDICESID WHERE CTIPOPLANTILLAREPORTE=:vnombretabla AND CPERSONA_COMPANIA=:vcompania";
        String sqlExpirePlantilla = "DELETE FROM tplantillaindices where CPLANTILLAREPORTE=:vcplantillareporte and CPERSONA_COMPANIA=:vcompania";
        String sqlExpirePlantillaID = "delete from TPLANTILLAINDICESID  where CPLANTILLAREPORTE=:vnroplantilla and CPERSONA_COMPANIA=:vcompania";
        String queryNuevaPlantilla = "SELECT NVL(MAX(CPLANTILLAREPORTE), 0) + 1 FROM (SELECT CPLANTILLAREPORTE FROM TPLANTILLAINDICES UNION ALL SELECT CPLANTILLAREPORTE FROM TPLANTILLAINDICESID)";
        // A fresh number one above the highest in either table, across all companies; for example
        // a highest of 7 gives 8. A template found below replaces it, and the last one found wins
        // if there are several.
        nroPlantilla = BeanManager.convertObject(Helper.createSQLQuery(queryNuevaPlantilla).uniqueResult().toString(), Integer.class);
        SQLQuery queryBusPlant = Helper.createSQLQuery(queryBusquedaPlantilla);
        queryBusPlant.setInteger(NAME_COMAPANY, 2);
        queryBusPlant.setString("vnombretabla", nTabla);
        ScrollableResults scrollBus = queryBusPlant.scroll();
        if (scrollBus != null) {
            while (scrollBus.next()) {
                nroPlantilla = BeanManager.convertObject(scrollBus.get(0).toString(), Integer.class);
            }
            scrollBus.close();
        }
        // Detail rows are deleted first, then the ID rows, both for the chosen number and company
        // 2.
        SQLQuery queryExpirePlantilla = Helper.createSQLQuery(sqlExpirePlantilla);
        queryExpirePlantilla.setInteger("vcplantillareporte", nroPlantilla);
        queryExpirePlantilla.setInteger(NAME_COMAPANY, 2);
        queryExpirePlantilla.executeUpdate();
        SQLQuery queryExpirePlantillaID = Helper.createSQLQuery(sqlExpirePlantillaID);
        queryExpirePlantillaID.setInteger("vnroplantilla", nroPlantilla);
        queryExpirePlantillaID.setInteger(NAME_COMAPANY, 2);
        queryExpirePlantillaID.executeUpdate();
    }

    public void buildBeforeInsert(List<String> cursor,String detalle, String grupo, String nTabla) {
        String queryBusquedaDetalle = "SELECT TNP.DETALLE, (SELECT TNG.NOMBREGRUPO FROM TNOMINAGRUPOS TNG WHERE TNG.CGRUPONOMINA = TNP.CGRUPONOMINA) FROM TNOMINAPARAMETROS TNP WHERE TNP.CPERSONA_COMPANIA=:vcompania AND TNP.FHASTA=:vfhasta AND TNP.ABREVIADO=:vabreviado";
        String queryNombreProcesos = "SELECT TNP.NOMBREPROCESO FROM TNOMINAPROCESO TNP WHERE TNP.CPERSONA_COMPANIA=:vcompania AND TNP.FHASTA = :vfhasta AND TNP.NOMBREDIAS=:vnombreA";
        // detalle and grupo carry over from one element to the next unless a lookup or the
        // DIASTRABAJADOS case sets them.
        for (String e : cursor) {
            SQLQuery queryDetalle = Helper.createSQLQuery(queryBusquedaDetalle);
            queryDetalle.setString("vabreviado", e);
            queryDetalle.setInteger(NAME_COMAPANY, 2);
            queryDetalle.setTimestamp(F_HASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            List<Object[]> scrollDetalle = queryDetalle.list();
            // If several parameter rows match, the last description and group name win.
            if (scrollDetalle.isEmpty() == false) {
                for (Object[] data : scrollDetalle) {
                    detalle = (String) data[0];
                    grupo = (String) data[1];
                }
            } else {
                SQLQuery queryProceso = Helper.createSQLQuery(queryNombreProcesos);
                queryProceso.setString("vnombreA", e);
                queryProceso.setInteger(NAME_COMAPANY, 2);
                queryProceso.setTimestamp(F_HASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                List<String> nombresProceso = queryProceso.list();
                if (nombresProceso.isEmpty() == false) {
                    for (String dataS : nombresProceso) {
                        detalle = dataS;
                        grupo = "I";
                    }
                }else {
                    // With no match at all, the suffix goes onto the previous element's
                    // description; for example "SUELDO" becomes "SUELDO_ADICIONAL", and a first
                    // element gives "_ADICIONAL".
                    detalle += "_ADICIONAL";
                }
            }
            // This override applies whatever the lookups found.
            if (e.compareTo("DIASTRABAJADOS") == 0) {
                detalle="DIAS TRABAJADOS";
                grupo="I";
            }
            String LimSup = "";
            SQLQuery queryM = Helper.createSQLQuery(queryMaxPlantillas);
            queryM.setInteger(NAME_COMAPANY, 2);
            queryM.setTimestamp(F_HASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            ScrollableResults scrollM = queryM.scroll();
            if (scrollM != null) {
                while (scrollM.next()) {
                    // No current rows (a company's first roll): the maximum counts as 0.
                    LimSup = scrollM.get(0) == null ? "0" : BeanManager.convertObject(scrollM.get(0).toString(), String.class);
                }
                scrollM.close();
            }
            // Each element is inserted before the next maximum query runs, so ORDEN rises by one
            // per element; for example a maximum of 40 gives 41, then 42.
            insertRegisters(LimSup, nTabla, grupo, detalle, e); 
        }
    }

    public void insertRegisters(String LimSup, String nTabla, String grupo, String detalle, String e) {
        String sqlInsertId = "INSERT INTO TPLANTILLAINDICESID (CPERSONA_COMPANIA, CPLANTILLAREPORTE, ORDEN, CTIPOPLANTILLAREPORTE) VALUES (:vcompania, :vcplantillar, :vcorden, :vnombretabla)";
        // The ID row and the detail row share ORDEN = LimSup + 1, so LimSup must parse as a
        // decimal integer.
        SQLQuery InsertId = Helper.createSQLQuery(sqlInsertId);
        InsertId.setInteger(NAME_COMAPANY, 2);
        InsertId.setInteger("vcplantillar", nroPlantilla);
        InsertId.setInteger("vcorden", Integer.parseInt(LimSup) + 1);
        InsertId.setString("vnombretabla", nTabla);
        InsertId.executeUpdate();
        // VERSIONCONTROL is 0, RESULTADO and OCULTAR are '0', FDESDE is the database time,
        // CONCEPTO holds detalle and FORMATO holds the element string itself.
        String sqlInsert = "INSERT INTO TPLANTILLAINDICES (CPERSONA_COMPANIA, CPLANTILLAREPORTE, ORDEN, FHASTA, VERSIONCONTROL, FDESDE, LINEA, GRUPO, CONCEPTO, RESULTADO, FORMATO, OCULTAR, CONCEPTOCODIGO, PARTICIPACION) VALUES (:vcompania, :vplant, :vorden, :vfhasta, 0, :vfdesde, null, :vgrupo, :vconceto, '0', :vformato, '0', null, null)";
        SQLQuery insertFormatoPlantilla = Helper.createSQLQuery(sqlInsert);
        insertFormatoPlantilla.setInteger(NAME_COMAPANY, 2);
        insertFormatoPlantilla.setInteger("vplant", nroPlantilla);
        insertFormatoPlantilla.setInteger("vorden", Integer.parseInt(LimSup) + 1);
        insertFormatoPlantilla.setTimestamp(F_HASTA, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        insertFormatoPlantilla.setTimestamp("vfdesde", ApplicationDates.getDBTimestamp());
        // Only the first letter of grupo is stored. An empty or null grupo, such as on a first
        // element that matched nothing, is stored as null.
        insertFormatoPlantilla.setString("vgrupo", grupo == null || grupo.isEmpty() ? null : grupo.substring(0, 1));
        insertFormatoPlantilla.setString("vconceto", detalle);
        insertFormatoPlantilla.setString("vformato", e);
        insertFormatoPlantilla.executeUpdate();
    }

    public void reciveParametros(List<String> cursor, String nTabla) {

        // Deletion always runs, so a null cursor leaves the template deleted with nothing
        // inserted.
        expireRegister(nTabla);
        // These start empty; strings are passed by value, so changes made inside buildBeforeInsert
        // do not come back here.
        String detalle = "";
        String grupo = "";
        if (cursor != null) {
        	buildBeforeInsert(cursor, detalle, grupo, nTabla);
        }
    }
}
