/*
 * Checks the deductible-expense rows of a request against limits taken from the period's income
 * tax chart, and rejects the request by throwing when a limit is exceeded. consultNum reads the
 * upper limit of the chart band whose lower limit is 0, and executeNormal scales it into a
 * per-code limit (0.325 times) and an overall limit (1.30 times). Each row with code 0300 to 0304
 * is checked on its own value; when ACCION is not "EMP" the person's stored expenses, loaded
 * through consultTotal, are also added up for an overall check. In "EMP" mode the overall check
 * uses the TOTALC field once after the loop instead. Nothing in the detail is changed.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.util.List;

// VALIDA LOS RANGOS DE LOS GASTOS DEDUCIBLES NO PERMITIENDO
// SOBREPASAR LO ESTABLECIDO

public class ValidateRangesDeducibles extends MaintenanceCommand
{
	/**
	 * Name of the table inside the incoming detail that holds one record per deductible code.
	 */
	private static final String NomTabla = "TNOMINAGASTOSDEDUCIBLES";
	
	/**
	 * Returns [code, valor] pairs of the person's stored deductible expenses for one period,
	 * limited to rows whose fhasta is the default expiry timestamp.
	 */
	private String queryGastosDeducibles =  "SELECT tpde.pk.ccodigoparametro, tpde.valor "+
								  "FROM com.torravio.hb.persistence.payroll.Tpayrolldeductibleexpenses tpde "+
								  "WHERE tpde.pk.cpersona=:vpersona and "+
								  "tpde.pk.fhasta=:fhasta and "+
								  "tpde.pk.periodo=:vperiodo";
	
	/**
	 * Selects the upper limit of the chart band starting at 0 for the period; consultNum reads it
	 * as a single value.
	 */
	private String queryTablaRentaInterna = "SELECT tntir.limitesuperior "+
									"FROM com.torravio.hb.persistence.payroll.Trenttaxchartpayroll tntir "+
									"where tntir.pk.fhasta=:fhasta and "+
									"tntir.pk.periodo=:periodo and "+
									"tntir.limiteinferior=0";
	
	public Detail executeNormal(Detail pDetail) throws Exception {
		BigDecimal MonMax = null;
		BigDecimal MonMaxSalud = null;
		String LimSup=null;
		
		
		// The band limit goes through String so that it can feed the BigDecimal constructors
		// below; e.g. a limit of 10000 gives MonMax 3250.000 and MonMaxSalud 13000.00.
		LimSup=BeanManager.convertObject(this.consultNum(pDetail.findFieldByName("PERIODOC").getStringValue()), String.class);
		//Calcular limite para vivienda, seguro y alimenticios
		MonMax = new BigDecimal("0.325").multiply(new BigDecimal(LimSup)); 
		
		//Calcular limite para RURO y GIP
		MonMaxSalud = new BigDecimal("1.30").multiply(new BigDecimal(LimSup));
		
		Table tdatos = pDetail.findTableByName(ValidateRangesDeducibles.NomTabla);
		
		// Only used in "EMP" mode, for the check after the loop.
		BigDecimal total = BeanManager.convertObject(pDetail.findFieldByName("TOTALC").getStringValue(), BigDecimal.class);
		
		BigDecimal total2 = null;
		
		// "EMP" selects checks on incoming values alone; any other value also brings in stored
		// expenses. The value is compared at the end of the method in every case, so it must not
		// be null.
		String critc = pDetail.findFieldByName("ACCION").getStringValue();
		
		//SE RECORRE LA TABLA
		for (Record rec : tdatos.getRecords()) {
			
			BigDecimal valor = BeanManager.convertObject(rec.findFieldByName("VALOR").getStringValue(), BigDecimal.class);
			String codparam = rec.findFieldByName("CCODIGOPARAMETRO").getStringValue();
			
			//VIVIENDA
			if (codparam.compareTo("0301")==0) {
				// Each row's running total restarts at its own value, so totals never carry over
				// from one record to the next.
				total2 = valor;
				
				if (critc.compareTo("EMP") == 0)
				{
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}	
				}
				else
				{
					// The stored rows are loaded again for every matching record, and other rows
					// of the incoming table are not added, only stored ones.
					List<Object[]> listExpenses = this.consultTotal(rec.findFieldByName("CPERSONA").getStringValue(),
								pDetail.findFieldByName("PERIODOC").getStringValue());
					
					// The total starts from the incoming valor and adds the person's stored
					// expenses of the other codes, so an edit is counted once and a code with no
					// stored row is counted too.
					for (Object [] data : listExpenses)
					{
						String parametro  = (String)data[0];
						BigDecimal monto  = BeanManager.convertObject(data[1], BigDecimal.class);
							
						if(parametro.equals(codparam)) //SI YA EXISTE EL PARAMETRO, EL VALOR QUE LLEGA YA ESTA EN EL TOTAL
						{
							continue;
						}
						else
						{
							total2=total2.add(monto);
						}
					}
					// The per-code check runs after the summing loop, so NOM003 is thrown before
					// NOM005 when both limits are broken.
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
					// Example with MonMaxSalud 13000.00: an incoming 3000 plus stored rows of
					// other codes worth 6000 and 5000 gives 14000, so NOM005 is thrown.
					if (total2.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM005","EL TOTAL DESPLEGADO DE LA PERSONA CON CÓDIGO {0} NO DEBE EXCEDER A {1}",
								new Object[]{rec.findFieldByName("CPERSONA").getStringValue(),MonMaxSalud});
					}
				}
			}
			
			//ALIMENTICIO
			if (codparam.compareTo("0300")==0) {
				total2 = valor;
				if (critc.compareTo("EMP") == 0)
				{
					
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
				}
				else
				{
					List<Object[]> listExpenses = this.consultTotal(rec.findFieldByName("CPERSONA").getStringValue(),
								pDetail.findFieldByName("PERIODOC").getStringValue());
					
					
					for (Object [] data : listExpenses)
					{
						String parametro  = (String)data[0];
						BigDecimal monto  = BeanManager.convertObject(data[1], BigDecimal.class);
							
						if(parametro.equals(codparam)) //SI YA EXISTE EL PARAMETRO, EL VALOR QUE LLEGA YA ESTA EN EL TOTAL
						{
							continue;
						}
						else
						{
							total2=total2.add(monto);
						}
					}
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
					if (total2.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM005","EL TOTAL DESPLEGADO DE LA PERSONA CON CÓDIGO {0} NO DEBE EXCEDER A {1}",
								new Object[]{rec.findFieldByName("CPERSONA").getStringValue(),MonMaxSalud});
					}
				}
			}
			
			//EDUCATIVO
			if (codparam.compareTo("0302")==0) {
				total2 = valor;
				if (critc.compareTo("EMP") == 0)
				{
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
				}
				else
				{
					List<Object[]> listExpenses = this.consultTotal(rec.findFieldByName("CPERSONA").getStringValue(),
								pDetail.findFieldByName("PERIODOC").getStringValue());
					
					
					for (Object [] data : listExpenses)
					{
						String parametro  = (String)data[0];
						BigDecimal monto  = BeanManager.convertObject(data[1], BigDecimal.class);
							
						if(parametro.equals(codparam)) //SI YA EXISTE EL PARAMETRO, EL VALOR QUE LLEGA YA ESTA EN EL TOTAL
						{
							continue;
						}
						else
						{
							total2=total2.add(monto);
						}
					}
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
					if (total2.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM005","EL TOTAL DESPLEGADO DE LA PERSONA CON CÓDIGO {0} NO DEBE EXCEDER A {1}",
								new Object[]{rec.findFieldByName("CPERSONA").getStringValue(),MonMaxSalud});
					}
				}
				
			}
			
			//SALUD
			if (codparam.compareTo("0304")==0) {
				total2 = valor;
				if (critc.compareTo("EMP") == 0)
				{
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
				}
				else
				{
					List<Object[]> listExpenses = this.consultTotal(rec.findFieldByName("CPERSONA").getStringValue(),
								pDetail.findFieldByName("PERIODOC").getStringValue());
					
					
					for (Object [] data : listExpenses)
					{
						String parametro  = (String)data[0];
						BigDecimal monto  = BeanManager.convertObject(data[1], BigDecimal.class);
							
						if(parametro.equals(codparam)) //SI YA EXISTE EL PARAMETRO, EL VALOR QUE LLEGA YA ESTA EN EL TOTAL
						{
							continue;
						}
						else
						{
							total2=total2.add(monto);
						}
					}
					if (valor.compareTo(MonMax) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMax});
					}
					if (total2.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM005","EL TOTAL DESPLEGADO DE LA PERSONA CON CÓDIGO {0} NO DEBE EXCEDER A {1}",
								new Object[]{rec.findFieldByName("CPERSONA").getStringValue(),MonMaxSalud});
					}
				}
				
			}
			
			//RURO, GIP
			if (codparam.compareTo("0303")==0) {
				// Unlike the other four codes, this code is checked against the overall limit even
				// on its own value, so it may reach 1.30 times the band limit rather than 0.325
				// times.
				total2 = valor;
				if (critc.compareTo("EMP") == 0)
				{//EMPRESA
					if (valor.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMaxSalud});
					}
				}
				else
				{
					List<Object[]> listExpenses = this.consultTotal(rec.findFieldByName("CPERSONA").getStringValue(),
								pDetail.findFieldByName("PERIODOC").getStringValue());
					
					
					for (Object [] data : listExpenses)
					{
						String parametro  = (String)data[0];
						BigDecimal monto  = BeanManager.convertObject(data[1], BigDecimal.class);
							
						if(parametro.equals(codparam)) //SI YA EXISTE EL PARAMETRO, EL VALOR QUE LLEGA YA ESTA EN EL TOTAL
						{
							continue;
						}
						else
						{
							total2=total2.add(monto);
						}
							
					}
					if (valor.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM003","EL PARÁMETRO {0} EXCEDE AL MONTO {1}",
								new Object[]{codparam,MonMaxSalud});
					}
					if (total2.compareTo(MonMaxSalud) > 0)
					{
						throw new TorravioException("NOM005","EL TOTAL DESPLEGADO DE LA PERSONA CON CÓDIGO {0} NO DEBE EXCEDER A {1}",
								new Object[]{rec.findFieldByName("CPERSONA").getStringValue(),MonMaxSalud});
					}
				}
			}
			
		}
		
		// In "EMP" mode the overall limit is checked against the total the request supplies, not
		// against a sum worked out here.
		if (critc.compareTo("EMP")==0)
		{//EMPRESA
			
			if (total.compareTo(MonMaxSalud)>0)
			{
				throw new TorravioException("NOM004","EL TOTAL DESPLEGADO NO DEBE EXCEDER A {0}",
						new Object[]{MonMaxSalud});
			}
		}
		
		// The detail comes back untouched; a request that passes is shown only by the absence of
		// an exception.
		return pDetail;
		
	}
	
	/**
	 * The person code must be numeric text, because Integer.parseInt throws NumberFormatException
	 * otherwise.
	 */
	public List<Object[]> consultTotal(String codpersona,String cperiodo) {

		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(this.queryGastosDeducibles);
		utilhb.setInteger("vpersona", Integer.parseInt(codpersona));
		utilhb.setString("vperiodo", cperiodo);
		utilhb.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		return utilhb.getList(false);
		}
	
	/**
	 * Returns the single chart limit for the period as a plain Object; executeNormal converts it
	 * to text.
	 */
	public Object consultNum(String cperiodo) {

		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(this.queryTablaRentaInterna);
		utilhb.setString("periodo", cperiodo);
		utilhb.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		return BeanManager.convertObject(utilhb.getObject(),Object.class);
	}

	/**
	 * No reverse step exists, so any reverse call fails with UnsupportedOperationException.
	 */
	public Detail executeReverse(Detail detail) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
