/*
 * Evaluates payroll formula strings with a javax.script engine shared by every caller, binding the
 * caller's map as the formula's variables and converting the result to String, Double, BigDecimal
 * or Boolean. The engine is looked up as JavaScript once at class load. The first evaluation that
 * finds it missing tries Groovy, and while Groovy is in use each formula has Round rewritten
 * before evaluation. When neither engine exists, each evaluation returns an empty or zero default
 * instead of throwing.
 */
package com.torravio.payroll.helper;

import com.torravio.common.BeanManager;
import com.torravio.common.logger.TorravioLogger;

import java.math.BigDecimal;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import org.apache.commons.lang.StringUtils;

public class PayrollEvalFormula {
	/**
	 * Shared by all instances and assigned again only by isEngineFound, and only while it is still
	 * null.
	 */
	private static ScriptEngine engine = null;
	private static PayrollEvalFormula instance;
	/**
	 * True only when the Groovy fallback supplied the engine; parseFormula reads it to decide on
	 * the Round rewrite.
	 */
	private static boolean usingGroovy = false;
	static {
		engine = new ScriptEngineManager().getEngineByName("JavaScript");
	}

	/**
	 * Lazily creates one shared instance under the class lock. The instance holds no state of its
	 * own, so every call evaluates against the static engine.
	 */
	public static PayrollEvalFormula getInstance() throws Exception {
		synchronized (PayrollEvalFormula.class) {
			if (PayrollEvalFormula.instance == null)
				PayrollEvalFormula.instance = new PayrollEvalFormula();
		}
		return PayrollEvalFormula.instance;
	}

	public String evalFormulaString(String formula, Map<String, Object> vars) throws Exception {
		return evalString(formula, vars);
	}

	public Double evalFormulaDouble(String formula, Map<String, Object> vars) throws Exception {
		return evalDouble(formula, vars);
	}

	public BigDecimal evalFormulaBigDecimal(String formula, Map<String, Object> vars) throws Exception {
		return evalBigDecimal(formula, vars);
	}

	public Boolean evalFormulaBoolean(String formula, Map<String, Object> vars) throws Exception {
		return evalBoolean(formula, vars);
	}

	private String evalString(String formula, Map<String, Object> vars) throws Exception {
		if (!isEngineFound())
			return "";
		Object value = engine.eval(parseFormula(formula), new SimpleBindings(vars));
		// Null, empty and whitespace-only results all come back as an empty string.
		return (value != null && StringUtils.isNotBlank(value.toString())) ? value.toString() : "";
	}

	private Double evalDouble(String formula, Map<String, Object> vars) throws Exception {
		if (!isEngineFound())
			return 0D;
		Object value = engine.eval(parseFormula(formula), new SimpleBindings(vars));
		// A null result becomes 0. Any other result goes through BeanManager.convertObject, so
		// integer results from the engine are accepted.
		return (value != null) ? ((Double) BeanManager.convertObject(value, Double.class)) : 0D;
	}

	private BigDecimal evalBigDecimal(String formula, Map<String, Object> vars) throws Exception {
		if (!isEngineFound())
			return BigDecimal.ZERO;
		Object value = engine.eval(parseFormula(formula), new SimpleBindings(vars));
		return (value != null) ? ((BigDecimal) BeanManager.convertObject(value, BigDecimal.class)) : BigDecimal.ZERO;
	}

	private Boolean evalBoolean(String formula, Map<String, Object> vars) throws Exception {
		if (!isEngineFound())
			return false;
		// No conversion here: a Boolean result is returned as is, null stays null, and any other
		// type fails the cast with ClassCastException.
		return (Boolean) engine.eval(parseFormula(formula), new SimpleBindings(vars));
	}

	/**
	 * Synchronized on the class so that engine and usingGroovy are set together by one thread.
	 * Once engine is non-null this returns true without any lookup. If Groovy is also missing, it
	 * logs every available factory and returns false, and the next call tries again.
	 */
	private static synchronized boolean isEngineFound() {
		ScriptEngineManager sem = new ScriptEngineManager();
		if (engine == null) {
			TorravioLogger.getLogger().debug("SriptEngine no encontrado! Trantado de usar Groovy...");
			engine = sem.getEngineByName("Groovy");
			usingGroovy = (engine != null);

			if (!usingGroovy) {
				TorravioLogger.getLogger().debug("#####Lista de ScriptEngineFactories#####");

				for (ScriptEngineFactory factory : sem.getEngineFactories()) {
					TorravioLogger.getLogger().debug("Informacion del ScriptEngineFactory");
					String engName = factory.getEngineName();
					String engVersion = factory.getEngineVersion();
					String langName = factory.getLanguageName();
					String langVersion = factory.getLanguageVersion();
					TorravioLogger.getLogger()
							.debug("\tScript Engine: " + engName + " (" + engVersion + ")");
					for (String name : factory.getNames()) {
						TorravioLogger.getLogger().debug("\t\tEngine Alias: " + name);
					}
					TorravioLogger.getLogger()
							.debug("\tLenguaje: " + langName + " (" + langVersion + ")");
				}

				TorravioLogger.getLogger().debug("#####Fin de la lista de ScriptEngineFactories#####");
				return false;
			}
		}
		return true;
	}

	private static String parseFormula(String formula) {
		// replaceAll takes a regex, so every occurrence of Round is rewritten, even inside longer
		// names. The escaped dot in the replacement gives a literal dot, turning Round(x) into
		// Math.round(x).
		if (usingGroovy)
			formula = formula.replaceAll("Round", "Math\\.round");
		return formula;
	}

	/**
	 * Logs the formula and its variables at info level, then evaluates them as a BigDecimal,
	 * falling back to zero for null.
	 */
	public BigDecimal aplicarFormula(String formula, Map<String, Object> vars) throws Exception {
		TorravioLogger.getLogger().info("formula" + formula);
		TorravioLogger.getLogger().info("variables" + vars);
		BigDecimal valor = evalFormulaBigDecimal(formula, vars);
		return valor == null ? BigDecimal.ZERO : valor;
	}

}
