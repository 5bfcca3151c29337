/*
 * Maps formula names to handler objects. Built-in handlers go into a static map once, at class
 * load. External handlers come from enabled rows of bcm_invpaperformregister, each giving a
 * formula number and a class path, and are created by reflection into a per-instance map. The
 * instance and the number-to-path table both live in the common cache. reloadRegister invalidates
 * both, so the next lookup rebuilds them from the database. searchRegisteredHandler checks
 * built-ins first, then the cached instance, then tries the configured class path, and finally
 * falls back to the default handler.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.AreaFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.BatchVFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DefaultInvestFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DespFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.ExcRateFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvactFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvperFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.InvFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 描述: <br>
 * 公式注册器
 */
public class InvFormulaRegister {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvFormulaRegister.class);
	private static final String GETINSTANCE_SIGN = "InvFormulaRegister.getInstance";
	private static final String EXTERNALFORMULA_SIGN = "InvFormulaRegister.externalFormula";
	private static final DefaultInvestFormulaHandler defaultHandler = new DefaultInvestFormulaHandler();
	private static final AreaFormulaHandler areaHandler = new AreaFormulaHandler();
	private static final RefFormulaHandler refHandler = new RefFormulaHandler();
	/**
	 * Keys are handler names upper-cased with the English locale; computeIfAbsent keeps the first
	 * handler registered under a name.
	 */
	private static final Map<String, AbstractFormulaHandler> innerRegisterMap = new ConcurrentHashMap<>(16);
	private final Map<String, AbstractFormulaHandler> externalRegisterMap = new ConcurrentHashMap<>(16);
	static {
		registerInnerFormula();
	}

	/**
	 * Construction happens on cache load. It reads the external table and instantiates every
	 * configured class up front.
	 */
	private InvFormulaRegister() {
		registerExternalFormula();
	}

	private static InvFormulaRegister getInstance() {
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(GETINSTANCE_SIGN, InvFormulaRegister::new);
	}
	public static void reloadRegister(){
		CacheGenFactory.getCommonCache().invalidateByKey(GETINSTANCE_SIGN);
		CacheGenFactory.getCommonCache().invalidateByKey(EXTERNALFORMULA_SIGN);
	}

	/**
	 * 获取公式处理类
	 */
	public static AbstractFormulaHandler searchRegisteredHandler(String formulaNum) {
		// A null or empty name yields the default handler. Any other name is upper-cased before
		// lookup, so "v" is matched as "V".
		if (StringUtils.isEmpty(formulaNum)) {
			return getDefaultHandler();
		}

		else
			formulaNum = formulaNum.toUpperCase(Locale.ENGLISH);
		AbstractFormulaHandler handler = innerRegisterMap.get(formulaNum);
		if (handler == null) {
			handler = getInstance().searchRegisteredHandlerByFnum(formulaNum);
			// 未注册时按外部公式配置的类路径进行注册
			String clazzPath;
			// Reached only when neither map knows the name; the class path comes from the cached
			// number-to-path table. The new instance is returned even if registerHandler declined
			// to store it.
			if (handler == null && StringUtils.isNotEmpty((clazzPath = getExternalFormulas().get(formulaNum)))) {

				handler = getInstance().registerFormulaBYClassPath(clazzPath);

			}
		}
		// The result is never null; unknown names and failed class loads both end at the default
		// handler.
		return handler == null ? getDefaultHandler() : handler;
	}

	private static void registerInnerFormula(){
		registerInnerFormulaHandler(new EspFormulaHandler());
		registerInnerFormulaHandler(new VFormulaHandler());
		registerInnerFormulaHandler(new PFormulaHandler());
		registerInnerFormulaHandler(new GetinvperFormulaHandler());
		registerInnerFormulaHandler(new GetinvactFormulaHandler());
		registerInnerFormulaHandler(new DespFormulaHandler());
		registerInnerFormulaHandler(new GetJLFormulaHandler());
		registerInnerFormulaHandler(new ExcRateFormulaHandler());
		registerInnerFormulaHandler(new InvFormulaHandler());
		registerInnerFormulaHandler(new BatchVFormulaHandler());
	}
	private static void registerInnerFormulaHandler(AbstractFormulaHandler formulaHandler){
		// The key is the handler's own name upper-cased, independent of how callers spell it.
		innerRegisterMap.computeIfAbsent(formulaHandler.getName().toUpperCase(Locale.ENGLISH), a->formulaHandler);
	}
	/**
	 * 注册外部公式处理句柄
	 */
	public static void registerExternalFormulaHandler(AbstractFormulaHandler formulaHandler) {
		// Registers into the currently cached instance. After reloadRegister, a new instance is
		// built from the database alone, so handlers added here are not carried over.
		getInstance().registerHandler(formulaHandler);
	}

	/**
	 * 外部公式注册表，从数据库获取的公式明细
	 */
	private static Map<String, String> getExternalFormulas() {
		// Built once per cache lifetime. Numbers are upper-cased, and an empty number is stored
		// under "". When several rows share a number, the first row's path is kept.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(EXTERNALFORMULA_SIGN, () -> {
			Map<String, String> tmpExternalFormulas = Maps.newHashMap();
			try (DataSet ds = QueryServiceHelper.queryDataSet(
					"externalFormulas", "bcm_invpaperformregister", "number,path",
					QFilter.of("isenable=?", "1").toArray(), null, -1)) {
				ds.forEachRemaining(formulaConfig ->
						tmpExternalFormulas.computeIfAbsent(
								StringUtils.isEmpty(formulaConfig.getString("number"))?"":formulaConfig.getString("number").toUpperCase(Locale.ENGLISH),
								a -> formulaConfig.getString("path")));
			}
			return tmpExternalFormulas;
		});

	}

	public static DefaultInvestFormulaHandler getDefaultHandler() {
		return defaultHandler;
	}

	public static AreaFormulaHandler getAreaHandler() {
		return areaHandler;
	}

	public static RefFormulaHandler getRefHandler() {
		return refHandler;
	}

	/**
	 * 注册外部公式
	 */
	public final void registerExternalFormula() {
		getExternalFormulas().forEach((number, clazzPath) ->
				registerFormulaBYClassPath(clazzPath));
	}

	/**
	 * Needs an accessible no-arg constructor. Any Throwable, including a ClassCastException for a
	 * class that is not a handler, is logged and leads to a null return.
	 */
	public AbstractFormulaHandler registerFormulaBYClassPath(String clazzPath) {
		AbstractFormulaHandler handler = null;
		try {
			Class<?> clazz = Class.forName(clazzPath);
			// 获取公式处理类对象，并放入公式注册表
			handler = (AbstractFormulaHandler) clazz.newInstance();
			registerHandler(handler);
		} catch (Throwable t) {
			log.error(String.format("new instance class %s fail,cause:%s", clazzPath, t.getMessage()), t);
		}
		return handler;
	}
	private void registerHandler(AbstractFormulaHandler formulaHandler){
		// A handler whose name exactly matches an existing built-in key is ignored, so built-ins
		// are not replaced from outside.
		if(innerRegisterMap.containsKey(formulaHandler.getName())){
			return;
		}
		externalRegisterMap.computeIfAbsent(formulaHandler.getName().toUpperCase(Locale.ENGLISH), a -> formulaHandler);
	}
	private AbstractFormulaHandler searchRegisteredHandlerByFnum(String formulaName){
		// A null name is looked up as "".
		return externalRegisterMap.get(formulaName == null ?"":formulaName.toUpperCase(Locale.ENGLISH));
	}
}
