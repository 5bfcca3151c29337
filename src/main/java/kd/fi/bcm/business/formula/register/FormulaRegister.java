/*
 * Keeps, for each key returned by CacheKeyUtil.getAcctId(), a registry that maps lower-cased
 * formula names to a pair made of a calculate-handler class and a formula-model class. Built-in
 * formulas are registered on construction, along with five more whose presence depends on a global
 * parameter, and then every name the ExternalFormulaLoader config lists. Lookups through
 * getCalculateClazz or getFormulaModelClazz that miss fall back to check, which may re-run
 * external registration once (guarded by a common-cache tag and an in-process lock) before
 * throwing. Registering externals also builds and saves bcm_formulamultilingual records for their
 * catalogs and formulas, under a distributed lock.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.CURRPERIODCalculate;
import kd.fi.bcm.business.formula.calculate.CURRYEARCalculate;
import kd.fi.bcm.business.formula.calculate.ExcRateCalculate;
import kd.fi.bcm.business.formula.calculate.GETRATECalculate;
import kd.fi.bcm.business.formula.calculate.GetDimAttrCalculate;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.NewRptInfoCalculate;
import kd.fi.bcm.business.formula.calculate.PeriodCalculate;
import kd.fi.bcm.business.formula.calculate.RefCalculate;
import kd.fi.bcm.business.formula.calculate.VCalculate;
import kd.fi.bcm.business.formula.calculate.VDataCalculate;
import kd.fi.bcm.business.formula.calculate.VDataFormula;
import kd.fi.bcm.business.formula.calculate.VDmCalculate;
import kd.fi.bcm.business.formula.calculate.VSDataCalculate;
import kd.fi.bcm.business.formula.calculate.VSDataFormula;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.calculate.XGetColSumCalculate;
import kd.fi.bcm.business.formula.calculate.XSumByAreaCalculate;
import kd.fi.bcm.business.formula.calculate.adjust.ADJCalculate;
import kd.fi.bcm.business.formula.calculate.adjust.BatchVCalculate;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.chk.LENCalculate;
import kd.fi.bcm.business.formula.calculate.chk.XCalculate;
import kd.fi.bcm.business.formula.calculate.cvt.CvtCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ABSCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ANDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.AreaRefCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.CONCATCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.IFCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.IFERRORCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.LEFTCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MAXCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MIDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MINCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MonthCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.NUMBERVALUECalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ORCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.RIGHTCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ROUNDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ReferenceCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.SumCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.SumIfCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.YearCalculate;
import kd.fi.bcm.business.formula.calculate.external.ExternalFormulaCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VDmExCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VDmvCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VDsCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VDsExCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VSDmExCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VSDmvCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VSDsCalculate;
import kd.fi.bcm.business.formula.calculate.fidm.VSDsExCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.DvbCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.LpvCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.LyvCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.MfCalculate;
import kd.fi.bcm.business.formula.calculate.innertrade.PnCalculate;
import kd.fi.bcm.business.formula.calculate.inv.BnCalculate;
import kd.fi.bcm.business.formula.calculate.inv.DEspCalculate;
import kd.fi.bcm.business.formula.calculate.inv.EspCalculate;
import kd.fi.bcm.business.formula.calculate.inv.GetInvActCalculate;
import kd.fi.bcm.business.formula.calculate.inv.GetInvPerCalculate;
import kd.fi.bcm.business.formula.calculate.inv.GevCalculate;
import kd.fi.bcm.business.formula.calculate.inv.InvCalculate;
import kd.fi.bcm.business.formula.calculate.inv.PCalculate;
import kd.fi.bcm.business.formula.model.ANDFormula;
import kd.fi.bcm.business.formula.model.CURRPERIODFormula;
import kd.fi.bcm.business.formula.model.CURRYEARFormula;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.NewRptInfoFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.XSumByAreaFormula;
import kd.fi.bcm.business.formula.model.adjust.ADJFormula;
import kd.fi.bcm.business.formula.model.adjust.BatchVFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.chk.LENFormula;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.model.cvt.CvtFormula;
import kd.fi.bcm.business.formula.model.excelformula.ABSFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;
import kd.fi.bcm.business.formula.model.excelformula.CONCATFormula;
import kd.fi.bcm.business.formula.model.excelformula.GETRATEFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFERRORFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.excelformula.LEFTFormula;
import kd.fi.bcm.business.formula.model.excelformula.MAXFormula;
import kd.fi.bcm.business.formula.model.excelformula.MIDFormula;
import kd.fi.bcm.business.formula.model.excelformula.MINFormula;
import kd.fi.bcm.business.formula.model.excelformula.MonthFormula;
import kd.fi.bcm.business.formula.model.excelformula.NUMBERVALUEFormula;
import kd.fi.bcm.business.formula.model.excelformula.ORFormula;
import kd.fi.bcm.business.formula.model.excelformula.RIGHTFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.excelformula.SumFormula;
import kd.fi.bcm.business.formula.model.excelformula.SumIfFormula;
import kd.fi.bcm.business.formula.model.excelformula.YearFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmvFormula;
import kd.fi.bcm.business.formula.model.fidm.VDsExFormula;
import kd.fi.bcm.business.formula.model.fidm.VDsFormula;
import kd.fi.bcm.business.formula.model.fidm.VSDmExFormula;
import kd.fi.bcm.business.formula.model.fidm.VSDmvFormula;
import kd.fi.bcm.business.formula.model.fidm.VSDsExFormula;
import kd.fi.bcm.business.formula.model.fidm.VSDsFormula;
import kd.fi.bcm.business.formula.model.innertrade.DvbFormula;
import kd.fi.bcm.business.formula.model.innertrade.LpvFormula;
import kd.fi.bcm.business.formula.model.innertrade.LyvFormula;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;
import kd.fi.bcm.business.formula.model.innertrade.PnFormula;
import kd.fi.bcm.business.formula.model.inv.BnFormula;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.model.inv.GetInvActFormula;
import kd.fi.bcm.business.formula.model.inv.GetInvPerFormula;
import kd.fi.bcm.business.formula.model.inv.GevFormula;
import kd.fi.bcm.business.formula.model.inv.InvFormula;
import kd.fi.bcm.business.formula.model.inv.PFormula;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * All public access is through static methods that resolve the per-account instance through
 * getInstance, so state never crosses account keys.
 */
public class FormulaRegister {

    /**
     * Keys are always lower-cased with Locale.ENGLISH; p1 is the calculate handler class and p2
     * the formula model class.
     */
    private final Map<String, Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>>> registers = new ConcurrentHashMap<>();
    /**
     * Lower-cased names of formulas whose model reports isExcelSupport() false, plus the
     * preRegisterFormula names; Vector keeps appends from concurrent registrations consistent.
     */
    private final List<String> excelNotSupportFormulas = new Vector<>();

    /**
     * One registry per CacheKeyUtil.getAcctId() value, created lazily by getInstance.
     */
    private static final Map<String, FormulaRegister> instances = new ConcurrentHashMap<>();

    /**
     * Serialises check's re-registration inside this JVM only; other processes coordinate through
     * the cached "regiesterTag" flag.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(FormulaRegister.class);

    /**
     * Seeding the unsupported list before initRegister means those eight names are listed even
     * though none of them is put into registers here.
     */
    private FormulaRegister() {
        excelNotSupportFormulas.addAll(preRegisterFormula);
        initRegister();
    }

    /**
     * Static, so it is initialised when the class loads, before any constructor can read it.
     */
    private static List<String> preRegisterFormula = new ArrayList<String>(Arrays.asList("acct", "acctcf", "acctage",
            "rptdate", "rptinfo", "unit", "date", "currency"));


    /**
     * Order matters only for duplicates: innerRegister keeps the first pair for a name, so
     * built-ins registered here win over an external formula with the same name.
     */
    private void initRegister() {
        innerRegister("V", VCalculate.class, VFormula.class);

        innerRegister("EXCRATE", ExcRateCalculate.class, ExcRateFormula.class);

        innerRegister("ADJ", ADJCalculate.class, ADJFormula.class);

        // The upper-casing has no effect on the key, because innerRegister lower-cases it; the
        // FormulaEnum.P-style calls below without toUpperCase land on the same form.
        innerRegister(FormulaEnum.Inv.name().toUpperCase(Locale.ENGLISH), InvCalculate.class, InvFormula.class);

        innerRegister(FormulaEnum.Esp.name().toUpperCase(Locale.ENGLISH), EspCalculate.class, EspFormula.class);

        innerRegister(FormulaEnum.Bn.name().toUpperCase(Locale.ENGLISH), BnCalculate.class, BnFormula.class);

        innerRegister(FormulaEnum.Desp.name().toUpperCase(Locale.ENGLISH), DEspCalculate.class, DEspFormula.class);

        innerRegister(FormulaEnum.Getinvper.name().toUpperCase(Locale.ENGLISH), GetInvPerCalculate.class, GetInvPerFormula.class);

        innerRegister(FormulaEnum.Getinvact.name().toUpperCase(Locale.ENGLISH), GetInvActCalculate.class, GetInvActFormula.class);

        innerRegister("CVT", CvtCalculate.class, CvtFormula.class);

        innerRegister("IF", IFCalculate.class, IFFormula.class);

        innerRegister("OR", ORCalculate.class, ORFormula.class);

        innerRegister("AND", ANDCalculate.class, ANDFormula.class);

        innerRegister("ABS", ABSCalculate.class, ABSFormula.class);

        innerRegister("ROUND", ROUNDCalculate.class, ROUNDFormula.class);

        innerRegister("REF", RefCalculate.class, RefFormula.class);

        innerRegister("CELLREF", ReferenceCalculate.class, ReferenceFormula.class);

        innerRegister("AreaRef", AreaRefCalculate.class, AreaRefFormula.class);

        innerRegister("SUM", SumCalculate.class, SumFormula.class);

        innerRegister("SUMIF", SumIfCalculate.class, SumIfFormula.class);

        innerRegister("MONTH", MonthCalculate.class, MonthFormula.class);

        innerRegister("YEAR", YearCalculate.class, YearFormula.class);

        innerRegister("NEWRPTINFO", NewRptInfoCalculate.class, NewRptInfoFormula.class);

        innerRegister("MID", MIDCalculate.class, MIDFormula.class);

        innerRegister("IFERROR", IFERRORCalculate.class, IFERRORFormula.class);
        
        innerRegister("CURRYEAR", CURRYEARCalculate.class, CURRYEARFormula.class);
        
        innerRegister("CURRPERIOD", CURRPERIODCalculate.class, CURRPERIODFormula.class);
        
        innerRegister("GETRATE", GETRATECalculate.class, GETRATEFormula.class);

        innerRegister("V_DM", VDmCalculate.class, VDmFormula.class);

        innerRegister("GET_DIM_ATTR", GetDimAttrCalculate.class, GetDimAttrFormula.class);

        innerRegister(FormulaEnum.P.name(), PCalculate.class, PFormula.class);

        innerRegister(FormulaEnum.Gev.name(), GevCalculate.class, GevFormula.class);

        innerRegister(FormulaEnum.Lyv.name(), LyvCalculate.class, LyvFormula.class);

        innerRegister(FormulaEnum.Lpv.name(), LpvCalculate.class, LpvFormula.class);

        innerRegister(FormulaEnum.Dvb.name(), DvbCalculate.class, DvbFormula.class);

        innerRegister(FormulaEnum.Mf.name(), MfCalculate.class, MfFormula.class);

        innerRegister(FormulaEnum.Pn.name(), PnCalculate.class, PnFormula.class);

        innerRegister("V_DM_V", VDmvCalculate.class, VDmvFormula.class);

        innerRegister("VS_DM_V", VSDmvCalculate.class, VSDmvFormula.class);

        innerRegister("V_DM_EX", VDmExCalculate.class, VDmExFormula.class);

        innerRegister("VS_DM_EX", VSDmExCalculate.class, VSDmExFormula.class);

        innerRegister("VS_DS", VSDsCalculate.class, VSDsFormula.class);

        innerRegister("V_DS", VDsCalculate.class, VDsFormula.class);

        innerRegister("V_DS_EX", VDsExCalculate.class, VDsExFormula.class);

        innerRegister("VS_DS_EX", VSDsExCalculate.class, VSDsExFormula.class);

        innerRegister("V_DATA", VDataCalculate.class, VDataFormula.class);

        innerRegister("VS_DATA", VSDataCalculate.class, VSDataFormula.class);

        innerRegister("X", XCalculate.class, XFormula.class);

        innerRegister("GETJLENTRY", GetJLEntryCalculate.class, GetJLEntryFormula.class);

        innerRegister("NUMBERVALUE", NUMBERVALUECalculate.class, NUMBERVALUEFormula.class);

        innerRegister("PERIOD", PeriodCalculate.class, PeriodFormula.class);

        innerRegister("LEN", LENCalculate.class, LENFormula.class);

        innerRegister("XSUMBYAREA", XSumByAreaCalculate.class, XSumByAreaFormula.class);

        innerRegister("XGETCOLSUM", XGetColSumCalculate.class, XGetColSum.class);

        innerRegister("BATCHV", BatchVCalculate.class, BatchVFormula.class);
        // The global flag is read once per instance, at construction; later changes go through
        // changeInnerRegisterFormulas.
        if (ConfigServiceHelper.getGlobalBoolParam("isTPEnableExcelFormula"))
            registerNewExcelFormulas();
        externalFormulaResister();
    }

    /**
     * Registering again is harmless, since innerRegister returns early for names already present.
     */
    private void registerNewExcelFormulas() {
        innerRegister("MIN", MINCalculate.class, MINFormula.class);

        innerRegister("MAX", MAXCalculate.class, MAXFormula.class);

        innerRegister("LEFT", LEFTCalculate.class, LEFTFormula.class);

        innerRegister("RIGHT", RIGHTCalculate.class, RIGHTFormula.class);

        innerRegister("CONCAT", CONCATCalculate.class, CONCATFormula.class);
    }

    /**
     * Removes the names from registers only; any of them already added to excelNotSupportFormulas
     * stays in that list.
     */
    private void unRegisterNewExcelFormulas() {
        unRegister("MIN");

        unRegister("MAX");

        unRegister("LEFT");

        unRegister("RIGHT");

        unRegister("CONCAT");
    }

    /**
     * Every external name maps to the same generic ExternalFormulaCalculate and ExternalFormula
     * pair, so the behaviour is chosen later from the formula's config, not from its class.
     */
    public void externalFormulaResister() {
        ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(
                cfg -> cfg.getAllFormulaNames().forEach(
                        f -> innerRegister(f, ExternalFormulaCalculate.class,
                                ExternalFormula.class)
                )
        );
        // The config is loaded a second time here to drive generation of the multilingual records.
        List<ExternalFormulaConfig> configs = ExternalFormulaLoader.getInstance().loadExternalFormulaConfig();
        genFormulamultilinguals(configs);
    }

    /**
     * The map entry is written before the model is instantiated, so a constructor failure raises
     * KDBizException but still leaves the name registered.
     */
    private void innerRegister(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz, Class<? extends IFormula> modelClazz) {
        // First registration wins; a later call with the same name in any letter case (e.g.
        // "areaRef" after "AreaRef") is ignored without error.
        if (registers.containsKey(toLowerCase(formulaName))) {
            return;
        }
        registers.put(toLowerCase(formulaName), Pair.onePair(handleClazz, modelClazz));

        try {
            // Requires the model class to have an accessible no-arg constructor; the instance is
            // created only to ask isExcelSupport and is then discarded.
            if (!modelClazz.newInstance().isExcelSupport() && !excelNotSupportFormulas.contains(toLowerCase(formulaName)))
                excelNotSupportFormulas.add(toLowerCase(formulaName));
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", modelClazz.getName(), e.getMessage()));
        }
    }

    /**
     * computeIfAbsent builds the instance, and so runs the full initRegister, on the first access
     * for each account key.
     */
    private static FormulaRegister getInstance() {
        return instances.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new FormulaRegister());
    }


    /**
     * Clears the cached external config and formula-list entries first, so the reload below and
     * later list queries read fresh data.
     */
    public static void reExternalFormulaResister() {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[]{
                "externalFormulaConfig", "getRptFormulaList", "getRptShowFxPlanelFormulaList"});
        // Because innerRegister skips known names, this only adds newly configured externals;
        // names dropped from the config stay registered.
        getInstance().externalFormulaResister();
    }
    
    /**
     * Builds or updates one bcm_formulamultilingual record per external catalog and per formula
     * parameter, and saves them in one batch.
     */
    protected void genFormulamultilinguals(List<ExternalFormulaConfig> configs) {
        try (DLock lock = DLock.create("bcm_formulamultilingual")) {
            // Waits up to 3000 ms; if another node holds the lock, generation is silently skipped
            // for this call.
            if (lock.tryLock(3000L)) {
                try {
                    // 1. 准备数据结构
                    Set<String> catalogNumbers = new HashSet<>(16);
                    // Catalog number maps to display name; when the same number appears in several
                    // configs, the last one read wins.
                    Map<String, String> catalogMap = new HashMap<>(16);
                    for (ExternalFormulaConfig config : configs) {
                        for (ExternalFormulaCatlog catlog : config.getCatlogs()) {
                            catalogMap.put(catlog.getNumber(), catlog.getName());
                            catalogNumbers.add(catlog.getNumber());
                        }
                    }
                    Set<String> formulaNums = new HashSet<>(16);
                    Map<String, Map<String, Object>> formulaParamsMap = new HashMap<>(16);
                    for (ExternalFormulaConfig config : configs) {
                        if (config.getFormulas().size() > 0) {
                            for (Map<String, Object> formula : config.getFormulas()) {
                                // Formula numbers are lower-cased so that the prefix match against
                                // existing paramnumber values later uses the same case.
                                String formulaNumber = ((String) formula.get("number")).toLowerCase(Locale.ENGLISH);
                                formulaParamsMap.put(formulaNumber, formula);
                                formulaNums.add(formulaNumber);
                            }
                        }
                    }
                    Map<String, DynamicObject> existingMultilingualMap = new HashMap<>(16);
                    QFBuilder qfBuilder = new QFBuilder();
                    // The two filters are OR-ed: records whose number is one of the formulas, or
                    // whose paramnumber is one of the catalogs.
                    if (!formulaNums.isEmpty()) {
                        QFilter qf = new QFilter("number", "in", formulaNums);
                        qfBuilder.add(qf);
                    }
                    if (!catalogNumbers.isEmpty()) {
                        QFilter qf = new QFilter("paramnumber", "in", catalogNumbers);
                        qfBuilder.or(qf);
                    }
                    // Only id, paramnumber and name are loaded, which is all genFormulamuDy and
                    // genFormulamultilinguals receive of the existing records.
                    DynamicObject[] existingDys = BusinessDataServiceHelper.load("bcm_formulamultilingual",
                            "id,paramnumber,name", qfBuilder.toArray());
                    for (DynamicObject dy : existingDys) {
                        // Existing records are indexed by paramnumber, which holds catalog numbers
                        // as they are and formula parameters as "formula.param".
                        existingMultilingualMap.put(dy.getString("paramnumber"), dy);
                    }
                    // 2. 生成多语言
                    List<DynamicObject> formulamultilinguals = new ArrayList<>(16);
                    // 生成公式类别多语言
                    for (Map.Entry<String, String> entry : catalogMap.entrySet()) {
                        String catalogNumber = entry.getKey();
                        String catalogName = entry.getValue();
                        DynamicObject existingDy = existingMultilingualMap.get(catalogNumber);
                        // A blank first argument marks a catalog-level record; genFormulamuDy may
                        // return null, and such entries are dropped.
                        DynamicObject dy = FormulaUtils.genFormulamuDy(" ", catalogNumber, catalogName, existingDy);
                        if (dy != null) {
                            formulamultilinguals.add(dy);
                        }
                    }
                    // 生成外部公式多语言
                    for (Map<String, Object> formula : formulaParamsMap.values()) {
                        String formulaNumber = ((String) formula.get("number")).toLowerCase(Locale.ENGLISH);
                        Map<String, DynamicObject> formulaExistingMap = new HashMap<>();
                        for (Map.Entry<String, DynamicObject> entry : existingMultilingualMap.entrySet()) {
                            // The trailing dot keeps the match exact: for formula "abc", "abc.p1"
                            // is passed on but "abcd.p1" is not.
                            if (entry.getKey().startsWith(formulaNumber+ ".")) {
                                formulaExistingMap.put(entry.getKey(), entry.getValue());
                            }
                        }
                        formulamultilinguals.addAll(FormulaUtils.genFormulamultilinguals(formula, formulaExistingMap));
                    }
                    
                    // 3. 多语言数据入库
                    if (formulamultilinguals.size() > 0)
                        BusinessDataWriter.save(formulamultilinguals.get(0).getDataEntityType(), formulamultilinguals.toArray());
                } catch (Exception e) {
                    // Any failure while building or saving is only logged, so registration of the
                    // formulas themselves is unaffected.
                    log.error(e);
                } finally {
                    // This lock is the DLock from the try header, which shadows the static
                    // ReentrantLock; it is released only when tryLock succeeded.
                    lock.unlock();
                }
            }
        }
    }
    

    /**
     * Public entry for extra formulas; goes through the same first-wins, case-insensitive rule as
     * the built-ins.
     */
    public static void register(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz, Class<? extends IFormula> modelClazz) {
        getInstance().innerRegister(formulaName, handleClazz, modelClazz);
    }

    /**
     * Only the registers entry is removed; the name stays in excelNotSupportFormulas if it was
     * added.
     */
    public static void unRegister(String formulaName) {
        getInstance().registers.remove(toLowerCase(formulaName));
    }

    /**
     * Returns p1 directly when the name is known; otherwise check either makes it known or throws,
     * so the second lookup does not return null.
     */
    public static Class<? extends ICalculateHandle<?>> getCalculateClazz(String formulaName) {
        Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>> classPair = getInstance().registers.get(toLowerCase(formulaName));
        if (classPair != null) {
            return classPair.p1;
        }
        check(formulaName);
        return getInstance().registers.get(toLowerCase(formulaName)).p1;
    }

    /**
     * Same lookup path as getCalculateClazz, returning the model class (p2) instead.
     */
    public static Class<? extends IFormula> getFormulaModelClazz(String formulaName) {
        Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>> classPair = getInstance().registers.get(toLowerCase(formulaName));
        if (classPair != null) {
            return classPair.p2;
        }
        check(formulaName);
        return getInstance().registers.get(toLowerCase(formulaName)).p2;
    }

    /**
     * 公式未注册时，借助缓存标记和进程内锁重新注册一次外部公式；仍不存在则抛出异常。
     */
    private static void check(String formulaName) {
        // Fast path without locking for names that are already registered.
        if (existFormula(formulaName)) {
            return;
        } else {
            // A present tag means some process has already re-registered since the tag was last
            // cleared, so this call skips reloading and goes straight to the final existence test.
            Object regiesterTag = GlobalCacheServiceHelper.getCommonCache().getIfPresent("regiesterTag");
            if (regiesterTag == null) {
                try {
                    //lock只保证当前进程的并发
                    lock.lock();
                    if (existFormula(formulaName)) {
                        return;
                    }
                    // Double-checked under the lock, so when several threads miss together only
                    // the first one reloads the external formulas.
                    regiesterTag = GlobalCacheServiceHelper.getCommonCache().getIfPresent("regiesterTag");
                    if (regiesterTag == null) {
                        // The tag is set before reloading, so a reload that fails or does not find
                        // the name is not retried by later calls while the tag stays cached.
                        GlobalCacheServiceHelper.getCommonCache().replaceCache("regiesterTag", true);
                        reExternalFormulaResister();
                    }
                } finally {
                    lock.unlock();
                }
            }

            // Reached both after a reload and when reloading was skipped; a name still missing
            // raises a NotificationException that carries the localised message.
            if (!existFormula(formulaName)) {
                String errorMsg = String.format(ResManager.loadKDString("%s 公式不存在，如为二开公式，请在执行日志列表页面重新注册。", "ExternalFormulaLoader_2", "fi-bcm-business", new Object[0]), formulaName);
                throw new NotificationException(errorMsg);
            }
        }
    }

    /**
     * Case-insensitive, because the stored keys and the probe are both lower-cased the same way.
     */
    private static boolean existFormula(String formulaName) {
        return getInstance().registers.containsKey(toLowerCase(formulaName));
    }

    /**
     * Locale.ENGLISH keeps the result independent of the default locale, so "IF" always becomes
     * "if".
     */
    private static String toLowerCase(String s) {
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns a fresh copy of the lower-cased keys, so callers cannot change the registry through
     * it.
     */
    public static List<String> getRegistFormula() {
        return new ArrayList<String>(getInstance().registers.keySet());
    }

    /**
     * Returns the live Vector itself, not a copy, so it reflects later registrations and any
     * change a caller makes to it.
     */
    public static List<String> getExcelNotSupportFormulas() {
        return getInstance().excelNotSupportFormulas;
    }

    /**
     * Affects only the current account's instance; true adds MIN, MAX, LEFT, RIGHT and CONCAT, and
     * false removes them from registers.
     */
    public static void changeInnerRegisterFormulas(boolean isEnable){
        if(isEnable)
            getInstance().registerNewExcelFormulas();
        else
            getInstance().unRegisterNewExcelFormulas();
    }
}
