/*
 * Updates a worker's family-burden count and seniority in the request. setFields reads the person
 * code from the TPERSONA criterion. When the code is present and getParameter() returns null, it
 * counts the spouse and under-18 child links found by a native query and writes that count into
 * each NUMEROCARGAS field of TNATURALINFORMACIONADICIONAL. setAntiguedad then sums whole years
 * over all entry and exit periods through addAntiguedad and getYears, and writes the total into
 * ANTIGUEDAD of each TNOMINADATOSEMPLEADO record. The running total and the last exit date live in
 * instance fields shared by these methods.
 */
package com.torravio.payroll.query;

import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.general.ParameterHelper;
import com.torravio.processor.query.QueryCommand;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;

public class ObtainDependentsOldPerson extends QueryCommand {
    /**
     * Running seniority in years. It starts at 0; addAntiguedad adds each period to it, and
     * setAntiguedad copies the total to the records.
     */
    private Integer antiguedad = 0;

    /**
     * Exit of the period most recently processed; set to the current time for a period with no
     * exit.
     */
    private Timestamp fSalida;

    private Date fSalidaDate;

    private static final String ANTIGUEDAD = "ANTIGUEDAD";

    /**
     * Selects links of type :VINCUCONYUGE, or of type :VINCUHIJO whose age is under 18. Age is
     * whole years from birth to SYSDATE. Only persons with CCATEGORIATRATO 'EMP' are matched.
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
    // VARIABLES PARA LA CONSULTA DE LA ANTIGUEDAD DEL EMPLEADO
    private String qryOldPerson = "SELECT FENTRADA, FSALIDA FROM TNOMINAINGRESOSALIDA WHERE CPERSONA=:CPERSONA AND FHASTA=FNCFHASTA ORDER BY FENTRADA ASC";



    public Detail execute(Detail pDetail) throws Exception {
        setFields(pDetail);

        return pDetail;
    }

    private void setFields(Detail pDetail) throws Exception {

        //obtengo la tabla de la persona
        Table tPersona = pDetail.findTableByName("TPERSONA");

        //Obtengo el codigo del empleado a consultar
       Object cP = tPersona.findCriterionByName("CPERSONA").getValue();

        // Without a person code, neither the count nor the seniority is computed.
        if(cP!=null) {
            int cpersona =BeanManager.convertObject(cP,Integer.class);

            int cargaFamiliar = -1;

            // The dependants count runs only when getParameter() returns null; otherwise only
            // seniority is updated.
            if(getParameter()==null) {
                //estas variables guardan los codigos de tipovinculaciones para hijos y conyuges
                String nominavincuhijo =  ParameterHelper.getInstance().obtainParameterText("NOMINAVINCUHIJO", pDetail.getCompany());
                String nominavincuconyuge =  ParameterHelper.getInstance().obtainParameterText("NOMINAVINCUCONYUGE", pDetail.getCompany());

                SQLQuery query = Helper.createSQLQuery(qryDependentsPerson);

                //parametros
                query.setParameter("CPERSONA",cpersona);
                query.setParameter("VINCUCONYUGE",nominavincuconyuge);
                // Bound as one value, so the IN list matches a single child link code.
                query.setParameter("VINCUHIJO",nominavincuhijo);

                //lista de recordsets
                List<Object[]> list = query.list();

                // Counts the returned rows; an empty result writes 0 into the records.
                cargaFamiliar = 0;
                for (Object[] objects : list) {
                    cargaFamiliar++;
                }

                if(cargaFamiliar > -1){
                    Table tInfoAdicional =  pDetail.findTableByName("TNATURALINFORMACIONADICIONAL");
                    for(Record rec :tInfoAdicional.getRecords()){
                        // Records without a NUMEROCARGAS field are left as they are.
                        if(rec.findFieldByName("NUMEROCARGAS") != null){
                            rec.findFieldByName("NUMEROCARGAS").setValue(cargaFamiliar);
                        }

                    }
                }
            }
            // Seniority is computed after the count and does not depend on getParameter().
            setAntiguedad(pDetail, cpersona);
        }
    }

    private void setAntiguedad(Detail pDetail,Integer cpersona) {
        SQLQuery queryOld = Helper.createSQLQuery(qryOldPerson);
        queryOld.setParameter("CPERSONA",cpersona);
        List<Object[]> listOld = queryOld.list();
        // Periods come ordered by entry date, and each one adds its own years to the running
        // total.
        for (Object[] objects : listOld) {
            addAntiguedad(objects);
        }

        Table tDatosEmpleado = pDetail.findTableByName("TNOMINADATOSEMPLEADO");
        for(Record rec :tDatosEmpleado.getRecords()){
            // The field is written when it is empty or when it differs from the computed total; an
            // equal value is left in place.
            if((rec.findFieldByName(ANTIGUEDAD).getValue() != null && rec.findFieldByName(ANTIGUEDAD).getIntegerValue().compareTo(antiguedad)!=0) ||
               (rec.findFieldByName(ANTIGUEDAD).getValue() == null)){
                rec.findFieldByName(ANTIGUEDAD).setValue(antiguedad);
            }

        }

    }

    /**
     * Years for one period are the difference of calendar years, less one when the entry month is
     * later than the exit month. For example, entry in September of year Y and exit in March of
     * Y+5 gives 5 - 1 = 4. A null exit counts the period up to the current time.
     */
    private void addAntiguedad(Object[] objects) {
        Timestamp fEntrada = BeanManager.convertObject(objects[0], Timestamp.class);
        Date fEntradaDate =  new Date(fEntrada.getTime());
        if (objects[1] != null) {
            this.fSalida = BeanManager.convertObject(objects[1], Timestamp.class);
            this.fSalidaDate = new Date(this.fSalida.getTime());
            this.antiguedad += this.getYears(fEntradaDate, this.fSalidaDate);
        } else {
            this.fSalida = new Timestamp(new Date().getTime());
            this.fSalidaDate = new Date();
            this.antiguedad += this.getYears(fEntradaDate, this.fSalidaDate);
        }
            if (fEntradaDate.getMonth() > this.fSalidaDate.getMonth()) 
                this.antiguedad -= 1; 
    }

    /**
     * Date.getYear counts from 1900, but that offset cancels out in the difference.
     */
    private Integer getYears(Date fEntrada, Date fSalida) {
        return fSalida.getYear() - fEntrada.getYear();
    }
}
