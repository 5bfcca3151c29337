package kd.fi.bcm.spread.datacollect;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromNoDimService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FloatExcelFormula;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.AssistValueExistParam;
import kd.fi.bcm.spread.datacollect.model.CommonParam;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import kd.fi.bcm.spread.util.DataCollectUtils;
import kd.fi.bcm.spread.util.FloatExcelFormulaClassifier;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description 组织下取数服务类
 *
 * 单位数据收集实现类
 *
 * Collects values for one org's template formulas, grouped by float area. Formulas that allow it
 * are batch-collected per pack key and written to the cube, together with float Excel formulas.
 *
 * 组织数据收集服务
 */
public class OrgDataCollectService {
	

    /**
     * Commons logger, written to only when a FloatExcel formula fails to parse; debug, timing and
     * other error output goes through the two WatchLogger fields below.
     */
    private static final Log log = LogFactory.getLog(OrgDataCollectService.class);
	
	
    //收集上下文信息.
    /**
     * 上下文 - 私有化
     * 当前组织采集上下文环境
     */
    private OrgDCContext _ctx;

    /**
     * Template ids in collect order, filled lazily by sortTmp through getSortTempids. The list is
     * empty when the context does not ask for ordering, and it can hold the same id more than once
     * when several order rows map to one template.
     */
    private List<Long> sortTempids;

    /**
     * Template id to report record (bcm_reportentity), loaded once by checkModel and then updated
     * by getNewReport and caculateByTemplate. caculateByTemplate and sortTmp both read it, so
     * checkModel has to run before either.
     */
    private Map<Long, DynamicObject> reportMap;

    /**
     * Cache of dimension number to short number used by getDimensionText, so each dimension is
     * resolved at most once per instance.
     */
    private Map<String, String> shortNumbers;
    
    // 部分模板不需采集
    private List<Long> unCollectTmp;
    
	/**
	 * Field names shared by the collect-record filters in excute and by the log and record objects
	 * built further down.
	 */
	private static final String SCENARIO = "scenario";
	private static final String MODIFIER = "modifier";


    private static final String NUMBER = "number";
    private static final String CURRENCY = "currency";

    private static final String DATA_FROM = "datafrom";
    private static final String TEMPLATE = "template";
    private static final String MODEL = "model";
    private static final String PERIOD = "period";
    private static final String ERROR = "error";
    private static final String SPREAD_JSON = "spreadjson";
    private static final String MEMBKEY = "membkey";
    private static final String DCHANGE_TYPE = "dchangetype";

    /**
     * Formulas gathered by add, mostly through packFormulas. caculateByTemplate copies them into a
     * per-template multimap and clears the list, while caculateWithoutTmp reads them directly.
     */
    private List<AbstractFormula> formulas = new ArrayList<>();

    /**
     * Taken once at construction and written to every log by packLog, so all logs of one run carry
     * the same collect time.
     */
    private Date collectTime;

    // 失败日志条数
    private int failacctSum = 0;
    // 提示日志数目
    private int tipLogSum = 0;
    //成功条数
    /**
     * 单个组织成功采集的金额行次数量
     */
    private AtomicInteger successacctSum = new AtomicInteger(0);

    /**
     * Dimension short number to full number for the model, loaded in the constructor and handed to
     * SpecialCalLogic.fixVFormulaHandle by both calculation paths.
     */
    private Map<String, String> dimNumMap;
    //以下类型公式过滤掉，不参与收集
    public static final String[] notCollectFormula = {"rptinfo", "rptdate"};

    /**
     * Tells checkCellCanCal whether a cell formula is one this service collects.
     */
    private FormulaChecker formulaChecker;
    /**
     * Trace store for multidimensional cells: saveCellDataTemp buffers entries and
     * saveCellDataPremanent makes them permanent after the cube save. calculateGroupByOrg gives it
     * a fresh save id before each ordered template.
     */
    private DataTrace2FromService dtfs;
    /**
     * Trace store for cells outside the multidimensional area, keyed by row, column and template
     * instead of members; made permanent at the end of every caculateByTemplate that gets that
     * far.
     */
    private DataTrace2FromNoDimService dtfs_noDim;
    /**
     * Global IS_OPEN_DATATRACE switch. When false, traceFormula, collectTraceData and
     * collectDataTrace record nothing and the calculate services are told not to trace.
     */
    boolean isOpenTrace; // 是否开启追踪
    /**
     * 单次插入数据量
     * Batch threshold for float calculation, also passed on when saving spread data.
     */
    private int dcsize = 10000; // 默认采集取数大小
    //数据取数错误日志每次只写一条
    private int batchlogsize = 1;

    /**
     * First sheet of spreadManager. Every calculation and save step of a template works on it, so
     * it is replaced together with spreadManager whenever a template is loaded outside a report.
     */
    private Sheet sheet;

    /**
     * Spread of the open report when launched from one; otherwise caculateByTemplate clears it and
     * rebuilds it from the record or template data for each template.
     */
    private SpreadManager spreadManager;

    /**
     * Watch logger that caculateByTemplate starts and ends around each template; the second
     * instance below carries plain debug and error lines.
     */
    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    // 执行的模板id
    private long tmpId;
    //是否明细组织
    private boolean leaf = false;
    /**
     * True only when the model enables isCalStaging and the run comes from a report.
     * collectSheetToSave then flags cells with csv instead of saving them, and the record is
     * saved, if at all, with its data cleared.
     */
    private boolean isCalStaging = false;// 是否计算暂存态

    /**
     * Dimensions whose row/column member must equal the page member before checkCellCanCal lets a
     * multidimensional cell be collected.
     */
    private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber());

    /**
     * boolean or String,
     * isStringCheck为true:公式含有文本(String)时不报错
     * isStringCheck为false:公式含有文本(String)时报错
     */
    boolean isStringCheck = true;         //是否高效字符型校验报错
    //查询的公式日志是否需要返回
    //控制参数：为true时错误信息记为不计算信息，否则记为错误信息
    boolean errorLogLevel = false;        //是否开启报错信息分级提示
    //查询的公式日志是否需要返回(没有错误信息也需要返回日志)
    boolean errorloglevelIgnorelog = false;//开启分级后是否忽略提示信息
    /**
     * Gates both FloatExcel detection and batch grouping: when false, classifyFloatExcelFormulas
     * leaves its collections empty and groupFloatFormula sends every float formula down the
     * member-by-member path.
     */
    boolean openBatchCal = false;         //是否开启公式批量计算
    // ===== FloatExcel公式相关字段 =====
    /**
     * FloatExcel公式的单元格坐标集合 (格式: "row,col")
     */
    private Set<String> floatExcelCoords = new HashSet<>(); // 待采集公式里面的excel函数
    /**
     * 按浮动区域(area)分组的FloatExcel公式列表，组内已拓扑排序
     */
    private Map<String, List<FloatExcelFormula>> area2FloatExcelFormulas=new HashMap<>();//按区域分组的动态excel函数
    
    //是否区分0和空
    boolean iSDistZeroAndNull = false; // 是否区分0和null;

    //采集是否直接将单体的MyCompany维度线转换为合并报表下实体
    boolean isAutoConventMyCompany = false; //是否开启换算主体采集; 
    
    /**
     * Enables the period, book and org parameters built in anayFloatAndCaculateFormula, the split
     * of batch formulas by filter need, and the filter-member lookup in getFilterMems4CF.
     */
    boolean isNeedFilterMember = false; // 是否开启排除成员运算;
    /**
     * Passed to the reference-parameter packers and to getAssgrpMapValue when they resolve members
     * per organization.
     */
    boolean isFilterByOrg = false; // 是否使用结构集成排除成员;
    //公式执行前清数
    boolean isClearDataBeforeCal = false; // 是否覆盖数据需要清零;
    /**
     * Negation of IntergrationUtil.isXkEpm(). When true, generateFloatAcctDy substitutes any
     * leftover @ and drops expanded formulas that still hold one.
     */
    boolean isXHEpm = true;//是否是星环EPM

    /**
     * Initial capacity for the many small lists and maps below.
     */
    int INIT_TEN = 10;

	/**
	 * Per-model batch sizing from configuration, passed to packRefParam4filter and set as the
	 * formulasize property of the collect calculation context.
	 */
	private Map<String, Integer> batchCalFormulaSize;

    /**
     * Combine modes passed to OlapServiceHelper.saveData when the cube data is written; the static
     * block puts only the no-permission-control code in it.
     */
    protected static final List<Integer> combineType = new ArrayList<Integer>(16); // 默认情况下，组织侧权限管控合并方式
	static {
		combineType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
    }
    
    /**
     * 分析维度类型
     */
    private static DimTypesEnum[] CHECKDIMTYPES = new DimTypesEnum[] { DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,DimTypesEnum.DATASORT,
			DimTypesEnum.MYCOMPANY,DimTypesEnum.MULTIGAAP};

    /**
     * Launched from an open report exactly when the context carries a spread manager. Many
     * branches hinge on this: staging and the dimension check apply only then, while thread-pool
     * dispatch, business rules and the squeeze step run only when it is false.
     */
    private boolean isFromRpt() {
        return _ctx.getSpreadManager() != null;
    }



    /**
     * Reads the model's configuration into the flag fields once, so a setting changed mid-run does
     * not affect this instance. Besides the flags it loads the dimension number map, starts both
     * trace stores with new global ids and, for report runs, remembers the first template id.
     */
    public OrgDataCollectService(OrgDCContext _ctx) {
        this._ctx = _ctx;
        spreadManager = _ctx.getSpreadManager();
        if (spreadManager != null) sheet = spreadManager.getBook().getSheet(0);
        collectTime = TimeServiceHelper.now();
        shortNumbers = new HashMap<>();
        dimNumMap = new HashMap<>();
        
        // Every dimension of the model keyed by short number; if two rows share a short number,
        // the later one stays in the map.
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
        		new QFBuilder().add("model.number", "=", _ctx.getModelNum()).toArray()).forEach(e -> {
        	dimNumMap.put(e.getString("shortnumber"), e.getString("number"));
        });
        formulaChecker = new FormulaChecker();
        dtfs = new DataTrace2FromService(_ctx.getModelId(), GlobalIdUtil.genGlobalLongId());
        dtfs_noDim = new  DataTrace2FromNoDimService(_ctx.getModelId(), GlobalIdUtil.genGlobalLongId());
        isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        // A non-empty dcsize setting replaces the default batch size of 10000; a non-numeric value
        // makes Integer.parseInt throw out of the constructor.
        String bcm_dcsize = ConfigServiceHelper.getStringParamNoModel("dcsize"); // 数据采集批量size
        if (!StringUtils.isEmpty(bcm_dcsize)) {
            dcsize = Integer.parseInt(bcm_dcsize);
        }

        // A non-zero tmpId makes calculateGroupByOrg run every remaining template inline rather
        // than on the thread pool, and it labels the log excute writes on failure.
        if (isFromRpt() && _ctx.getAllExcuteTempIds() != null) tmpId = _ctx.getAllExcuteTempIds().get(0);

        // Staging needs both the model setting and a report launch.
        isCalStaging = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isCalStaging") && isFromRpt();

        // CM014's ISSTRINGCHECK child value; excute also pushes it into the context as the
        // ignore-error flag before any calculation.
        isStringCheck = ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(),"CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
        
        // p1 turns on graded error logging, where formula problems are stored as not-count
        // messages and tips are not counted; p2 suppresses the formula value logs in
        // calculateOtherFormula while grading is on.
        Pair<Boolean, Boolean> calErrorLogConfig = ConfigServiceHelper.getCalErrorLogConfig(_ctx.getModelId());
        errorLogLevel = calErrorLogConfig.p1;
        errorloglevelIgnorelog = calErrorLogConfig.p2;

        openBatchCal = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isDistinguish0AndNull");
        isAutoConventMyCompany = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"CM043");   
        isNeedFilterMember = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isOpenFilterMember");   
        isFilterByOrg = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isFilterByOrg");   
        // When set, caculateByTemplate clears the template's cube data before recalculating, for
        // save-by-dim templates whose check result is successful.
        isClearDataBeforeCal = _ctx.isNeedClearData();
        batchCalFormulaSize = ConfigServiceHelper.getBatchCalFormulaSize(_ctx.getModelId());
        isXHEpm = !IntergrationUtil.isXkEpm();
    }
    
    /**
     * Lazily computed list of templates whose page currency flow is already submitted;
     * caculateByTemplate rejects these with an error log and packFormulas skips their formulas.
     */
    public List<Long> getUnCollectTmp() {
    	if (this.unCollectTmp == null)
    		this.unCollectTmp = checkCurrencyMcstatus();
    	return this.unCollectTmp;
    }

    /**
     * Queues a formula for the next template run or for caculateWithoutTmp.
     */
    public void add(AbstractFormula model) {
        formulas.add(model);
    }


    /**
     * Runs the whole collection for the context. Any Throwable from the collection itself becomes
     * a single batch-failure log and a failure count of 1 instead of propagating; the cleanup in
     * finally runs after both success and failure.
     */
    public void excute() {

        try {

            // 是否高效字符型校验
            _ctx.setIgnoreError(isStringCheck);

            // 根据组织集获取没有权限的实体：
            Set<String> notPermEntityNums = DataCollectUtil.getNotPermNumsCache(_ctx.getModelId(), "Entity");
            // Entity numbers the current user may not see, read from a cache; getCalCtx hands them
            // to every calculation context as noPermOrgs.
            _ctx.setNoPermOrgs(notPermEntityNums);
            // Entities whose long number contains RateEntity; every other node maps to null, so
            // the collected set can also hold a single null element.
            _ctx.setRateOgrs(MemberReader.getAllNodeByDimNum("Entity", _ctx.getModelNum()).stream().map(e -> {
            	if(e.getLongNumber().contains("RateEntity")) {
            		return e.getNumber();
            	}
            	return null;
            }).collect(Collectors.toSet()));
            // Counters are copied to the context only when this returns normally; on failure
            // excute reports one failure and leaves the tip and success counts unset.
            calculateGroupByOrg();

            _ctx.setFailacctSum(failacctSum);
            _ctx.setTipLogSum(tipLogSum);
            _ctx.setSuccessacctSum(successacctSum.get());

        } catch (Throwable e) {
            // Failure log tagged with the base org and tmpId, which stays 0 unless this is a
            // report run or a thread-pool child.
            DynamicObject dy = DataCollectServiceHelper.getLog(_ctx, String.format(ResManager.loadKDString("批量取数失败：%s。", "OrgDataCollectService_0", "fi-bcm-business", new Object[0]),
                    DataCollectUtil.getErrorMsg(e)));
            dy.set("org", _ctx.getBaseOrgId());
            dy.set(TEMPLATE, tmpId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
            _ctx.setFailacctSum(1);
        } finally {
            // Any collect record of this org, period and template set still EXECUTING or READY is
            // marked BREAK, so a template interrupted by an exception does not look as if it were
            // still running; records already marked EXECUTED are outside the filter and keep that
            // status.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(MODEL, "=", _ctx.getModelId());
            qfBuilder.add(SCENARIO, "=", _ctx.getScenarioId());
            qfBuilder.add("fy", "=", _ctx.getFyId());
            qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
            qfBuilder.add("org", "=", _ctx.getBaseOrgId());
            qfBuilder.add("template.id", "in", _ctx.getAllExcuteTempIds());
            qfBuilder.add("collectstatus", "in", new char[]{DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index});
            DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_datacollect", "collectstatus,modifydate,modifier", qfBuilder.toArray());
            if (cols != null && cols.length > 0) {
                for (DynamicObject dynamicObject : cols) {
                    dynamicObject.set("collectstatus", DataCollectRecordEnum.BREAK.index);
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    dynamicObject.set(MODIFIER, RequestContext.get().getUserId());
                }
                SaveServiceHelper.save(cols);
            }

            // For grouped runs the batch record gets its end time. A group that does not resolve
            // to exactly one record is logged as an error, though every matching row is still
            // updated.
            if (_ctx.getGroup() != 0) {
                QFilter qFilter = new QFilter("model", "=", _ctx.getModelId())
                        .and("group" ,"=",_ctx.getGroup());

                DynamicObject[] record = BusinessDataServiceHelper.load("bcm_collectrecord", "model, count, remainder, createtime, endtime, group, creator.name"
                        , qFilter.toArray());

                if(record.length > 0){
                    for (DynamicObject dynamicObject : record) {
                        dynamicObject.set("endtime",new Date());
                    }
                    BusinessDataWriter.update(record[0].getDataEntityType(),record);
                }
                if(record.length != 1){
                    logger.error(String.format("bcm_datacollect group error groupid %d count %d" ,
                            _ctx.getGroup(),record.length));
                }

            }
        }

    }

	/**
	 * Marks the single collect record of this org, period and template EXECUTED; modifier is
	 * loaded but not changed here, unlike the BREAK update in excute.
	 */
	private void markComplete(long tmpId) {
        QFBuilder q = new QFBuilder();
        q.add(MODEL, "=", _ctx.getModelId());
        q.add(SCENARIO, "=", _ctx.getScenarioId());
        q.add("fy", "=", _ctx.getFyId());
        q.add(PERIOD, "=", _ctx.getPeriodId());
        q.add("org", "=", _ctx.getBaseOrgId());
        q.add("template.id", "=", tmpId);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,startdate",
                q.toArray());
        dynamicObject.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Calculates queued AcctJudgeFormula objects in two passes over the same list: the first
     * registers each expression with one CalculateService, batchCalculate evaluates them together,
     * and the second reads each result and saves it. Other formula types are skipped. Errors and
     * tips are counted in full, but only the first batchlogsize entries of each list are written.
     */
    private void calculateOtherFormula(long tmpId, int accountreclass, List<AbstractFormula> allformulas, String currency,
                                       Sheet sheet) {
        ICalContext ctx = getCalCtx(accountreclass, tmpId, currency);
        // Sheet values feed cell references in the formulas; caculateWithoutTmp calls this with a
        // null sheet.
        ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        ctx.setProperty("isDistinguish0AndNull", iSDistZeroAndNull);
        CalculateService service = new CalculateService(ctx);
        //设置是否开启取数追溯
        service.setOpenTrace(isOpenTrace);
        Map<String, String> dim2Number = new HashMap<>();
        // dim2Number is the same map the loop below clears and refills for each formula right
        // before its expression is added.
        SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);
        // Lowercased copies of the page members. The loop below overwrites entries in these
        // copies, so the context's own maps are not touched by the row/column overrides.
        Map<Long, Map<String, String>> ctxmap = getTmpMemberMap();
        AtomicInteger success = new AtomicInteger();
        IDNumberTreeNode truePeriod = MemberReader
                .findPeriodMemberById(ctx.getCubeNumber(), Long.valueOf(_ctx.getPeriodId()));
        service.setIgnoreError(isStringCheck);
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
        //用于收集非公式取值错误日志
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        for (AbstractFormula f : allformulas) {
            // Clearing first means every AcctJudgeFormula reaches the registration below, whatever
            // message an earlier pass left on it.
            f.setMsg(null);
            if (!(f instanceof AcctJudgeFormula)) {
                continue;
            }

            String forstr = f.getFormulaStr();
            if (isStringCheck) {
                f.setMsg(null);
            }
            if (StringUtils.isEmpty(f.getMsg())) {
                Map<String, String> c = ctxmap.get(f.getTempleId());
                dim2Number.clear();
                // Row/column members override the page members only when the two arrays line up;
                // otherwise the formula is registered with the page members alone. Overrides stay
                // in the copy, so a later formula of the same template starts from them unless it
                // overrides the same keys.
                if (c != null && f.getRowcolMemNum().length == f.getRowcols().length) {
                    for (int i = 0; i < f.getRowcols().length; i++) {
                        c.put(f.getRowcols()[i].toLowerCase(Locale.ENGLISH), f.getRowcolMemNum()[i]);
                    }
                    dim2Number.putAll(c);
                }
                ((AcctJudgeFormula) f).setResultStatus(service.addCalculateExpress(forstr));
                // The real period number is written back into the context's page map of the
                // template, which later steps read.
                _ctx.getComMemMaps().get(f.getTempleId()).put("Period", truePeriod.getNumber());
            }
        }
        LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin batchCalculate",
                ctx.getOrg(), tmpId));
        service.batchCalculate();
        LOGGER.debug(
                String.format("bcm_calculateByTemplate %s entity's template %s: end batchCalculate", ctx.getOrg(),
                        tmpId));

        // Re-parses each formula's parsed expression with the engine's parser, so its string form
        // can be matched against the keys of getLogMsg.
        AntlrParser parser = new AntlrParser(service.getCalculateEngine().getBigfel());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmpId);
        // Associated-storage members of the model, built once per thread under a fixed cache key.
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache
                .get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(ctx.getCubeNumber()));

        // myCompanyInPage is set only when auto-convert is on and the page carries a MyCompany
        // member; isMyCompanyInPage narrows it to the literal MyCompany member.
        boolean myCompanyInPage = false;
        boolean isMyCompanyInPage = false; //card name MyCompany
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
        }
        Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
        Map<String, String> logMsgMap = service.getLogMsg();
        List<DynamicObject> logMsgs = new ArrayList<>(INIT_TEN);
        // Formula value logs are written only when grading is on, not told to ignore them, and the
        // engine produced any.
        boolean logLevel = !logMsgMap.isEmpty() && errorLogLevel && !errorloglevelIgnorelog;
        for (AbstractFormula f : allformulas) {
            if (!(f instanceof AcctJudgeFormula)) {
                continue;
            }

            if (StringUtils.isEmpty(f.getMsg())) {
                ExpressStatus resultStatus = ((AcctJudgeFormula) f).getResultStatus();
                FelNode accts = parser.parse(resultStatus.getParseExpr());
                if (logLevel) {
                    // A log keyed by the whole expression wins; otherwise, for expressions split
                    // into more than one child, the first child with a log is used and the search
                    // stops.
                    String logStr = logMsgMap.get(accts.toString());
                    if (StringUtils.isNotEmpty(logStr)) {
                        logMsgs.add(getLog(f.getFormulaStr(), logStr, f.getTempleId(), f.getRowcols(),
                                f.getRowcolMemNum(), f.getCellID()));
                    } else if (CollectionUtils.isNotEmpty(resultStatus.getChildParseExpr())
                            && resultStatus.getChildParseExpr().size() > 1) {
                        for (String childExpr : ((AcctJudgeFormula) f).getResultStatus().getChildParseExpr()) {
                            String childLog = logMsgMap.get(childExpr);
                            if (StringUtils.isNotEmpty(childLog)) {
                                logMsgs.add(getLog(f.getFormulaStr(), childLog, f.getTempleId(), f.getRowcols(),
                                        f.getRowcolMemNum(), f.getCellID()));
                                break;
                            }
                        }
                    }
                }

                Object result = f.getResult();
                f.setMsg(null);
                // With string checking on and no evaluation exception, weakCheckFormar may leave a
                // message on the formula; a failure inside it leaves the exception text instead.
                if (isStringCheck) {
                    StringBuffer sb = new StringBuffer();
                    ExpressStatus ex = ((AcctJudgeFormula) f).getResultStatus();
                    if (ex.getException() == null) {
                        try {
                            FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                            f.setMsg(sb.toString());
                            sb.setLength(0);
                        } catch (Exception e) {
                            f.setMsg(e.getMessage());
                            logger.error("parse formal error:\n" + e);
                        }
                    }
                }

                Object res = service.evalExpress(((AcctJudgeFormula) f).getResultStatus());
                DataTraceFrom dc = service.getFormulaForTrace(((AcctJudgeFormula) f).getResultStatus());
                // myCompanyInPage is only ever true together with isAutoConventMyCompany, so the
                // MyCompany rewrite runs for every result that is not an exception, before the
                // value is saved.
                if ((!myCompanyInPage || isAutoConventMyCompany && myCompanyInPage) && !(res instanceof Exception)) {
                    dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
                }
                // Numeric result: a zero becomes null unless zero and null are kept apart. With
                // the flag off, 0.0 is saved as null and not traced, while 12.5 is saved and
                // traced.
                if (res instanceof Number) {
                    double value = ((Number) service.evalExpress(((AcctJudgeFormula) f).getResultStatus())).doubleValue();
                    boolean isZero = false;
                    try {
                        isZero = Double.compare(0, value) == 0;
                    } catch (Exception e) {
                        isZero = false;
                    }
                    if (!iSDistZeroAndNull && isZero) {
                        f.setResult(null);
                    } else {
                        f.setResult(value);
                    }
                    result = value;
                    // A weak-check message produces an error log and no success count; the message
                    // is then cleared, so saveOneSpread still writes the value.
                    if (StringUtils.isNotEmpty(f.getMsg())) {
                        logs.add(getLog(f));
                    } else {
                        success.getAndIncrement();
                    }
                    f.setMsg(null);
                    saveOneSpread(f);
                    if (iSDistZeroAndNull || !isZero) {
                        traceFormula(f, tmpId, dc);
                    }
                } else if (res instanceof Exception) {
                    String msg = DataCollectUtil.getErrorMsg((Exception) res);
                    f.setMsg(msg);
                    collectExceptionLogs(logs, tipLogs, f, res);
                } else if (res == null) {
                    if (iSDistZeroAndNull) {
                        f.setMsg(null);
                        f.setResult(null);
                        saveOneSpread(f);
                        traceFormula(f, tmpId, dc);
                    } else {
                        f.setMsg(ResManager.loadKDString("取值为空。", "OrgDataCollectService_1", "fi-bcm-business", new Object[0]));
                        logs.add(getLog(f));
                    }
                } else {
                    // Non-numeric result. For dimensional runs the cell's data type is looked up
                    // from the page plus row/column members; the DEFAULT, UNCURRENCY and CURRENCY
                    // types reject text with a type-mismatch log and the formula is skipped
                    // without saving or counting.
                    String value = service.evalExpress(((AcctJudgeFormula) f).getResultStatus()).toString();
                    if (_ctx.isHasDim()) {
                        //返回的字符串数据类型
                        Map<String, String> rowColMems = new HashMap<>(INIT_TEN);
                        rowColMems.putAll(comMemMap);
                        for (int i = 0; i < f.getRowcols().length; i++) {
                            rowColMems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
                        }
                        DataTypeEnum typeEnum = CellDataTypeUtil
                                .getCellDataType(_ctx.getModelId(), rowColMems, cachemap);
                        if (DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum
                                || DataTypeEnum.CURRENCY == typeEnum) {
                            logs.add(getLog(f.getFormulaStr(),
                                    String.format(ResManager
                                            .loadKDString("%s的取值与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]),
                                            value), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
                            continue;
                        }
                    }
                    result = value;
                    f.setMsg(null);
                    DataCollectServiceHelper
                            .saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), value,
                                    f.getOrgMemberNum(), _ctx, dcsize);
                    traceFormula(f, tmpId, dc);
                    success.getAndIncrement();
                }
                // Runs without dimensions also hand raw results back through the context, keyed by
                // formula string.
                if (!_ctx.isHasDim()) {
                    _ctx.getResult().put(f.getFormulaStr(), result);
                }
            }
        }
        _ctx.setCachemap(cachemap);
        if (!logs.isEmpty()) {
            // failacctSum counts every error even though the write keeps only the first
            // batchlogsize entries.
            failacctSum += logs.size();
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());//写入公式错误日志
        }
        if (!tipLogs.isEmpty()) {
            // Under graded logging, tips are written but not counted.
            if (!errorLogLevel) {
                tipLogSum += tipLogs.size();
            }
            tipLogs = tipLogs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());//写入提示日志
        }
        // Formula value logs are written but add to no counter.
        if ((!logMsgs.isEmpty())) {
            logMsgs = logMsgs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());//公式中的取值日志
        }
        // Successes of the batch are merged into the shared counter once, at the end.
        successacctSum.set(successacctSum.get() + success.get());
    }

    /**
     * Chooses the member that replaces MyCompany for a formula from its auto-convert mode: NO
     * looks up MyCompany's associated member (or keeps MyCompany), MCNONE gives MCNone, ECUR gives
     * orgNum, and any other mode keeps MyCompany. An association of $Cur folds back to MyCompany.
     * Example: mode ECUR with orgNum E01 yields E01.
     */
    private static String getRedirectMyCompany(Table<String, String, String> assoMembs, AbstractFormula f, String orgNum) {
        String redirectMyCompany = "MyCompany";
        if (PositionInfo.MyCompanyAutoConvent.NO.getIndex() == f.getAutoConvent()) {
            redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs
                    .get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
        } else if (PositionInfo.MyCompanyAutoConvent.MCNONE.getIndex() == f.getAutoConvent()) {
            redirectMyCompany = "MCNone";
        } else if (PositionInfo.MyCompanyAutoConvent.ECUR.getIndex() == f.getAutoConvent()) {
            redirectMyCompany = orgNum;
        }
        if ("$Cur".equals(redirectMyCompany)) {
            redirectMyCompany = "MyCompany";
        }
        return redirectMyCompany;
    }

    /**
     * Builds the calculation context for one template from the org, year, period, scenario and
     * currency of the run. Any non-zero tmpId replaces the passed currency with the context's
     * currency for that id; an id of 1 is the no-template marker used by caculateWithoutTmp and
     * skips the template lookup.
     */
    private ICalContext getCalCtx(int accountareclass, long tmpId, String currency) {
        if (tmpId != 0) {
            currency = _ctx.getCurrency(tmpId);
        }
        ICalContext ctx = new CalContext(_ctx.getModelNum(), _ctx.getOrg(), _ctx.getFyNum(), _ctx.getPeriodNum(),
                _ctx.getScenariodNum(), currency);
        ctx.setProperty("accountreclass", accountareclass);
        // Parent entity number of the org, read from the member tree.
        ctx.setProperty("orgpnumber", MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId()).getParent().getNumber());
        if (_ctx.isIgnoreError()) {
            ctx.setProperty("rptignorerror", true);
        }
        ctx.setProperty("orgId", LongUtil.toLong(_ctx.getOrgId()));
        ctx.setProperty("dcsize",dcsize);
        // The calculation context receives the inverse of the model's cellCal setting.
        ctx.setProperty("cellCal", !ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "cellCal"));
        ctx.setProperty("calErrorLogLevel", errorLogLevel);
        ctx.setProperty("calErrorLogLevelIgnore", errorloglevelIgnorelog);
        if (tmpId != 1) {
            TemplateModel template = TemplateServiceHelper.getTemplateModelById(tmpId);
            ctx.setProperty("template", template.getNumber());
            ctx.setProperty("templateId", tmpId);
            ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),
                    _ctx.getComMemMaps().get(tmpId).get("Process"));
        }
        // The process member is set regardless of the branch above, from the page map stored under
        // tmpId.
        ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),
                _ctx.getComMemMaps().get(tmpId).get("Process"));
        ctx.setProperty("noPermOrgs", _ctx.getNoPermOrgs());
        ctx.setProperty("rateOrgs", _ctx.getRateOgrs());
        return ctx;
    }

    /**
     * Records where a single formula's value came from. Members start from the fixed dimensions of
     * the template's save command, row/column members overlay them, a translation currency is
     * mapped to its converted org and currency, and an Entity given on the row or column finally
     * wins over the converted org. Nothing is recorded when tracing is off or there is no trace
     * object.
     */
    private void traceFormula(AbstractFormula f, long temId, DataTraceFrom dc) {
        if (!isOpenTrace || dc == null) {
            return;
        }

        SaveCommandInfo info = _ctx.getTemCmdInfos().get(temId);
        Map<String, String> mems = new HashMap<>(f.getRowcols().length);
        info.getFixedDimensions().forEach(fix -> mems.put(fix.getName(), fix.getValue()));
        String originalOrg = null;
        for (int i = 0; i < f.getRowcols().length; i++) {
            mems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
            if (f.getRowcols()[i].equals(DimTypesEnum.ENTITY.getNumber())) {
                originalOrg = f.getRowcolMemNum()[i];
            }
        }
        if(CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))){
            Pair<String, String> p = TransMemberUtil
                    .transOrgAndCurbyOrgId(_ctx.getModelId(), _ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()),
                            mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
            mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
            mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
        }
        if (originalOrg != null) {
            mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
        }
        dtfs.saveCellDataTemp(mems, dc, 1);
    }

    /**
     * Copies every template's page members with lowercased dimension keys, e.g. {Entity: E01}
     * becomes {entity: E01}; each call returns fresh maps.
     */
    private Map<Long, Map<String, String>> getTmpMemberMap() {
        Map<Long, Map<String, String>> allmap = new HashMap<>(_ctx.getComMemMaps().size());
        for (Map.Entry<Long, Map<String, String>> mp : _ctx.getComMemMaps().entrySet()) {
            Map<String, String> map = new HashMap<>(mp.getValue().size());
            for (Map.Entry<String, String> m : mp.getValue().entrySet()) {
                map.put(m.getKey().toLowerCase(Locale.ENGLISH), m.getValue());
            }
            allmap.put(mp.getKey(), map);
        }
        return allmap;
    }

    /**
     * 按组织逐个模板执行取数
     */
    public void calculateGroupByOrg() {
        // Either calculates the loose formulas of a template-less run, or walks the templates:
        // ordered ones first, then the rest inline or on the thread pool, saving the logs gathered
        // along the way. NotificationException turns into a tip in both loops; other failures in
        // the ordered loop propagate to excute, while the second loop catches them per template.
        if (_ctx.isWithoutTmp()) {
            caculateWithoutTmp();
        } else {
            // Global switch allowing templates to be spread over the data-collect thread pool.
            boolean openMq = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber());
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
            // The page-member keys serve as the template set only when the context does not have
            // one yet.
            List<Long> tmpids = new ArrayList<>(_ctx.getComMemMaps().keySet());
            // Must precede any template run: it fills reportMap, which caculateByTemplate and
            // sortTmp read.
            this.checkModel(orgNode, tmpids);
            List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
            List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
            // 按排序后的模板依次计算
            for (int i = 0; i < this.getSortTempids().size(); i++) {
                long tmp = this.getSortTempids().get(i);
                if (this._ctx.getAllExcuteTempIds().contains(tmp)) {
                    try {
                        // Each ordered run gets its own trace save id, so traces of repeated runs
                        // stay apart.
                        this.dtfs.setSaveId(GlobalIdUtil.genGlobalLongId());
                        Pair<List<DynamicObject>, List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
                        logs.addAll(logPair.p1);
                        tipLogs.addAll(logPair.p2);
                    } catch (NotificationException e) {
                        DynamicObject log = this.genTip(tmp, e.getLocalizedMessage());
                        tipLogs.add(log);
                    }
                    // Marks a template complete only at its last position. Example: for order [5,
                    // 7, 5], at index 0 lastIndexOf(5) is 2 so nothing is marked; at index 2 the
                    // template is marked.
                    if (getSortTempids().lastIndexOf(tmp) <= i) {
                        this.markComplete(tmp);// 同一个模板可能被执行多次，在最后一次执行后才更新模板状态
                    }
                }
            }
            List<Long> openThreadTmps = new ArrayList<>(16);
            // 处理其余待执行的模板
            for (Long tmp : _ctx.getAllExcuteTempIds()) {
                // 非重新取数时，跳过未被选中的模板
                if (!_ctx.isReCollect() && _ctx.getRealselectTmp() != null && !_ctx.getRealselectTmp().contains(tmp)) {
                    continue;
                }
                // Templates in the ordered list were already handled by the pass above.
                if (getSortTempids().contains(tmp)) {// 已在上个循环中执行的模板，不在这里再执行
                    continue;
                }
                // 开启MQ计算且非报表发起、未指定模板时，模板交由线程池执行
                if (!openMq || isFromRpt() || tmpId != 0) {
                    try {
                        Pair<List<DynamicObject>, List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
                        logs.addAll(logPair.p1);
                        tipLogs.addAll(logPair.p2);
                        this.markComplete(tmp);// 标记模板为已完成
                    } catch (NotificationException e) {
                        DynamicObject log = this.genTip(tmp, e.getLocalizedMessage());
                        tipLogs.add(log);
                        this.markComplete(tmp);
                    } catch (Throwable e) {
                        DynamicObject log = this.genErrorLog(tmp, DataCollectUtil.getErrorMsg(e));
                        logs.add(log);
                        this.markCompleteError(tmp);
                    }
                } else {
                    openThreadTmps.add(tmp);
                }
            }
            // Logs of both passes are written together here; threaded templates write their own
            // logs through their child services.
            if (!logs.isEmpty()) {
                BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
                this.failacctSum += logs.size();
            }
            if (!tipLogs.isEmpty()) {
                BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
                if (!this.errorLogLevel) {
                    this.tipLogSum += tipLogs.size();// 统计提示日志数
                }
            }

            if (!openThreadTmps.isEmpty()) {
                try {
                    // One count per threaded template; each task counts down in finally, so await
                    // returns even when a child fails.
                    CountDownLatch latch = new CountDownLatch(openThreadTmps.size());
                    for (Long tmp : openThreadTmps) {
                        ThreadPoolService.runDataCollectThread(() -> {

                            try {
                                // Child service over a single-template copy of the context; its
                                // counters end up in that copy, not in this instance.
                                OrgDataCollectService ocs =
                                        new OrgDataCollectService(this.getTmpCtx(tmp));
                                ocs.setTmpId(tmp);
                                ocs.excute();
                            } catch (Throwable e) {
                                DynamicObject log = this.genErrorLog(tmp, DataCollectUtil.getErrorMsg(e));
                                logs.add(log);
                                this.markCompleteError(tmp);
                            } finally {
                                latch.countDown();
                            }
                        });
                    }
                    // An interrupt or other failure while waiting becomes a KDBizException with a
                    // shortened trace message.
                    latch.await();
                } catch (Exception e) {
                    throw new KDBizException(
                            "datacollect error" + ThrowableHelper.generatekernelMessage(e, 20));
                }
            }

        }
    }

    /**
     * Description: 生成错误日志
     * 
     * @param tmp 模板id
     * @param e 错误信息
     * @return DynamicObject
     */
    private DynamicObject genErrorLog(Long tmp, String e) {
        // Wraps the error text in the localized batch-failure message and tags the base org and
        // template.
        DynamicObject log = DataCollectServiceHelper.getLog(_ctx,
                String.format(ResManager.loadKDString("批量取数失败：%s。",
                        "OrgDataCollectService_0", "fi-bcm-business", new Object[0]), e));
        log.set("org", _ctx.getBaseOrgId());
        log.set("template", tmp);
        return log;
    }

    /**
     * Description: 创建一个临时的OrgDCContext
     * 
     * @param tmpId 模板id
     * @return OrgDCContext
     */
    private OrgDCContext getTmpCtx(long tmpId) {
        // Single-template copy of the context for a thread-pool child: sorting off so the ordered
        // pass is empty, re-collect on so the selection filter cannot skip the template, and the
        // cache map, no-permission and rate-entity sets shared with this run.
        OrgDCContext dct = new OrgDCContext(
                SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()),
                SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()),
                SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()),
                SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),
                SimpleItem.newOne(_ctx.getOrgId(), _ctx.getOrg()));
        dct.setBaseOrgId(_ctx.getBaseOrgId());
        dct.setWithoutTmp(false);
        dct.setSort(false);
        dct.setReCollect(true);
        dct.setHasDim(_ctx.isHasDim());
        dct.setAllExcuteTempIds(Collections.singletonList(tmpId));
        dct.setRealselectTmp(Collections.singleton(tmpId));
        dct.setGroup(_ctx.getGroup());
        dct.setCachemap(this._ctx.getCachemap());
        dct.setNoPermOrgs(_ctx.getNoPermOrgs());
        dct.setRateOgrs(_ctx.getRateOgrs());
        dct.setNeedClearData(_ctx.isNeedClearData());
        return dct;
    }

	/**
	 * Collects one template for the org and returns its error and tip logs unsaved; the caller
	 * writes them. Steps: mark executing, drop old logs, load or create the report record, load
	 * the spread, gather formulas, optionally clear cube data, recalculate the sheet, save cell
	 * values and traces, run float-area formulas, then save the record and cube data and, outside
	 * reports, run business rules.
	 */
	protected Pair<List<DynamicObject>, List<DynamicObject>> caculateByTemplate(Long tmp) {
		// Started here and ended by debugEnd at the end of the method, so an early return leaves
		// the watch open.
		LOGGER.startWatch();
		long start = System.currentTimeMillis();
		// Set before the old logs are deleted, so the collect record shows EXECUTING for the whole
		// run.
		DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.EXCUTING.index, _ctx.getModelId(),
				_ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getBaseOrgId(), tmp, _ctx.getGroup());
		// Old logs of this org and template go first, even when the run then stops early.
		deleteDateCollectLog(tmp);
		List<DynamicObject> logs = new ArrayList<>(16);
		List<DynamicObject> tips = new ArrayList<>(16);
		Pair<List<DynamicObject>, List<DynamicObject>> errorAndTip = new Pair<>(logs, tips);
		// Templates with a submitted currency flow stop here with one error log and no
		// calculation; the caller still marks them.
		if (getUnCollectTmp().contains(tmp)) {
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx, ResManager.loadKDString("取数失败：默认币或折算币流程状态为已经提交，不能重新执行取数。", "OrgDataCollectService_6", "fi-bcm-business"));
			log.set("org", _ctx.getBaseOrgId());
			logs.add(log);
			errorAndTip.p1.addAll(logs);
			return errorAndTip;
		}
		TemplateModel template = TemplateServiceHelper.getTemplateModelById(tmp);
		DynamicObject record = reportMap.get(template.getId());
		String currency = getCurrency(template);
		// Resolves which org and template the personal template belongs to for this base org.
		Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(_ctx.getModelId(), _ctx.getBaseOrgId(), tmp);
		long mytempalteOrgId = individuationOrgAndTemplate.p1;
		long mytmpId = individuationOrgAndTemplate.p2;
		DynamicObject orgTemplate = MyTemplateUtil.getMyTemplate(_ctx.getModelId(), mytempalteOrgId, mytmpId);
		// 对应币别的编制记录是否存在
		boolean hasReport = true;
		long curid = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), currency).getId();
		// No cached record: it is looked up under a distributed lock keyed by model, scenario,
		// year, period, currency and org, so two runs cannot both create one. If the lock is not
		// obtained within the wait time, record stays null.
		if (record == null) {
			String reportLock = BcmDLockUtil.getReportLockKey(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(),
					_ctx.getPeriodId(), curid, _ctx.getBaseOrgId());
			try (DLock lock = DLock.create(reportLock).fastMode()) {
				if (lock.tryLock(BcmDLockUtil.reportEntityWaitTime)) {
					try {
						DynamicObject[] doc = queryRecord(tmp, currency);
						// No row: a new WEAVING record is created and saved at once. One row: it
						// is reused. Several rows: the template fails with a duplicate-record
						// error.
						if (doc.length == 0) {
							hasReport = false;
							// 新增编制记录
							record = getNewReport(_ctx.getBaseOrgId(), template, orgTemplate);
							// 新增编制记录币别值未赋值时
							if(record.getLong("currency") == 0){
								record.set("currency", curid);
							}
						} else if (doc.length == 1) {
							record = doc[0];
						} else {
							throw new KDBizException(
									ResManager.loadKDString("报表编制记录存在多条。", "OrgDataCollectService_9", "fi-bcm-business"));
						}
					}catch (Exception ex){
						throw new KDBizException(ex.getMessage());
					}finally {
						lock.unlock();
					}
				}
			}
		}
		// Spread data source: for a newly created record, the personal template's data when it has
		// any; otherwise the record's own data, falling back to the template's report data when
		// that is empty. The spread JSON below follows the same rule.
		String data = (!hasReport && orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")))
				? orgTemplate.getString("data")
				: getValue(record, template, "data");
		String json = (!hasReport && orgTemplate != null
				&& !StringUtil.isEmptyString(orgTemplate.getString("spreadjson")))
						? orgTemplate.getString("spreadjson")
						: getValue(record, template, "spreadjson");
		// Outside a report each template builds its own spread, so the previous template's one is
		// dropped here.
		if (!isFromRpt()) {
			spreadManager = null;
			sheet = null;
		}
		if (spreadManager == null) {
			// New personal-template mode for a fresh record whose personal template has no data:
			// start from the template data, overlay the personal formulas and locks, and rebuild
			// the spread JSON from those cells.
			if (!hasReport &&  ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx.getModelId()), "isSupportNewMytemplate")
					&& (orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data")))) {
				spreadManager = JsonSerializerUtil.toSpreadManager(data);
				List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager,
						_ctx.getModelId(), mytmpId, mytempalteOrgId, true);

				sheet = spreadManager.getBook().getSheet(0);
				json = SpecialCalLogic.dealSpreadJson(cells, spreadManager.getBook().getSheet(0).getSheetName(), json);
			} else {
				spreadManager = JsonSerializerUtil.toSpreadManager(data);
				sheet = spreadManager.getBook().getSheet(0);
			}
		}
		Multimap<Long, AbstractFormula> tempformula = HashMultimap.create();
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId());
		// Leaf status of the org, read by checkCellCanCal for every cell.
		leaf = entity.isLeaf();
		boolean isConInput = ConfigServiceHelper.getIsConInput(_ctx.getModelId(),
				IsConInputTypeEnum.FORMULA.getNumber());
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx.getModelId()),
				"isConInputWithOutDim");
		LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin collectFormulas",entity.getNumber(), template.getNumber()));
		// Formulas are collected only for save-by-dim templates, and then only for a leaf org or
		// when consolidated input is allowed without the dimension flag. The list is emptied after
		// copying so it does not carry into the next template.
		if (template.isSaveByDim()) {
			if (leaf || (isConInput && !isConInputWithDim)) {
				collectFormulas(template);
				for (AbstractFormula f : formulas) {
					tempformula.put(f.getTempleId(), f);
				}
				formulas.clear();
			}
		}
		LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish collectFormulas",entity.getNumber(), template.getNumber()));

		// Must run before the sheet calculation: checkCellCanCal skips the FloatExcel cells found
		// here, which collectFloatCal evaluates per pack key instead.
		classifyFloatExcelFormulas(spreadManager, tmp);
		ICalContext ctx = getCalCtx(Integer.parseInt(template.getAccountreclass()), tmp, currency);
		DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
		// Common dimension string derived from the template's page members.
		String commonDimension = dimensionMapModel.getCommonDimen(_ctx.getComMemMaps().get(tmp));
		ctx.setCommonDimension(commonDimension);

		// 公共辅助维度定义
		List<ViewPointDimensionEntry> viewPointDimensionEntries = template.getViewPointDimensionEntries();
		List<PageDimensionEntry> pageDimensionEntries = template.getPageDimensionEntries();
		// Common assist values the template's view-point and page dimensions supply; set on the
		// context only when there are any.
		HashMultimap<String,String> dimMapKeyAsCommonAssist = dimensionMapModel.getDimMapKeyAsCommonAssist(viewPointDimensionEntries, pageDimensionEntries, _ctx.getComMemMaps().get(tmp));
		if(dimMapKeyAsCommonAssist.size() > 0){
			ctx.setProperty("commonAssistDim",dimMapKeyAsCommonAssist);
		}
		// 替换公式取数是否抵消组织参数
		ctx.setProperty("deleteOrg",dimensionMapModel.isReplaceOrg());
		// Lowercased page members; checkCellCanCal copies them into numbers before overlaying a
		// cell's own members.
		Map<String, String> dimmems = SpecialCalLogic.getDim2NumberLowCase(_ctx,
				template.getId(), _ctx.getOrg());
		Map<String, String> numbers = new HashMap<>();
		// numbers starts empty and checkCellCanCal refills it for each cell it accepts, so the
		// handle installed here sees that cell's members.
		SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, numbers);
		SpecialCalLogic.replaceOrgFormula(tempformula.get(tmp), sheet);
		ApiResponseModel checkResult = new ApiResponseModel();
		// The dimension check runs only for report launches with isConInputWithOutDim; otherwise
		// the success flag of a fresh ApiResponseModel decides.
		if(isFromRpt() && isConInputWithDim){
			DimsReq dimsReq = genDimsReq(currency, _ctx);
			checkResult = DataCollectUtils.checkCal(isConInputWithDim,
					template.isSaveByDim(), dimsReq, _ctx.getModelId());
		}
		boolean check = checkResult.isSuccess();
		// Optional clear before calculation, called by reflection on ReportDataUtil.cleanAllData
		// with Entity, Scenario, Year, Period and the page Currency as common dimensions. A
		// non-empty VerifyResult or any failure becomes a tip and the calculation continues.
		if(check && template.isSaveByDim() && isClearDataBeforeCal) {
			try {
				Class aClass = Class.forName("kd.fi.bcm.formplugin.report.util.ReportDataUtil");
				Object instance = aClass.newInstance();
				Method cleanAllData = ReflectionUtils.findMethod(aClass, "cleanAllData", new Class[]{long.class, Map.class, Map.class, OlapSourceEnum.class});
				Map<String, String> dimMap = _ctx.getComMemMaps().get(tmp);
				Map<String, Pair<Long, String>> commonDim = new HashMap<>(16);
				commonDim.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair(_ctx.getOrgId(), _ctx.getOrg()));
				commonDim.put(DimTypesEnum.SCENARIO.getNumber(), Pair.onePair(_ctx.getScenarioId(), _ctx.getScenariodNum()));
				commonDim.put(DimTypesEnum.YEAR.getNumber(), Pair.onePair(_ctx.getFyId(), _ctx.getFyNum()));
				commonDim.put(DimTypesEnum.PERIOD.getNumber(), Pair.onePair(_ctx.getPeriodId(), _ctx.getPeriodNum()));
				String oriCurrency = dimMap.get(DimTypesEnum.CURRENCY.getNumber());
				// Currency id resolved from the page's currency member in the cube.
				commonDim.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), oriCurrency).getId(), oriCurrency));
				VerifyResult vr = (VerifyResult)ReflectionUtils.invokeMethod(cleanAllData, instance, new Object[]{tmp, commonDim, dimMap, OlapSourceEnum.F1});
				if(vr != null && !vr.isEmpty()){
					String msg = String.format(ResManager.loadKDString("清数失败: %s", "OrgDataCollectService_20", "fi-bcm-business"), vr.toString());
					DynamicObject log = genTip(tmp, msg);
					tips.add(log);
				}
			} catch (Throwable cleanError) {
				String msg = String.format(ResManager.loadKDString("清数失败: %s", "OrgDataCollectService_20", "fi-bcm-business"), cleanError);
				DynamicObject log = genTip(tmp, msg);
				tips.add(log);
				LOGGER.error(cleanError);
			}
		}
		// 公式计算
		ReportCalculateHelper.calculateSheet(sheet, ctx,
				cell -> checkCellCanCal(dimmems, numbers, cell, template.isSaveByDim(), isConInput, isConInputWithDim, check),
				errorMsg -> collectErrorLog(tmp, logs, tips, errorMsg));
		// By now calculateSheet has evaluated only the cells accepted by checkCellCanCal, with its
		// errors routed by collectErrorLog into logs or tips.
		LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish calculateSheet",entity.getNumber(), template.getNumber()));
		//计算结果提示
		if(!checkResult.isSuccess()){
			DynamicObject log = genTip(tmp,checkResult.getBackData().toString());
			tips.add(log);
		}
		// 存在已经提交的报表，直接提示信息
		boolean existCommitReport = DataCollectServiceHelper.isExistCommitReport(tmp, _ctx.getBaseOrgId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getCurrencyId(tmp));
		if(existCommitReport){
			DynamicObject log = genTip(tmp, ResManager.loadKDString("报表编制完成或已上报，不能重新执行公式取数。", "OrgDataCollectService_23", "fi-bcm-business"));
			tips.add(log);
			return errorAndTip;
		}
		// collectSheetToSave saves the cell values and returns new lists; the logs and tips
		// gathered so far are appended to them.
		errorAndTip = collectSheetToSave(tmp, template);
		errorAndTip.p1.addAll(logs);
		errorAndTip.p2.addAll(tips);
		// Runs before the spread is serialized into the record, so the serialized data is taken
		// after the trace objects are removed from the cells.
		collectDataTrace(tmp, sheet);
		// Without a record the cell values are already saved but the record cannot be updated, so
		// an error log is returned.
		if(record == null) {
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx, ResManager.loadKDString("取数失败，编制记录为空。", "OrgDataCollectService_19", "fi-bcm-business"));
			log.set("org", _ctx.getBaseOrgId());
			errorAndTip.p1.add(log);
			return errorAndTip;
		}
		// A record in the BACK status is put to status B when recollected.
		if (ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
			record.set("reportstatus", "B");
		}
		// The filter view is left out of the serialized data and put back on the manager right
		// after.
		FilterView filterView = spreadManager.getFilter();
		spreadManager.setFilter(null);
		record.set("data", JsonSerializerUtil.toJson(spreadManager));
		spreadManager.setFilter(filterView);
		record.set("spreadjson", json);
		record.set("modifier", _ctx.getUserId());
		record.set("modifytime", TimeServiceHelper.now());
		record.set("reporttype", ReportType.NORMAL.index);
		reportMap.put(template.getId(), record);
		// Success count before the float formulas, used below to tell whether they added any.
		int beforeflostsus = successacctSum.get();
		// Staging with some success already: the sheet is flagged cic.
		if(isCalStaging && beforeflostsus > 0){
			spreadManager.getBook().getSheet(0).putUserObject("cic", true);
		}
		// Float formulas run only when this template has any and the check result is successful.
		if (tempformula.containsKey(tmp) && checkResult.isSuccess()) {
			Map<String, Long> filterDimSetting = new HashMap<>(10);
			if (isFromRpt()) {
				// Inside a report the first member of each filter dimension serves as its default;
				// outside, the stored default page settings for the template and org are used.
				for (IDimension dimension : spreadManager.getFilter().getFilterDomain().getDimensions()) {
					List<IDimMember> members = dimension.getMembers(); // 获取默认单值
					if (!members.isEmpty()) {
						filterDimSetting.put(dimension.getNumber(), members.get(0).getId());
					}
				}
			} else {
				filterDimSetting = DefaultPageDimSettingUtil.getFilterDimSetting(_ctx.getModelId(), tmp, _ctx.getBaseOrgId(), null);
			}
			// Returns only formulas to log; batch and member-by-member results are saved inside.
			Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = anayFloatAndCaculateFormula(tmp,
					Integer.parseInt(template.getAccountreclass()), tempformula.get(tmp), currency, sheet, filterDimSetting);
			int errorSize = errorAndTips.p1.size();
			if (errorSize > 0) {
				// 出现错误写入取数日志
				saveLog(errorAndTips.p1);
			}
			int tipSize = errorAndTips.p2.size();
			if (tipSize > 0) {
				// 出现提示写入取数日志
				saveTipLog(errorAndTips.p2);
			}
			// 若整个过程无错则累加计算成功数
			if (successacctSum.get() == 0 && errorSize == 0 && tipSize== 0) {
				successacctSum.addAndGet(tempformula.get(tmp).size());
			}
			LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish anayFloatAndCaculateFormula",entity.getNumber(), template.getNumber()));
		}
		// Normal runs save the record with its data. Under staging it is saved only when float
		// formulas added successes, with data and JSON cleared, and its id is put on the sheet as
		// cri.
		if (!isCalStaging) {
			SaveServiceHelper.save(new DynamicObject[]{record});
		} else {
			if (successacctSum.get() > beforeflostsus) {
				record.set("data", null);
				record.set("spreadjson", null);
				SaveServiceHelper.save(new DynamicObject[]{record});
				spreadManager.getBook().getSheet(0).putUserObject("cri", record.getLong("id"));// 编制记录id
			}
		}
		// Cube save for save-by-dim templates that passed the check, when a save command exists
		// for the template.
		if (template.isSaveByDim() && checkResult.isSuccess()) {
			if (_ctx.getTemCmdInfos().containsKey(template.getId())) {
				SaveCommandInfo info = _ctx.getTemCmdInfos().get(template.getId());
				String bpNum = null;
				for (FixedDimension ff : info.getFixedDimensions()) {
					if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
						bpNum = ff.getValue();
					}
				}
				// With a process on the command, a DC currency is replaced by the currency DC
				// translates to for this org, process, year and period.
				if (bpNum != null) {
					for (int i = 0; i < info.getFixedDimensions().size(); ++i) {
						FixedDimension ff = info.getFixedDimensions().get(i);
						if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName()) && "DC".equals(ff.getValue())) {
							info.getFixedDimensions().remove(ff);
							Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(),
									_ctx.getOrgId(), bpNum, "DC", _ctx.getFyId(), _ctx.getPeriodId());
							info.addfixedDimension(
									new String[]{DimTypesEnum.CURRENCY.getNumber(), msg.p2});
						}
					}
				}
				// 存在已经提交的报表，不保存数据
				boolean exist = DataCollectServiceHelper.isExistCommitReport(tmp, _ctx.getBaseOrgId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getCurrencyId(tmp));
				if (exist){
					DynamicObject log = genTip(tmp, ResManager.loadKDString("报表编制完成或已上报，不能重新执行公式取数。", "OrgDataCollectService_23", "fi-bcm-business"));
					tips.add(log);
					return errorAndTip;
				}else {
					// The cell set is removed from the context as it is saved, so a later pass
					// cannot write it again.
					if(_ctx.getTemCellSets().get(template.getId())!=null){
						OlapServiceHelper.saveData(info ,_ctx.getTemCellSets().remove(template.getId()),_ctx.getModelNum(), true, true ,combineType);
					}
				}
				// Buffered multidimensional traces are made permanent after the cube save.
				dtfs.saveCellDataPremanent("fromType_bus");
			}
			// Business rules and the current-period/YTD squeeze run only outside reports.
			if(!isFromRpt()){
				excuteBizRules(currency, template.getId());
				squeezeDataOfCurrPeriodOrYDT(template);
			}
		}
		// Non-dimensional traces are made permanent on every path that reaches the end.
		dtfs_noDim.saveCellDataPremanent("fromType_bus");
		// Duration in milliseconds, tagged with model, org and template.
		BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.DATA_COLLECT,
				ImmutableMap.of("modelId", _ctx.getModelId() + "", "orgNum", _ctx.getOrg(), "templateNum", template.getNumber()),
				System.currentTimeMillis() - start);
		LOGGER.debugEnd(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateByTemplate",_ctx.getOrg(), tmpId));
		return errorAndTip;
	}

    /**
     * 只针对当期和年初计算一级缓存
     */
    private void squeezeDataOfCurrPeriodOrYDT(TemplateModel t ){
        // 表外取数不走此功能

        if (isFromRpt()) {
            return ;
        }
        // Regenerates current-period or YTD data for the template using the context's EC currency;
        // exceptions are logged and do not stop the collect.
        try {
            Pair<Long, String> squeezeModel = Pair.onePair(_ctx.getModelId(), _ctx.getModelNum());// 模型
            Pair<Long, String> squeezeEntity = Pair.onePair(_ctx.getOrgId(), _ctx.getOrg());// 实体
            Pair<Long, String> squeezeFy = Pair.onePair(_ctx.getFyId(), _ctx.getFyNum());// 财年
            Pair<Long, String> squeezePeriod = Pair.onePair(_ctx.getPeriodId(), _ctx.getPeriodNum());// 期间
            Pair<Long, String> squeezeScenario = Pair.onePair(_ctx.getScenarioId(), _ctx.getScenariodNum());// 场景
            Pair<Long, String> squeezeCurrency = Pair.onePair(null, _ctx.getEc()); // 币别暂用EC
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(t, squeezeModel, squeezeEntity, squeezeFy, squeezePeriod,
                    squeezeScenario, squeezeCurrency, false);
        } catch (Exception ex) {
            logger.error("公式取数后执行倒挤失败", ex);
        }
    }

    /**
     * Tip-type log for a template, tagged with the base org.
     */
    private DynamicObject genTip(Long tmp, String msg) {
        DynamicObject log = DataCollectServiceHelper.getLog(_ctx, msg);
        log.set("template", tmp);
        log.set("org", _ctx.getBaseOrgId());// 基础实体ID
        log.set("type", DataCollectLogEnum.TIP.index);

        return  log;
    }

    /**
     * Turns a sheet-calculation error into a log; a non-zero type makes it a tip, zero an error.
     */
    private void collectErrorLog(Long tmp, List<DynamicObject> logs, List<DynamicObject> tips, ErrorMsg errorMsg) {
        DynamicObject log = DataCollectServiceHelper.getLog(_ctx, errorMsg.getError());
        log.set("dims", errorMsg.getDims());
        log.set("datafrom", errorMsg.getFormula());
        log.set("template", tmp);
        log.set("org", _ctx.getBaseOrgId());
        log.set("cellid", errorMsg.getCellid());
        if(errorMsg.getType()!=0){
            log.set("type", errorMsg.getType());
            // 提示页签
            tips.add(log);
        }else{
            // 错误日志
            logs.add(log);
        }
    }

    /**
     * Resolves the currency member for a template. Example: a page Currency of EC or empty gives
     * the context's EC; DC is translated with process EIRpt for this org, year and period; any
     * other member is kept as is.
     */
    private String getCurrency(TemplateModel t) {
        String currency = null;
        if(_ctx.getComMemMaps().get(t.getId())!=null) {
            currency = _ctx.getComMemMaps().get(t.getId())
                    .get(DimTypesEnum.CURRENCY.getNumber());
        }

        // 适配“本位”不需要换算的场景
        if (StringUtils.isEmpty(currency) || "EC".equals(currency)) {
            currency = _ctx.getEc();
        }

        // 兼容历史数据 兼容本位币种
        if ("DC".equals(currency)) {

            Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(),
                "EIRpt", "DC", _ctx.getFyId(), _ctx.getPeriodId());
            currency = msg.p2;
        }
        return currency;
    }

    /**
     *  根据过滤区成员生成维度请求（含自定义维度和分析维度）
     * @param currency 币别
     * @param ctx 上下文
     * @return 维度请求
     */
    private DimsReq genDimsReq(String currency,OrgDCContext ctx){
        // Builds the request for DataCollectUtils.checkCal from the report filter: user-defined
        // dimensions, the CHECKDIMTYPES analysis dimensions, process and audit trail, each only
        // when the filter has a member. A null spread manager is rejected with an exception.
        if(spreadManager == null){
            throw new KDBizException(ResManager.loadKDString("报表模型有问题, 请重新取数。", "OrgDataCollectService_18",
                "fi-bcm-business", new Object[0]));
        }

        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(ctx.getModelId());

        Map<String, String> userDefinedDim2mem = new HashMap<>(16);
        for (String userDefineDim : userDefines.keySet()) {
            String userDefineMem = SpreadMemUtil.getMemFromFilter(spreadManager, userDefineDim);
            if (StringUtils.isNotEmpty(userDefineMem)) {
                userDefinedDim2mem.put(userDefineDim, userDefineMem);
            }
        }

        Map<String, String> checkDim2mem = new HashMap<>(16);
        for (DimTypesEnum checkdimtype: CHECKDIMTYPES) {
            String mem = SpreadMemUtil.getMemFromFilter(spreadManager, checkdimtype.getNumber());
            if (StringUtils.isNotEmpty(mem)) {
                checkDim2mem.put(checkdimtype.getNumber(), mem);
            }
        }
        DimsReq dimsReq =  new DimsReq(ctx.getModelId(), ctx.getModelNum(), ctx.getOrgId(), ctx.getOrg(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId(), currency, userDefinedDim2mem, checkDim2mem);
        String process = SpreadMemUtil.getMemFromFilter(spreadManager, DimTypesEnum.PROCESS.getNumber());
        if (StringUtils.isNotEmpty(process)) {
            dimsReq.setProcess(process);
        }
        String audit = SpreadMemUtil.getMemFromFilter(spreadManager, DimTypesEnum.AUDITTRIAL.getNumber());
        if (StringUtils.isNotEmpty(audit)) {
            dimsReq.setAudit(audit);
        }
        return dimsReq;
    }

    /**
     * Normal-type report records matching the whole context, this template and the currency
     * number.
     */
    private DynamicObject[] queryRecord(Long tmp, String currency) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", _ctx.getModelId());
        qfBuilder.add("scene", "=", _ctx.getScenarioId());
        qfBuilder.add("fyear", "=", _ctx.getFyId());
        qfBuilder.add("period", "=", _ctx.getPeriodId());
        qfBuilder.add("currency.number", "=", currency);
        qfBuilder.add("entity", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", tmp);
        qfBuilder.add("reporttype", "=", ReportType.NORMAL.index);

        return BusinessDataServiceHelper.load("bcm_reportentity",
            "template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype", qfBuilder.toArray());
    }

    /**
     * Deletes every collect log of this org and template, not only those of this period.
     */
    private void deleteDateCollectLog(Long tmp) {
        QFilter deleteQf = new QFilter("org", "=", _ctx.getBaseOrgId());
        deleteQf.and("template","=",tmp);
        DeleteServiceHelper.delete("bcm_datacollectlog", deleteQf.toArray());
    }

    /**
     * 保存单元格的来源追溯数据，保存后移除单元格上的追溯信息
     */
    private void collectDataTrace(Long tmp, Sheet sheet) {
        // Saves the trace left on cells by the sheet calculation, then removes it from each cell.
        // Skipped when tracing is off or under staging.
        if (isOpenTrace && !isCalStaging) {
            HashMap<String, String> periodMap = new HashMap<>(16);
            HashMap<String, String> yearMap = new HashMap<>(16);
            sheet.iteratorCells(cell -> {
                if (cell.getUserObject().containsKey("datatrace")) {
                    if (cell.isMdDataDomain()) {
                        if (cell.getUserObject("datatrace") instanceof DataTraceFrom) {
                            DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
                            // Members start from the template's page map; the cell's own members
                            // overlay them, with relative years and periods made specific.
                            Map<String, String> map = new HashMap<>((Map) _ctx.getComMemMaps().get(tmp));
                            Recorder<String> originalOrg = new Recorder<>(null);
                            cell.getMemberFromUserObject().forEach(m -> {
                                String memb = m.getNumber();
                                map.put(m.getDimension().getNumber(), memb);
                                if (m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                                    originalOrg.setRecord(memb);
                                }
                                if (m.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                                    // 相对财年转换为具体财年
                                    if ("CurrentYear".equals(memb) || "LastYear".equals(memb)) {
                                        String year = memb;
                                        if (yearMap.containsKey(memb)) {
                                            year = yearMap.get(memb);
                                        } else {
                                            year = PeriodUtils.trans2SpecificFy(_ctx.getModelNum(),
                                                    _ctx.getFyNum(), memb).orElse(memb);
                                            yearMap.put(memb, year);
                                        }
                                        map.put(m.getDimension().getNumber(), year);
                                    }
                                } else if (m.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())
                                        && ("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb))) {
                                    // 相对期间转换为具体期间
                                    String period = memb;
                                    if (periodMap.containsKey(memb)) {
                                        period = periodMap.get(memb);
                                    } else {
                                        period = PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(),
                                                _ctx.getPeriodNum(), memb, false).get();
                                        periodMap.put(memb, period);
                                    }
                                    map.put(m.getDimension().getNumber(), period);
                                }
                            });
                            // Org and currency are translated from process and currency; an Entity
                            // named on the cell then replaces the translated org.
                            Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(),
                                    _ctx.getOrgId(), map.get(DimTypesEnum.PROCESS.getNumber()),
                                    map.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                            map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                            map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                            // 单元格上指定了实体时以单元格实体为准
                            if (originalOrg.getRecord() != null) {
                                map.put(DimTypesEnum.ENTITY.getNumber(), originalOrg.getRecord());
                            }
                            dtfs.saveCellDataTemp(map, dc, 1);
                        } else {
                            logger.debug("OrgDataCollectService cell.get(datatrace) class: "
                                    + cell.getUserObject("datatrace").getClass() + " value: "
                                    + cell.getUserObject("datatrace").toString());
                        }
                    } else if (cell.getUserObject("datatrace") instanceof DataTraceFrom) {
                        DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
                        Map<String, String> map = new HashMap<>((Map) _ctx.getComMemMaps().get(tmp));
                        // 非多维区域只保留场景、财年、期间、实体、币别
                        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next().getKey();
                            if (!"Scenario".equals(key) && !"Year".equals(key) && !"Period".equals(key)
                                    && !"Entity".equals(key) && !"Currency".equals(key)) {
                                iterator.remove();
                            }
                        }
                        Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(),
                                _ctx.getOrgId(), map.get(DimTypesEnum.PROCESS.getNumber()),
                                map.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                        map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                        map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                        // Position keys, e.g. row 3, column 5 of template 42 give r3, c5 and t42.
                        map.put("row", "r" + cell.getRow());
                        map.put("col", "c" + cell.getCol());
                        map.put("tmp", "t" + tmp);
                        dtfs_noDim.saveCellDataTemp(map, dc, 1);
                    }
                    // Removed whether or not the trace could be saved.
                    cell.getUserObject().remove("datatrace");
                }
            });
        }
    }

    /**
     * 收集模板中的取数公式
     */
     public void collectFormulas(TemplateModel templateModel) {
        // Gathers the template's collectible formulas. With a personal template they come from its
        // spread or, in new personal-template mode with empty data, from the template data with
        // personal formulas overlaid. Otherwise integration-entity rules for the template and org
        // are packed, followed by the template's own cell formulas.
        Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(_ctx.getModelId(), _ctx.getBaseOrgId(), templateModel.getId());
        long mytempalteOrgId = individuationOrgAndTemplate.p1;
        long mytmpId = individuationOrgAndTemplate.p2;
        DynamicObject orgTemplate = MyTemplateUtil.getMyTemplate(templateModel.getModelId(), mytempalteOrgId, mytmpId);

        if (orgTemplate != null) {

            SpreadManager spreadManager = null;
            //勾选了新参数，使用新版实体模板，使用原始数据处理
            if (ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate")
                    && StringUtil.isEmptyString(orgTemplate.getString("data"))){
                spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
                SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager, templateModel.getModelId(), mytmpId, mytempalteOrgId, true);
            } else {
                String data = orgTemplate.getString("data");
                // A personal template outside new mode must carry data.
                if (StringUtils.isEmpty(data)) {
                    throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "OrgDataCollectService_11",
                            "fi-bcm-business", new Object[0]));
                }
                spreadManager = JsonSerializerUtil.toSpreadManager(data);
            }
            packFormulas(AnalysisFormulaUtil.getFormulaDyo(spreadManager, templateModel.getId(),
                    _ctx.getCurrency(templateModel.getId()),true));
        } else {
            // 获取模板中需要取数的公式
            Set<String> formulaIds =IntergrationUtil.getAcctByTemplateAndOrg(Long.toString(templateModel.getId()), String.valueOf(_ctx.getModelId()), String.valueOf(_ctx.getBaseOrgId()));

            // Rules are queried only when the integration lookup returned ids.
            if(formulaIds.size() > 0){
                QFilter filter = new QFilter("id", "in", formulaIds);
                List<DynamicObject> ruleList = new ArrayList<DynamicObject>(formulaIds.size());
                String fields = "id,datafrom,template,dimkey,membkey,currency,cellid,floatarea";

                ruleList.addAll(QueryServiceHelper.query("bcm_intergration_entity", fields, filter.toArray()));

                packFormulas(ruleList);
            }
            // 获取模板中需要取数的公式 ——带出当前模板单元格
            packFormulas(AnalysisFormulaUtil.getFormulaDyo(JsonSerializerUtil.toSpreadManager(templateModel.getRptData()), templateModel.getId(), _ctx.getCurrency(templateModel.getId()),true));
        }


    }

    /**
     * Parses rule rows into formulas and queues the valid ones with add. Rows with an empty
     * formula or an uncollected template are skipped; rows failing a check are gathered and logged
     * at the end.
     */
    public void packFormulas(List<DynamicObject> ruleList) {
        List<AbstractFormula> failformula = new ArrayList<>(16);
        AccountCheckParser checkParser = new AccountCheckParser();
        Set<String> lossAndCashflowAccountSet = null;
        if (CollectionUtils.isNotEmpty(ruleList)) {
            // Loaded only when there are rows; checkDimMember uses it to reject YTD and
            // current-period mismatches.
            lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
            for (DynamicObject dy : ruleList) {
                String formulaStr = dy.getString("datafrom");
                if (StringUtils.isEmpty(formulaStr)) {
                    continue;
                }
                Long templeteId = dy.getLong("template");
                //不在收集模板，跳过；
                if (getUnCollectTmp() != null && getUnCollectTmp().contains(templeteId)) {
                    continue;
                }
                Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
                // dimkey and membkey are parallel lists split on |, e.g. Account|ChangeType with
                // 1001|@.
                List<String> rowcols = Arrays.asList(dy.getString("dimkey").split("\\|"));
                List<String> rowcolMemNum = Arrays.asList(dy.getString("membkey").split("\\|"));
                //检查取数公式和行列维度成员的逻辑是否合理
                String errormsg = checkDimMember(pageviewdimemberNum, rowcols, rowcolMemNum, lossAndCashflowAccountSet);

                // Parse parameters: year, period and org of the run plus the row's currency.
                Map<String, Object> params = new HashMap<>();

                params.put("fyear", _ctx.getFyNum());
                params.put("period", _ctx.getPeriodNum());
                params.put("orgNum", _ctx.getOrg());
                params.put("currency", dy.getString("currency"));
                // Writes Year, Period, Scenario and Currency into the context's shared page map
                // for the template, which later steps read.
                _ctx.getComMemMaps().get(templeteId).put("Year", _ctx.getFyNum());
                _ctx.getComMemMaps().get(templeteId).put("Period", _ctx.getPeriodNum());
                _ctx.getComMemMaps().get(templeteId).put("Scenario", _ctx.getScenariodNum());
                // With no currency on the row (null or 0) and none on the template, EC is used.
                String cyNumber = _ctx.getCurrency(templeteId);
                //模板上的币种为0时，excel公式已经替换了，这里也要找到替代者
                if ((params.get("currency") == null || "0".equals(params.get("currency").toString())) && (null == cyNumber || cyNumber.isEmpty()))
                    cyNumber = _ctx.getEc();
                _ctx.getComMemMaps().get(templeteId).put("Currency", cyNumber);

                AbstractFormula formulaModel = ParseFormula.parse(formulaStr, params, checkParser);

                //设置模板ID
                formulaModel.setTempleId(templeteId);

                //设置单位、单位编码
                formulaModel.setOrgMemberId(_ctx.getBaseOrgId());
                formulaModel.setOrgMemberNum(_ctx.getOrg());
                if (null != dy.get("cellid"))
                    formulaModel.setCellID(dy.getInt("cellid")); //设置Cell坐标ID

                //过滤掉公式才处理
                if (formulaStr.toLowerCase().startsWith("=v_data") && !formulaStr.contains(".@")) {
                    continue;
                }

                //dimkey为占位值时，说明非浮动区域填写了带@的公式，记为失败
                if ("dimkey".equals(dy.getString("dimkey"))) {
                    // A dimkey of literal dimkey marks a fixed cell holding an @ formula; it is
                    // logged as a definition error.
                    formulaModel.setMsg(ResManager.loadKDString("数据公式定义有误，可能原因是：非浮动区域填写了的带“@”的公式。", "OrgDataCollectService_7", "fi-bcm-business", new Object[0]));
                    formulaModel.setRowcols(rowcols.toArray(new String[0]));
                    formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
                    failformula.add(formulaModel);
                    continue;
                }
                //单元格取数，浮动行没有指定浮动行维度
                if (_ctx.isHasDim() && StringUtils.isEmpty(dy.getString("dimkey"))) {
                    // Dimensional runs need a dimkey; without one the formula is flagged, and
                    // through the errormsg check below it is logged instead of queued.
                    errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：取数公式缺少必要参数，浮动行取数公式缺少核算维度及“@”符号定义。", "OrgDataCollectService_3", "fi-bcm-business", new Object[0]);
                    if (errorLogLevel)
                        formulaModel.setNotCountMsg(errormsg);
                    else
                        formulaModel.setMsg(errormsg);
                }
                //表格成员上有@ 但是公式上没有
                if (null != dy.get("membkey") && dy.getString("membkey").contains("@")) {
                    //浮动角标没有传过来
                    if (!dy.getString("datafrom").contains("@")) {
                        errormsg = ResManager.loadKDString("取数公式定义有误，可能的原因是：浮动报表填写了固定公式。", "OrgDataCollectService_4", "fi-bcm-business", new Object[0]);
                        if (errorLogLevel)
                            formulaModel.setNotCountMsg(errormsg);
                        else
                            formulaModel.setMsg(errormsg);
                    } else
                        formulaModel.setFloatarea(dy.getString("floatarea"));
                }
                //设置行列维度
                formulaModel.setRowcols(rowcols.toArray(new String[0]));
                formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
                // Graded logging stores the message as a not-count message; either way the formula
                // is not queued.
                if (StringUtils.isNotEmpty(errormsg)) {
                    if (errorLogLevel)
                        formulaModel.setNotCountMsg(errormsg);
                    else
                        formulaModel.setMsg(errormsg);
                    failformula.add(formulaModel);
                    continue;
                }

                add(formulaModel);
            } //end for formula

        } //end if has formula

        //按是否有不计算信息分组，分别保存日志
        Map<Boolean, List<AbstractFormula>> formulas = failformula.stream().
                collect(Collectors.groupingBy(f -> f.getNotCountMsg() == null));
        // Partitioned by whether the not-count message is null: true goes to saveUnCountLog, false
        // to saveLog. A missing group is null, which both treat as empty.
        saveUnCountLog(formulas.get(true));
        saveLog(formulas.get(false));
    }

    /**
     * Predicate for account-style functions: ledger formulas qualify when their third argument,
     * quotes removed, contains |@; other functions qualify when the name starts with ACCT.
     */
    private static Predicate startsWithAcct() {
        return e -> {
            String funcionName = ((FunctionExpr) e).getFuncionName();
            if (CollectCalculateHelp.glFormulas.contains(funcionName.toLowerCase())) {
                return ((FunctionExpr) e).getParameters().get(2).toString().replaceAll("\"", "")
                        .contains("|@");
            }
            return funcionName.startsWith("ACCT");
        };
    }

    /**
     * Predicate for functions configured as parameterized float formulas, compared in lowercase.
     */
    private static Predicate containParamFloatFormula() {
        //带参浮动公式函数
        List<String> canFloatFormulaNums = DataCollectUtil.getCanParamFloatFormulaNums();
        return e -> canFloatFormulaNums.contains(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH));
    }

    /**
     * 检查单元格是否可以收集
     */
    private Boolean checkCellCanCal(Map<String, String> dimmems, Map<String, String> numbers, Cell cell, boolean saveByDim, boolean isConInput,
                                    boolean isConInputWithDim, boolean check) {
        // Decides per cell whether the sheet calculation evaluates it, refilling numbers with the
        // member context the formula should see. Cells with a locked formula never calculate.
        if (cell.getUserObject("lockFormula") != null)
            return false;
        // A save-by-dim non-leaf org calculates only with consolidated input allowed, and not
        // inside the multidimensional area when the dimension flag is set.
        if (saveByDim && !leaf) {
            if (!isConInput && !isConInputWithDim)
                return false;
            if (isConInputWithDim && cell.isMdDataDomain())
                return false;
        }

        // v_data cells take the page members overlaid by the cell's own members, and run only when
        // not floating (no .@).
        if (cell.getFormula().toLowerCase().startsWith("v_data")) {
            if (formulaChecker.checkFormulaExits(cell.getFormula())) {
                //用列表达式的维度值替代主页的
                numbers.clear();
                numbers.putAll(dimmems);

                if (cell.isMdDataDomain())
                    for (IDimMember mem : cell.getMemberFromUserObject())
                        numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
            }
            //含浮动的智能填报公式需要运行时取，所以需要过滤
            return !(cell.getFormula().contains(".@"));
        }

        // Float formulas and FloatExcel cells are left to the float-area steps.
        if (CollectCalculateHelp.isFloatFormula(cell.getFormula()))
            return false;
        if (isFloatExcelFormulaCell(cell))
            return false;

        //上下文函数GET_DIM_ATTR()/GetJLEntry()不在此处计算
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).contains("getjlentry"))
            return false;

        //检查是否在不取数公式中
        for (String formula : notCollectFormula) {
            // Formulas starting with rptinfo or rptdate are never collected.
            if (cell.getFormula().trim().startsWith(formula)) {
                return false;
            }
        }
        // For known formulas in the multidimensional area: a failed check blocks the cell,
        // CurrentYear always passes, and Scenario or Year must equal the page member. Example:
        // page Scenario Actual with cell Scenario Budget returns false.
        if (formulaChecker.checkFormulaExits(cell.getFormula())) {
            //用列表达式的维度值替代主页的
            numbers.clear();
            numbers.putAll(dimmems);
            if (cell.isMdDataDomain()) {
                if (!check)
                    return false;
                for (IDimMember mem : cell.getMemberFromUserObject()) {
                    //判断单元格维度成员与公式成员是否一致，一致才允许收集
                    String dimNum = mem.getDimension().getNumber();
                    if (DimTypesEnum.YEAR.getNumber().equalsIgnoreCase(dimNum) && "CurrentYear".equalsIgnoreCase(mem.getNumber())) {
                        numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
                        continue;
                    }
                    if (!CELLDIMS.contains(dimNum) || mem.getNumber().equals(numbers.get(dimNum.toLowerCase(Locale.ENGLISH))))
                        numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
                    else
                        return false;
                }
            }
            return true;
        }

        // Anything else is not collected.
        return false;
    }

    /**
     * 判断是否是浮动的FloatExcel公式单元格
     */
    private boolean isFloatExcelFormulaCell(Cell cell) {
        // Membership test by row,col key against the set filled by classifyFloatExcelFormulas;
        // false whenever batch calculation is off.
        if (!openBatchCal) {
            return false; // 开关关闭，完全不生效
        }
        if (floatExcelCoords.isEmpty()) {
            return false;
        }
        String coord = cell.getRow() + "," + cell.getCol();
        return floatExcelCoords.contains(coord);
    }

    /**
     * 识别第一个sheet中浮动的FloatExcel公式单元格，按区域分组后按依赖关系拓扑排序。
     *
     * 识别规则（必须同时满足）：
     * 1. 单元格有公式
     * 2. 公式不包含"@"字符
     * 3. 不是浮动取数公式
     * 4. 单元格位于浮动区域内
     * 5. 公式可解析，且满足FloatExcel公式候选条件
     *
     * 存在循环引用的区域，其公式记录错误信息并从集合中移除。
     *
     * @param spreadManager SpreadManager实例
     * @param templeteId    模板ID
     */
    private void classifyFloatExcelFormulas(SpreadManager spreadManager, long templeteId) {

        // 清空上一轮识别结果
        floatExcelCoords.clear();
        // Results of the previous template are dropped first, so each template starts clean.
        area2FloatExcelFormulas.clear();
        //关闭开关了则不存在浮动公式
        if (!openBatchCal)
            return;

        // 第一遍：遍历第一个sheet的单元格，识别FloatExcel公式
        Sheet sheet0 = spreadManager.getBook().getSheet(0);
        // First pass: a cell qualifies when it has a formula without @, is not a float formula,
        // lies in a float area, parses, and passes the candidate check.
        sheet0.iteratorCells(cell -> {
            if (!cell.hasFormula()) return;

            String formula = cell.getFormula();

            if (formula.contains("@")) return;
            if (CollectCalculateHelp.isFloatFormula(formula)) return;

            // null means the cell is not in a float area.
            Map<String, String> floatmsg = AnalysisFormulaUtil.getfloatArea(cell.getRow(), cell.getCol(), spreadManager);
            if (floatmsg == null) return;

            List<ReferenceExpr> refs;
            try {
                // Parse failures are logged and the cell is left to normal calculation.
                Expression exp = ExcelFormulaPaserHelper.parse(formula);
                refs = FloatExcelFormulaClassifier.collectCellRefs(exp);
            } catch (Exception e) {
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
                return;
            }

            if (!FloatExcelFormulaClassifier.isFloatExcelFormulaCandidate(cell, floatmsg, spreadManager, refs)) {
                return;
            }

            String coord = cell.getRow() + "," + cell.getCol();
            floatExcelCoords.add(coord);

            FloatExcelFormula fef = new FloatExcelFormula(formula);
            fef.setRow(cell.getRow());
            fef.setCol(cell.getCol());
            fef.setTempleId(templeteId);
            fef.setOrgMemberId(_ctx.getBaseOrgId());
            fef.setOrgMemberNum(_ctx.getOrg());

            fef.setFloatarea(floatmsg.get("area"));
            List<String> dimKeys = new ArrayList<>(16);
            List<String> membKeys = new ArrayList<>(16);
            // Float-area entries other than area and floatindex become the formula's dimension and
            // member arrays.
            for (Map.Entry<String, String> entry : floatmsg.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("area".equals(key) || "floatindex".equals(key)) continue;
                dimKeys.add(key);
                membKeys.add(value);
            }
            fef.setRowcols(dimKeys.toArray(new String[0]));
            fef.setRowcolMemNum(membKeys.toArray(new String[0]));

            fef.setCellName(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));

            List<FloatExcelFormula.CellRef> cellRefs = new ArrayList<>(16);
            for (ReferenceExpr ref : refs) {
                // Each reference keeps the referenced cell's formula, or an empty string for a
                // plain cell, so injectCellValues can find its value by formula.
                Cell refCell = sheet0.getCell(ref.row, ref.col);
                String refFormula = (refCell != null && refCell.hasFormula()) ? refCell.getFormula() : "";
                cellRefs.add(new FloatExcelFormula.CellRef(ref.row, ref.col, refFormula));
            }
            fef.setReferencedCellRefs(cellRefs);

            String area = floatmsg.get("area");
            area2FloatExcelFormulas.computeIfAbsent(area, k -> new ArrayList<>()).add(fef);

        });

        // 第二遍：按区域分组后，按依赖关系拓扑排序
        Map<String, FloatExcelFormula> coord2Formula = new HashMap<>(16);
        // Lookup across all areas, used by topoSort to resolve dependencies between FloatExcel
        // formulas.
        for (List<FloatExcelFormula> list : area2FloatExcelFormulas.values()) {
            for (FloatExcelFormula f : list) {
                coord2Formula.put(f.getRow() + "," + f.getCol(), f);
            }
        }

        for (Map.Entry<String, List<FloatExcelFormula>> entry : area2FloatExcelFormulas.entrySet()) {
            List<FloatExcelFormula> sorted = FloatExcelFormulaClassifier.topoSort(
                    entry.getValue(), coord2Formula);
            // A cycle returns null: the area's formulas get a circular-reference message and their
            // cells go back to normal calculation, since isFloatExcelFormulaCell no longer matches
            // them.
            if (sorted == null) {
                // 有环，这些公式不能批量计算，从集合中移除
                for (FloatExcelFormula f : entry.getValue()) {
                    f.setMsg(ResManager.loadKDString("单元格存在循环引用，请检查公式。", "RefFormulaHandler_2", "fi-bcm-business", new Object[0]));
                    floatExcelCoords.remove(f.getRow() + "," + f.getCol());
                }
                entry.getValue().clear();
            } else {
                entry.setValue(sorted);
            }
        }

        if (!floatExcelCoords.isEmpty() ) {
            LOGGER.info("FloatExcel公式识别完成: " + floatExcelCoords.size() + "个, " + area2FloatExcelFormulas.size() + "个area");
        }
    }

    /**
     * 将内存中 sheet 的属性和取值按单元格保存，如果存在错误则填充到日志
     *
     * @param tmp          当前模板
     * @param t            模板模型
     */
    protected Pair<List<DynamicObject>, List<DynamicObject>> collectSheetToSave(Long tmp, TemplateModel t) {
        // Saves values the sheet calculation produced and builds logs for errors. Multidimensional
        // cells with non-float formulas, or v_data without .@, are checked, MyCompany-adjusted,
        // type-checked and saved; other cells only log exceptions or count successes.
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        //获取损益科目科目类型
        Set<String> lossAndCashflowAccountSet =  getLossAndCashflowAccountType(_ctx.getModelId());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        Map<String, DataTypeAcctCacheInfo> cachemap = this._ctx.getCachemap();

        String cube = MemberReader.findModelNumberById(t.getModelId());
        Table<String, String,String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        boolean myCompanyInPage = false;
        String  redirectMyCompany = "";
        boolean entityInPage = false;

        // 判断主体是否在不同维中
        List<ViewPointDimensionEntry> viewDimension = t.getViewPointDimensionEntries();
        // Entity counts as on the page when any view-point, page or page-property entry carries
        // it.
        if (!viewDimension.isEmpty()) {
            for (ViewPointDimensionEntry dimEntry : viewDimension) {
                if (null != dimEntry.getDimension()) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            List<PageDimensionEntry> pageDimension = t.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            for (PageDimPropEntry v : t.getPagePropEntries()){
                Dimension dimension = v.getDimension() ;
                if (dimension != null && DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())){
                    entityInPage = true;
                }
            }
        }
        // With auto-convert and a literal MyCompany page member, the redirect target is its
        // associated member; $ECur becomes the org when Entity is on the page, and $Cur folds back
        // to MyCompany.
        if(isAutoConventMyCompany){
            if (comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
                myCompanyInPage = true;
                if ("MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()))){
                    // 我的公司关联 主体时，取数到我的公司的单元格要修改为相应的主体 这样子取到的就是原本取到的
                    redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                    if ("$ECur".equals(redirectMyCompany) && entityInPage ) {//关联的是组织
                        redirectMyCompany = this._ctx.getOrg();
                    }
                    if ("$Cur".equals(redirectMyCompany)) {
                        redirectMyCompany = "MyCompany";
                    }
                }
            }
        }
        boolean finalMyCompanyInPage = myCompanyInPage;
        String finalRedirectMyCompany = redirectMyCompany;
        boolean finalEntityInPage = entityInPage;
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula()) {
                // Cell id from the user object, 0 when absent.
                int cid = cell.getUserObject("cid", 0);
                String formula = cell.getFormula();
                //非浮点型数据则存储
                if (cell.isMdDataDomain() && (!CollectCalculateHelp.isFloatFormula(formula) || (cell.getFormula().toLowerCase().startsWith("v_data") && !cell.getFormula().contains(".@")))) {
                    List<String> rowcols = new ArrayList<>();
                    List<String> rowcolMemNum = new ArrayList<>();
                    cell.getMemberFromUserObject().forEach(m -> {
                        rowcols.add(m.getDimension().getNumber());
                        rowcolMemNum.add(m.getNumber());
                    });
                    // Also turns relative years and periods in rowcolMemNum into specific ones
                    // before saving.
                    String errormsg = checkDimMember(this._ctx.getComMemMaps().get(t.getId()), rowcols, rowcolMemNum, lossAndCashflowAccountSet);
                    //维度存在时才取数
                    if (StringUtils.isNotEmpty(errormsg)) {
                        logs.add(getLog(cell.getFormula(), errormsg, tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid));
                    } else if (cell.getValue() instanceof Exception) {
                        DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp,
                                rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid);
                        collectExceptionLogs(logs, tipLogs, cell, log);
                    } else {
                        Object value = cell.getValue();
                        if(isAutoConventMyCompany ){
                            // mycompany的值也需要在本地还原
                            if (finalMyCompanyInPage && StringUtils.isNotEmpty(finalRedirectMyCompany)) {
                                // The page MyCompany is appended as a row/column member: the
                                // redirect target, or for $ECur without Entity on the page, the
                                // cell's own Entity member.
                                if (finalEntityInPage ){//关联的是组织
                                    rowcolMemNum.add( finalRedirectMyCompany );
                                }
                                else if ("$ECur".equals(finalRedirectMyCompany)){//当"MyCompany"关联的是"$ECur",我的公司为组织导致的循环关联的情况
                                    int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber() );
                                    rowcolMemNum.add( rowcolMemNum.get(index) );
                                }
                                else {//复杂类型
                                    rowcolMemNum.add( finalRedirectMyCompany );
                                }
                                rowcols.add( DimTypesEnum.MYCOMPANY.getNumber() );
                            }
                            //不在同一维度的处理
                            if(!finalMyCompanyInPage){
                                int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                                if(myCompanyIndex != -1 && "MyCompany".equals(rowcolMemNum.get(myCompanyIndex))) {
                                    String rediectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                                    if ("$ECur".equals(rediectMyCompany) ){//关联的是组织
                                        if(finalEntityInPage) {
                                            rediectMyCompany = this._ctx.getOrg();
                                        }//故其他维度取出来肯定不是动态，所以else到此即可
                                        else {
                                            int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                            rediectMyCompany = rowcolMemNum.get(index);
                                        }
                                    }
                                    if( "$Cur".equals(rediectMyCompany) ){
                                        rediectMyCompany = "MyCompany";
                                    }
                                    rowcolMemNum.set(myCompanyIndex, rediectMyCompany);
                                }
                            }
                        }
                        //非数值的取值需校验单元格数据类型
                        if (cell.getValue() != null && !(cell.getValue() instanceof Number)) {
                            Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
                            memberFromUserObjectDimNumbers.putAll(comMemMap);
                            int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                            if(myCompanyIndex != -1) {//防止越界
                                memberFromUserObjectDimNumbers.put(DimTypesEnum.MYCOMPANY.getNumber(), rowcolMemNum.get(myCompanyIndex));
                            }
                            DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(t.getModelId(), memberFromUserObjectDimNumbers, cachemap);
                            if (DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum) {
                                logs.add(getLog(cell.getFormula(), String.format(ResManager.loadKDString("%s的取值与单元格数据类型不一致。",
                                        "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(),
                                        cell.getRow()), cid));
                                cell.setValue(null);
                                return;
                            }
                        }else if(!this.iSDistZeroAndNull && cell.getValue()!=null && ((Number)cell.getValue()).doubleValue() == 0){
                            value = null;//不区分零值与空值时，值为0按空值入库
                        }
                        //如果模板没有开启分期采集 意味着需要入库
                        if(!this.isCalStaging){
                            DataCollectServiceHelper.saveSpreadData(t.getId(), rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), value,
                                    this._ctx.getOrg(), this._ctx, dcsize);
                        }else{
                            //否则做标记，数据存入csv文件再入库
                            cell.setUserObject("csv", true);
                        }
                        successacctSum.incrementAndGet();
                    }

                } else if (cell.getValue() instanceof Exception) {
                    DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cid);
                    collectExceptionLogs(logs, tipLogs, cell, log);
                    cell.setValue(null);
                } else if (!CollectCalculateHelp.isFloatFormula(formula)) {
                    successacctSum.incrementAndGet();
                }
                // Exception values never stay on a cell, so they are not serialized into the
                // record.
                if (cell.getValue() instanceof Exception) {
                    cell.setValue(null);
                }
            }
        });
        this._ctx.setCachemap(cachemap);
        return new Pair<>(logs, tipLogs);
    }

    /**
     * Notification results become tips, anything else an error log.
     */
    private void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, AbstractFormula f, Object res) {
        if(res instanceof NotificationException) {
            tipLogs.add(getTipLog(f));
        } else {
            logs.add(getLog(f));
        }
    }

    /**
     * Same split for cells, also writing the type on the log.
     */
    private static void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, Cell cell, DynamicObject log) {
        if(cell.getValue() instanceof NotificationException) {
            log.set("type", DataCollectLogEnum.TIP.index);
            tipLogs.add(log);
        } else {
            log.set("type", DataCollectLogEnum.ERROR.index);
            logs.add(log);
        }
    }

    /**
     * Runs RPT_ONLY temporary-save rules for process EIRpt, then for ERAdj only when the first
     * returns true.
     */
    private void excuteBizRules(String cur, long tid){
        BizRuleExecParam eiprtParam = getBizRuleExecParam(cur, "EIRpt");
        logger.debug("Report_Refresh, EIRpt exec start");
        boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY,tid, BizRuleExecMethodEnum.TEMP_SAVE,eiprtParam);
        logger.debug("Report_Refresh, EIRpt exec end");
        if(bizRuleExcResult) {
            BizRuleExecParam eradjParam = getBizRuleExecParam(cur, "ERAdj");
            logger.debug("Report_Refresh, ERAdj exec start");
            BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, tid, BizRuleExecMethodEnum.TEMP_SAVE, eradjParam);
            logger.debug("Report_Refresh, ERAdj exec end");
        }
    }

    /**
     * Common parameters Entity, year, period, scenario, currency and the given process, each as id
     * and number.
     */
    private BizRuleExecParam getBizRuleExecParam(String cur, String process) {
        BizRuleExecParam p = new BizRuleExecParam(_ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), cur);
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), _ctx.getOrg());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFyId(), _ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriodId(), _ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, _ctx.getScenarioId(), _ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(_ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    /**
     * Record field, falling back to the template's spreadjson or data when empty.
     */
    private String getValue(DynamicObject record, TemplateModel t, String field) {
        String value = record.getString(field);
        if (StringUtils.isEmpty(value)) {
            if ("spreadjson".equals(field)) {
                value = t.getRptSpreadJson();
            }
            else if ("data".equals(field)) {
                value = t.getRptData();
            }
        }
        return value;
    }

    /**
     * 验证并获取需要计算的台账对象
     */
    private void checkModel(IDNumberTreeNode orgNode, List<Long> tmpids) {
        // Fills the template set when the context has none and loads reportMap once per instance.
        if (this._ctx.getAllExcuteTempIds() == null) {
            this._ctx.setAllExcuteTempIds(tmpids);
        }
        if (reportMap == null)
            reportMap = DataCollectServiceHelper.getReports( this._ctx, orgNode.getId(), orgNode.getNumber(), this._ctx.getAllExcuteTempIds());
    }

    /**
     * Template-less run: formulas grouped by org number, each group calculated with id 1 as the
     * no-template marker and no sheet; currency comes from the page map stored under id 0 when
     * present.
     */
    private void caculateWithoutTmp() {
        Multimap<String, AbstractFormula> orgformula = HashMultimap.create();
        for (AbstractFormula f : formulas) {
            orgformula.put(f.getOrgMemberNum(), f);
        }
        for (String org : orgformula.keySet()) {
            String cur = null;
            if (this._ctx.getComMemMaps().containsKey(0l)){
                cur = this._ctx.getComMemMaps().get(0l).get(DimTypesEnum.CURRENCY.getNumber());
            }
            calculateOtherFormula(1l, 0, Lists.newArrayList(orgformula.get(org)), cur, null);
        }
    }

    /****
     * 创建报表台账并保存, 状态为编制中
     * @param orgTemplate 前一条组织模板数据
     */
    private DynamicObject getNewReport(long orgId, TemplateModel t, DynamicObject orgTemplate) {

        // New record in the WEAVING status, with data from the personal template or the template's
        // report data; it is saved at once and reportMap keeps the saved instance.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        record.set("fyear", _ctx.getFyId());
        record.set("period", _ctx.getPeriodId());
        record.set("scene", _ctx.getScenarioId());
        record.set("currency", _ctx.getCurrencyId(t.getId()));
        record.set("entity", orgId);
        record.set("model", _ctx.getModelId());
        record.set("template", t.getId());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", TimeServiceHelper.now());
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        String data = orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")) ? orgTemplate.getString("data") : getValue(record, t, "data");
        record.set("data", data);

        Object[] save = BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
        reportMap.put(t.getId(), (DynamicObject) save[0]);
        return (DynamicObject) save[0];
    }

    /****
     * 根据提示对象构建提示日志,
     * @param f 生成台账时，根据公式创建的抽象类
     */
    private DynamicObject getTipLog(AbstractFormula f) {
        // Tip variant of getLog, carrying the formula's message.
        DynamicObject log = getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(),
                f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
        log.set("type", DataCollectLogEnum.TIP.index);

        return log;
    }

    private DynamicObject getLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(),
                f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
    }

    /**
     * Log built from the not-count message instead of the regular one.
     */
    private DynamicObject getUnCountLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getNotCountMsg(), f.getTempleId(),
                f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
    }

    /**
     * 获取日志对象
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String point, int cellid) {
        // Error log with a ready-made dims text, here a cell position.
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        log.set("dims", point);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    /**
     * 获取错误日志对象
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, error, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.ERROR.index);
    }

    /**
     * 获取提示日志对象
     */
    private DynamicObject getTipLog(String formula, String tip, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, tip, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.TIP.index);
    }

    /**
     * Builds a log whose dims text is the page description followed by ,short:member for each
     * row/column pair, e.g. Account 1001 appends the Account short number and :1001. Mismatched
     * array lengths return the base log with no dims and the ERROR type, whatever type was asked
     * for.
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid, char type) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        StringBuilder dims = new StringBuilder(getDimensionText(tmpId, this._ctx.getOrg()));
        if (rowcolMemNum.length != rowcols.length) {
            return log;
        }
        for (int i = 0; i < rowcols.length; i++) {
            dims.append(',').append(DimTypesEnum.getShortNumberByNumber(rowcols[i])).append(':').append(rowcolMemNum[i]);
        }
        log.set("dims", dims.toString());
        log.set("type", Character.valueOf(type));
        return log;
    }

    /**
     * Common log fields; error text longer than 2000 characters is cut to 2000.
     */
    private DynamicObject packLog(String formula, String error, long tmpId, int cellid) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", Long.valueOf(this._ctx.getModelId()));
        log.set("collecttime", this.collectTime);
        log.set("collector", this._ctx.getUserId());
        log.set("fy", Long.valueOf(this._ctx.getFyId()));
        log.set("period", Long.valueOf(this._ctx.getPeriodId()));
        log.set("scenario", Long.valueOf(this._ctx.getScenarioId()));
        if (StringUtils.isNotEmpty(error)) {
            log.set("error", (error.length() > 2000) ? error.substring(0, 2000) : error);
        }
        log.set("datafrom", formula);
        log.set("template", Long.valueOf(tmpId));
        log.set("org", Long.valueOf(this._ctx.getBaseOrgId()));
        log.set("cellid", Integer.valueOf(cellid));
        log.set("type", Character.valueOf(DataCollectLogEnum.ERROR.index));
        log.set("logtype", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType());
        return log;
    }

    /**
     * Saves the value only when the formula has no message; a failing save sets a save-failed
     * message on it.
     */
    private void saveOneSpread(AbstractFormula f) {
        try {
            if (StringUtils.isEmpty(f.getMsg())) {
                DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getResult(), f.getOrgMemberNum(), this._ctx, this.dcsize);
            }
        } catch (Exception e) {
            f.setMsg(ResManager.loadKDString("存入报表失败", "OrgDataCollectService_8", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Writes one error log per formula and counts all of them.
     */
    public void saveLog(List<AbstractFormula> formulas) {
        if (CollectionUtils.isEmpty(formulas))
            return;
        List<DynamicObject> logs = new ArrayList<>(16);
        formulas.forEach(f -> logs.add(getLog(f)));
        if (!logs.isEmpty()) {
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(),
                    logs.toArray());
        }
        this.failacctSum += formulas.size();
    }

    /**
     * Not-count logs are written but not counted.
     */
    public void saveUnCountLog(List<AbstractFormula> formulas) {
        if (CollectionUtils.isEmpty(formulas))
            return;
        List<DynamicObject> logs = new ArrayList<>(16);
        formulas.forEach(f -> logs.add(getUnCountLog(f)));
        if (!logs.isEmpty()) {
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(),
                    logs.toArray());
        }
    }

    public int getFailacctSum() {
        return this.failacctSum;
    }

    public int getSuccessacctSum() {
        return this.successacctSum.get();
    }

    public List<AbstractFormula> getFormulas() {
        return this.formulas;
    }

    /**
     * Accumulates expanded float formulas for one template and calculates them through
     * calculateOtherFormula once dcsize is reached; run must be called at the end to flush the
     * remainder.
     */
    protected class BatchFormulaList {
        private List<AbstractFormula> acctFloatList = new ArrayList<>();
        private long tmp;
        private int accountreclass;
        private String currency;
        private Sheet sheet;

        int size() {
            return this.acctFloatList.size();
        }

        BatchFormulaList(long tmp, int accountreclass, String currency, Sheet sheet) {
            this.tmp = tmp;
            this.accountreclass = accountreclass;
            this.currency = currency;
            this.sheet = sheet;
        }

        void add(AbstractFormula formula) {
            this.acctFloatList.add(formula);
            checkAndRun();
        }

        void addAll(Collection<? extends AbstractFormula> c) {
            this.acctFloatList.addAll(c);
            checkAndRun();
        }

        // calculates the pending formulas once the batch size is reached
        private void checkAndRun() {
            // Checked after each add: with dcsize 10000 the 10000th add triggers a run, and an
            // addAll pushing 15000 at once runs all 15000 in one batch.
            if (this.acctFloatList.size() >= dcsize)
                run();
        }

        private void run() {
            if (!this.acctFloatList.isEmpty()) {
                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin calculateOtherFormula", _ctx.getOrg(), tmpId));
                calculateOtherFormula(this.tmp, this.accountreclass, this.acctFloatList, this.currency, this.sheet);
                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateOtherFormula", _ctx.getOrg(), tmpId));
                // Cleared only after calculation has finished.
                this.acctFloatList.clear();
            }
        }
    }

    /**
     * Non-account float formula with exactly one float dimension: each member replaces every @ in
     * the formula and the member key. Example: member M1 turns A|@ into A|M1. Any other dimension
     * count adds nothing.
     */
    public static void analyNotAcctFormula(BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs) {
        if (dimToMembs.size() == 1) {
            for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
                for (String floatMember : entry.getValue()) {
                    String datafrom = formula.getFormulaStr();
                    datafrom = datafrom.replaceAll("@", floatMember);
                    String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
                    membkey = membkey.replaceAll("@", floatMember);
                    AbstractFormula dy = getFloatFormula(formula, datafrom, membkey);
                    acctFloatList.add(dy);
                }
            }
        }
    }

    /**
     * Expands a formula over several float dimensions, one per recursion layer. At each layer the
     * dimension's mapped parameter, written as param|@, is replaced by each member, and the member
     * replaces that dimension's entry. Two dimensions with 2 and 3 members give 6 formulas; a
     * missing mapping logs the formula and stops that branch.
     */
    public static void analyParamFloatFormula(List<String> dims, Map<String, Set<String>> dim2mems, Map<String, List<String>> dim2params, AbstractFormula formula, int layer, BatchFormulaList resultFormulas, List<AbstractFormula> logs) {
        int dimSize = dims.size();
        if (layer == dimSize)
            return;
        String formulaStr = formula.getFormulaStr();
        String dim = dims.get(layer);
        List<String> params = dim2params.get(dim);
        int paramIndex = getParamIndex(formula, logs, formulaStr, params);
        if (paramIndex == -1)
            return;
        String param = params.get(paramIndex);
        String regex = param + "\\|@";
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> rowcols = Arrays.asList(formula.getRowcols());
        int index = rowcols.indexOf(dim);
        int layerIndex = dimSize - 1;
        for (String mem : dim2mems.get(dim)) {
            String tmpFormula = formulaStr.replaceAll(regex, param + "|" + mem);
            String[] cloneRowColMem = rowcolMemNum.clone();
            cloneRowColMem[index] = mem;
            AbstractFormula newFormula = getFloatFormula(formula, tmpFormula, cloneRowColMem);
            if (layer == layerIndex) {
                resultFormulas.add(newFormula);
                continue;
            }
            analyParamFloatFormula(dims, dim2mems, dim2params, newFormula, layer + 1, resultFormulas, logs);
        }
    }

    /**
     * First parameter whose param|@ appears in the formula. Returns -1 after logging when there
     * are no parameters, when @ appears without a mapped one, or when no @ exists.
     */
    private static int getParamIndex(AbstractFormula formula, List<AbstractFormula> logs, String formulaStr, List<String> params) {
        if (CollectionUtils.isEmpty(params))
            return returnErrorIndex(formula, logs,
                    ResManager.loadKDString("参数缺少维度映射。", "OrgDataCollectService_14", "fi-bcm-business", new Object[0]));
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if (formulaStr.contains(param + "|@"))
                return i;
        }
        if (formulaStr.contains("@"))
            return returnErrorIndex(formula, logs,
                    ResManager.loadKDString("参数缺少维度映射。", "OrgDataCollectService_14", "fi-bcm-business", new Object[0]));
        return returnErrorIndex(formula, logs,
                ResManager.loadKDString("维度缺少参数映射。", "OrgDataCollectService_16", "fi-bcm-business", new Object[0]));
    }

    private static int returnErrorIndex(AbstractFormula formula, List<AbstractFormula> logs, String msg) {
        AbstractFormula logDy = genFormulaLog(formula, formula.getFormulaStr(), msg);
        logs.add(logDy);
        return -1;
    }

    /**
     * Builds an expanded formula with its members taken from a |-separated key.
     */
    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String membkey) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(membkey.split("\\|"));
        return formulaModel;
    }

    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String[] cloneRowColMem) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(cloneRowColMem);
        return formulaModel;
    }

    /**
     * Copies template, org, row/column dimensions, cell id and auto-convert mode from the base;
     * member arrays are set by the caller, and float area and messages are not carried over.
     */
    private static AbstractFormula genFormula(AbstractFormula baseFormula, String datafrom) {
        AbstractFormula formulaModel = ParseFormula.parse(datafrom, baseFormula.getParams(), new AccountCheckParser());
        formulaModel.setTempleId(baseFormula.getTempleId());
        formulaModel.setOrgMemberId(baseFormula.getOrgMemberId());
        formulaModel.setOrgMemberNum(baseFormula.getOrgMemberNum());
        formulaModel.setRowcols(baseFormula.getRowcols());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setAutoConvent(baseFormula.getAutoConvent());
        return formulaModel;
    }

    /**
     * Routes float formulas of a template: those with @ in a float area get their MyCompany mode
     * and go to batch collection or the member-by-member path, the rest go straight to
     * calculateOtherFormula through BatchFormulaList. Returns formulas to be logged as errors and
     * tips.
     */
    private Pair<List<AbstractFormula>, List<AbstractFormula>> anayFloatAndCaculateFormula(final long tmp, final int accountreclass,
                                                                                           Collection<AbstractFormula> allformulas, final String currency,
                                                                                           final Sheet sheet, Map<String, Long> filterDimSetting) {
        LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin anayFloatAndCaculateFormula", this._ctx.getOrg(), tmp));
        // Starts as every formula; groupFloatFormula removes the float ones, leaving those flushed
        // at the end.
        List<AbstractFormula> allFloatFormulas = new ArrayList<>(allformulas);
        List<AbstractFormula> formulaByoldVersion = new ArrayList<>(16);
        List<AbstractFormula> formulaByNewBatchAcct = new ArrayList<>(16);


        DimensionMapModel dimensionMapModel = new DimensionMapModel(this._ctx.getModelId());
        // Ledger dimension to BCM dimension mapping of the model.
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        final HashMap<String, Integer> formulaArea2AutoConvent = new HashMap<>(16);


        allformulas.forEach(f -> {
            String floatarea = f.getFloatarea();

            if (StringUtils.isNotEmpty(floatarea)) {
                // Placeholders; the area lookup assigns its own copies of these parameters.
                final BasePointInfo base = null;
                PositionInfo position = null;
                if (f.getFormulaStr().contains("@")) {
                    setMyCompanyAutoConvent2formula(formulaArea2AutoConvent, f, floatarea, base, position);

                    groupFloatFormula(formulaByoldVersion, allFloatFormulas, formulaByNewBatchAcct, f);
                }
            }
        });


        CommonParam commonParam = new CommonParam();
        String year = "";
        String org1 = this._ctx.getOrg();
        String cube = MemberReader.findModelNumberById(this._ctx.getModelId());


        commonParam.setCube(cube);
        if (this.isNeedFilterMember) {
            try {
                String fyNum = this._ctx.getFyNum();


                // Drops the first two characters of the year number, e.g. FY2024 gives 2024; a
                // parse failure is caught and logged below, leaving the parameters partly filled.
                year = fyNum.substring(2);
                commonParam.setComFy(Integer.parseInt(year));

                String periodNum = this._ctx.getPeriodNum();
                if (PeriodUtils.isStandardPeriod(periodNum)) {
                    // Quarter and half-year periods use the period's expmonth.
                    if (periodNum.contains("Q_Q") || periodNum.contains("HF"))



                    {
                        QFilter modelFilter = new QFilter("model", "=", this._ctx.getModelId());
                        QFilter periodnumberFilter = new QFilter("number", "=", periodNum);
                        DynamicObject periodObj = QueryServiceHelper.queryOne("bcm_periodmembertree", "expmonth, effmonth", new QFilter[] {periodnumberFilter, modelFilter});
                        commonParam.setComPeriod(periodObj.getString("expmonth"));
                    } else {
                        commonParam.setComPeriod(PeriodUtils.trans2IntPeriod(periodNum).toString());
                    }
                } else if (NumberUtils.isNumber(periodNum)) {
                    try {
                        int periodInt = Integer.parseInt(periodNum);
                        commonParam.setComPeriod(String.valueOf(periodInt));
                    } catch (Exception e) {
                        commonParam.setComPeriod(periodNum);
                    }
                } else {
                    commonParam.setComPeriod(periodNum);
                }

                String oriPeriod = this._ctx.getPeriodNum();
                // A mapped period with one value replaces the period; two comma-separated values
                // become a scope range with the adjust flag; other shapes are ignored.
                Map<String, String> dimMemMapByNum4Period = DataCollectUtils.getDimMemMapByNum(this._ctx.getModelId(), Collections.singletonList(oriPeriod), "Period");
                if (!oriPeriod.equals(dimMemMapByNum4Period.get(oriPeriod))) {
                    String replacePeriod = dimMemMapByNum4Period.get(oriPeriod);
                    if (!replacePeriod.contains(",")) {
                        commonParam.setComPeriod(replacePeriod);
                        commonParam.setScopePeriods(null);
                    } else {
                        String[] periods = replacePeriod.split(",");
                        if (periods.length == 2) {
                            commonParam.setScopePeriods(Arrays.asList(new String[] {periods[0], periods[1]}));
                            commonParam.setAdjustPeriod(true);
                        }
                    }
                }
                // Book type of the org and its mapped org number for the filter lookups.
                Long orgId = MemberReader.findEntityMemberByNum(cube, org1).getId();
                String accountBookType = SpecialCalLogic.getAccountBookType(orgId);
                commonParam.setBookTypeNumber(accountBookType);

                Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(this._ctx.getModelId(), Collections.singletonList(org1), "Entity");
                commonParam.setOrgNumber(dimMemMapByNum.get(org1));
            } catch (Exception e) {
                logger.error(e);
            }
        }

        // Float dimension numbers and their member mappings for the template.
        Set<String> floatDimNumber = AnalysisFormulaUtil.getFloatDimNumber(tmp);
        Map<String, Map<String, String>> memberMappings = AnalysisFormulaUtil.getMemberMapping(floatDimNumber, this._ctx.getModelId());


        // Batch formulas, split under filtering into those that opt out of member filtering and
        // those that need it.
        if (formulaByNewBatchAcct.size() > 0) {
            List<AbstractFormula> needFilterFormula = new ArrayList<>(16);
            List<AbstractFormula> notNeedFilterFormula = new ArrayList<>(16);
            if (this.isNeedFilterMember) {
                for (AbstractFormula formula : formulaByNewBatchAcct) {
                    AtomicBoolean containNotFilter = new AtomicBoolean(false);
                    CollectCalculateHelp.functionTypeCheck(formula.getFormulaStr(), containNotFilter, CollectCalculateHelp.containNotNeedFilterMember());
                    if (containNotFilter.get()) {
                        notNeedFilterFormula.add(formula);
                        continue;
                    }
                    needFilterFormula.add(formula);
                }
                if (CollectionUtils.isNotEmpty(notNeedFilterFormula)) {
                    collectFloatCal(tmp, accountreclass, currency, notNeedFilterFormula, glDimToBcmDim, filterDimSetting, commonParam, false, memberMappings);
                }

                if (CollectionUtils.isNotEmpty(needFilterFormula)) {
                    collectFloatCal(tmp, accountreclass, currency, needFilterFormula, glDimToBcmDim, filterDimSetting, commonParam, true, memberMappings);
                }
            } else {
                collectFloatCal(tmp, accountreclass, currency, formulaByNewBatchAcct, glDimToBcmDim, filterDimSetting, commonParam, false, memberMappings);
            }
        }


        BatchFormulaList acctFloatList = new BatchFormulaList(tmp, accountreclass, currency, sheet);

        List<AbstractFormula> logs = new ArrayList<>(16);
        List<AbstractFormula> tipLogs = new ArrayList<>(16);
        // Member-by-member formulas grouped by float area.
        Map<String, List<AbstractFormula>> formulaByFloatArea = (Map)formulaByoldVersion.stream().collect(Collectors.groupingBy(formula -> formula.getFloatarea()));
        for (Map.Entry<String, List<AbstractFormula>> area2formulas : formulaByFloatArea.entrySet()) {
            String floatArea = area2formulas.getKey();
            // Float members per dimension of this area, restricted by the filter settings.
            Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(tmp, floatArea, filterDimSetting);
            List<AbstractFormula> formulas = area2formulas.getValue();
            for (AbstractFormula formula : formulas) {
                Map<String, List<String>> floatDim2ParamMap = AnalysisFormulaUtil.getFloatDim2ParamMap(this._ctx.getModelId());
                List<List<String>> dimValue = new ArrayList<>();
                // Each formula of the area is expanded into acctFloatList, which calculates in
                // dcsize batches as it fills.
                Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = generateFloatAcctDy(glDimToBcmDim, acctFloatList, formula, dimToMembs, dimValue, floatDim2ParamMap, this.isNeedFilterMember, commonParam, this.isFilterByOrg, memberMappings, this.isXHEpm);

                logs.addAll(errorAndTips.p1);
                tipLogs.addAll(errorAndTips.p2);
            }
        }
        // Non-float formulas join the queue and run flushes whatever is left.
        acctFloatList.addAll(allFloatFormulas);
        acctFloatList.run();
        return new Pair(logs, tipLogs);
    }

    /**
     * 将不同的公式分类
     */
    private void groupFloatFormula(List<AbstractFormula> floatAcctList,
                                   List<AbstractFormula> acctList,
                                   List<AbstractFormula> batchCalList,
                                   AbstractFormula f) {
        // Batch path when batch calculation is on and the formula allows it; otherwise the
        // member-by-member path.
        if (openBatchCal && CollectCalculateHelp.canBatchCal(f)) {
            batchCalList.add(f);
        } else {
            floatAcctList.add(f);//非批量计算的还是走老流程
        }
        acctList.remove(f);
    }

    /**
     * 设置MyCompany的公式的穿透方式。
     */
    private void setMyCompanyAutoConvent2formula(
            HashMap<String, Integer> formulaArea2AutoConvent,
            AbstractFormula f, String floatarea,
            BasePointInfo base, PositionInfo position) {
        // The MyCompany mode is looked up once per float area and reused for later formulas of
        // that area.
        if (formulaArea2AutoConvent.containsKey(floatarea)) {
            f.setAutoConvent(formulaArea2AutoConvent.get(floatarea));
        } else {
            collectFormulaArea2MyCompanyConvent(formulaArea2AutoConvent, f, floatarea, base,
                    position);
        }
    }

    /**
     * 填充MyCompany自动穿透方式至f与formulaArea2AutoConvent根据base区域信息与position 位置信息.
     */
    private void collectFormulaArea2MyCompanyConvent(HashMap<String, Integer> formulaArea2AutoConvent, AbstractFormula f,
                                                     String floatarea, BasePointInfo base, PositionInfo position) {
        //在网格的区域中查找浮动区域对应的base信息
        for (PositionInfo positionInfo : this.spreadManager.getAreaManager().getPostionInfoSet()) {
            // Finds the base point whose original range contains the float area.
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String spreadArea = basePointInfo.getOriginalDynaRange();
                if (SpreadAreaUtil.isInArea(floatarea, spreadArea)) {
                    base = basePointInfo;
                    position = positionInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        // No matching base point: the formula gets an error message and no mode.
        if (base == null) {
            //找不到浮动区域
            f.setMsg("Float area not exist");
            return;
        }
        // 行列中有MyCompany
        boolean myCompanyInRowCol = Arrays.asList(f.getRowcols()).contains(DimTypesEnum.MYCOMPANY.getNumber());
        if (myCompanyInRowCol) {//MyCompany浮动、隐藏且取自Entity时按ECUR穿透，否则不穿透
            BasePointInnerLineInfo mcLine = base.getBasePointInnerLineInfo().stream()
                    .filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
            // MyCompany on the row or column: ECUR only when its line floats, is hidden and takes
            // members from Entity; -1 otherwise.
            if (null != mcLine && mcLine.isFloated() && mcLine.isIshide() && ("Entity").equals(mcLine.getNumberfrom())) {
                f.setAutoConvent(PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                formulaArea2AutoConvent.put(floatarea, PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
            } else {
                f.setAutoConvent(-1);
                formulaArea2AutoConvent.put(floatarea, -1);
            }
        } else {
            // Otherwise the base point's configured mode when auto-convert is on, -1 when off.
            if (isAutoConventMyCompany) {
                int autoConvent = base.getMyCompanyAutoConvent(position).getIndex();
                f.setAutoConvent(autoConvent);
                formulaArea2AutoConvent.put(floatarea, autoConvent);
            } else {
                f.setAutoConvent(-1);
                formulaArea2AutoConvent.put(floatarea, -1);
            }
        }
    }

    /**
     * 制造批量公式上下文的方法
     *
     * @param tmp              模版id
     * @param batchCalList     批量计算公式列表
     * @param glDimToBcmDim    总账与BCM维度映射
     * @param filterDimSetting 过滤维度的配置
     */
    protected void collectFloatCal(long tmp, int accountreclass, String currency, List<AbstractFormula> batchCalList,
                                   Map<String, String> glDimToBcmDim, Map<String, Long> filterDimSetting,
                                   CommonParam commonParam, boolean isNeedFilterMember,
                                   Map<String, Map<String, String>> memberMappings) {
        //相同的浮动区域分在一组
        Map<String, List<AbstractFormula>> formulaByArea = batchCalList.stream()
                .collect(Collectors.groupingBy(formula -> formula.getFloatarea()));
        //浮动区域，分浮动区域获取浮动维度、成员等信息（组内不同区域获取的浮动维度、成员等信息肯定是相同的）
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(tmp);
        // <float area,<float dim, member scope>> 不同的浮动区域的浮动维度和成员可能是不同的
        Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope =
                formulaByArea.keySet().stream().collect(Collectors.toMap(area -> area,
                        area -> AnalysisFormulaUtil.getFloatDimmScope(templateModel, area)));

        // Areas sharing float dimensions and scopes form a group served by one calculate service
        // and one set of pack keys.
        Map<String, List<String>> sameScopeArea = groupAreaByFloatDim(area2scope);
        LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: " +
                "finish groupAreaByFloatDim %d", _ctx.getOrg(), tmp, sameScopeArea.size()));

        //模型内所有关联存储成员
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel",
                () -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getModelNum()));
        //页面维中是否包含MyCompany维度
        boolean myCompanyInPage = false;
        //页面维的MyCompany成员是否为MyCompany本身，而非具体成员
        boolean isMyCompanyInPage = false;
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
        }
        List<AbstractFormula> failFormula = Lists.newArrayList();
        List<AbstractFormula> tipFormula = Lists.newArrayList();
        List<DynamicObject> logs = new ArrayList<>(16);
        List<DynamicObject> tips = new ArrayList<>(16);
        Table<String, String, String> param2BcmDim = AnalysisFormulaUtil.getParam2BcmDim(_ctx.getModelId());
        for (List<String> areas : sameScopeArea.values()) {
            List<AbstractFormula> formulaList = new ArrayList<>(16);
            for (String area : areas) {
                formulaList.addAll(formulaByArea.get(area));
            }
            RefParamResult refParamResult = new RefParamResult();
            if (isNeedFilterMember) {
                refParamResult = CollectCalculateHelp.packRefParam4filter(formulaList, glDimToBcmDim, filterDimSetting,
                        commonParam, isFilterByOrg, memberMappings, this.batchCalFormulaSize);
            } else {
                refParamResult = CollectCalculateHelp.packRefParam(formulaList, glDimToBcmDim, param2BcmDim, filterDimSetting,
                        commonParam.getOrgNumber(), isFilterByOrg, memberMappings);
            }
            refParamResult.setPageDims(_ctx.getComMemMaps());
            // No reference or float parameters for the group: only its first formula is marked
            // failed and the group is skipped.
            if (MapUtils.isEmpty(refParamResult.getRefParam()) && MapUtils.isEmpty(refParamResult.getFloatParam())) {
                AbstractFormula abstractFormula = formulaList.get(0);
                abstractFormula.setMsg(ResManager.loadKDString("无匹配的“浮动成员”，请检查“公式”和“维度映射“配置。",
                        "OrgDataCollectService_17", "fi-bcm-business", new Object[0]));
                failFormula.add(abstractFormula);
                continue;
            }

            CollectCalculateService collectCalculateService = getCollectCalculateService(tmp, accountreclass, currency,
                    refParamResult);
            // Registers each area's formulas; formulas with prior messages or registration errors
            // go to the fail or tip lists.
            List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = addBatchFormula(formulaByArea, failFormula,
                    tipFormula, areas, collectCalculateService);
            //批量采集计算
            collectCalculateService.calculateCollect();
            //采集的结果集
            Map<String, Object> collectResultSet = collectCalculateService.getCollectResultSet();
            //key为公式key，value为公式参数对应采集index
            Map<String, Integer> formulaKey2ParamIndex = collectCalculateService.getFormulaKey2ParamIndex();
            // Maps collected results back to each formula per pack key.
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult, param2BcmDim);
            for (Pair<List<ExpressStatus>, List<AbstractFormula>> statusAndBatchFormul : statusAndBatchFormuls) {
                List<ExpressStatus> statusList = statusAndBatchFormul.p1;
                List<AbstractFormula> batchCalFromula = statusAndBatchFormul.p2;

                // Pack keys are the member combinations found in the collected results.
                List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList,
                        batchCalFromula, collectResultSet, _ctx.getModelId(),
                        refParamResult.getGlMem2BcmMems(), failFormula, formulaKey2ParamIndex,
                        param2BcmDim, memberMappings);

                //有效性校验部分
                batchCalFromula = checkCM014(batchCalFromula);
                // An area left empty after the CM014 filter is skipped.
                if (batchCalFromula.isEmpty()) {
                    continue;
                }

                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish batchCaculateFormula, statusListSize %d",
                        _ctx.getOrg(), tmp, batchCalFromula.size()));
                HashMap<String, String> protoComMems = new HashMap<>(16);
                Map<String, String> comMems = _ctx.getComMemMaps().get(tmp);
                for (Map.Entry<String, String> entry : comMems.entrySet()) {
                    String dim=entry.getKey();
                    if (ObjectUtils.equals(dim,batchCalFromula.get(0).getRowcols())) {
                        continue;
                    }
                    protoComMems.put(dim, entry.getValue());
                }

                //按公式索引缓存公式的维度信息
                Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(INIT_TEN);
                for (int i = 0; i < batchCalFromula.size(); i++) {
                    Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFromula.get(i).getFormulaStr());
                    index2formulaGlDim.put(i, pair);
                }
                //整组公式的Entity维度成员是否为浮动（"@"）
                boolean isEntityFloat = false;
                //entity维度索引
                int entityIndex = -1;
                // The group's Entity counts as floating when the first formula's Entity member is
                // @; entityIndex is its position.
                if (!batchCalFromula.isEmpty()) {
                    AbstractFormula f = batchCalFromula.get(0);
                    ArrayList<String> rowcolList = new ArrayList<>(INIT_TEN);
                    String[] rowcols = f.getRowcols();
                    CollectionUtils.addAll(rowcolList, rowcols);
                    entityIndex = rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber());
                    if (entityIndex != -1) {
                        ArrayList<String> rowcoMemlList = new ArrayList<>(INIT_TEN);
                        String[] rowcolMemNum = f.getRowcolMemNum();
                        CollectionUtils.addAll(rowcoMemlList, rowcolMemNum);
                        String entityNum = rowcoMemlList.get(entityIndex);
                        isEntityFloat = "@".equals(entityNum);
                    }
                }
                // Fixed Entity: MyCompany is rewritten on the formulas once, before the pack-key
                // loop.
                if (!isEntityFloat) {//一般非浮动公司的场景，MyCompany直接处理。
                    for (AbstractFormula f : batchCalFromula) {
                        if (myCompanyInPage && (!myCompanyInPage || !isAutoConventMyCompany)) {//非穿透的情况就直接找行列的MycCompany
                            continue;
                        }
                        dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
                    }
                }
                //提示信息记录
                Map<String, Pair<String, String>> tipLogMsg = collectCalculateService.getTipLogMsg();
                // Tips from the service are written at once; saveTip clears the list afterwards.
                if (!tipLogMsg.isEmpty()) {
                    for (Map.Entry<String, Pair<String, String>> key2tip : tipLogMsg.entrySet()) {
                        Pair<String, String> formula2tip = key2tip.getValue();
                        tips.add(getTipLog(formula2tip.p1, formula2tip.p2,
                                tmp, new String[]{}, new String[]{}, 0));
                    }
                    tipLogMsg.clear();
                    saveTip(tips);
                }

                //非提示类的错误信息记录为错误日志
                Map<String, Pair<String, String>> notTiperrorLogMsg = collectCalculateService.getNotTipErrorLogMsg();
                // Other service errors are written through saveTip too, so they add to tipLogSum
                // and the list is cleared.
                if (!notTiperrorLogMsg.isEmpty()) {
                    for (Map.Entry<String, Pair<String, String>> key2tip : notTiperrorLogMsg.entrySet()) {
                        Pair<String, String> formula2tip = key2tip.getValue();
                        logs.add(getLog(formula2tip.p1, formula2tip.p2, tmp,
                                new String[]{}, new String[]{}, 0));
                    }
                    notTiperrorLogMsg.clear();
                    saveTip(logs);
                }

                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: packKyesSize : %d个",
                        _ctx.getOrg(), tmp, packKeys.size()));
                //收集当前区域组中所有的浮动Excel公式
                List<FloatExcelFormula> allFloatExcels = new ArrayList<>();
                // FloatExcel formulas of all areas in the group, and their cell names.
                Set<String> floatExcelCellNames = new HashSet<>(16);
                for (String area : areas) {
                    List<FloatExcelFormula> floatExcels = area2FloatExcelFormulas.get(area);
                    if (floatExcels != null && !floatExcels.isEmpty()) {
                        allFloatExcels.addAll(floatExcels);
                    }
                }
                for (FloatExcelFormula ef : allFloatExcels) {
                    floatExcelCellNames.add(ef.getCellName());
                }

                Map<String, Object> packKeyCellValue = new HashMap<>(Math.max(16, batchCalFromula.size()));
                //对每一个packKey，按statusList顺序取值
                for (IPackKey key : packKeys) {
                    // For each pack key the service is reset and all formulas re-registered, so
                    // results belong to that key only.
                    statusList.clear();
                    packKeyCellValue.clear();
                    collectCalculateService.reset();
                    collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
                    for (AbstractFormula formula : batchCalFromula) {
                        statusList.add(collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr()));
                    }
                    // Org member of this key for floating Entity, otherwise empty.
                    String orgNum = getOrgNum(batchCalFromula, isEntityFloat, entityIndex, (PackKey)key);
                    for (int i = 0; i < statusList.size(); i++) {
                        AbstractFormula formula = batchCalFromula.get(i);
                        String[] rowcols = formula.getRowcols();
                        String[] rowcolMemNum = formula.getRowcolMemNum();
                        // @ members replaced by the key's members.
                        String[] dimMems = fillDimMems(rowcolMemNum, (PackKey)key);
                        if (!myCompanyInPage || (myCompanyInPage && isAutoConventMyCompany)) {
                            // With floating Entity, MyCompany is resolved per key against that
                            // key's org.
                            if (isEntityFloat && StringUtils.isNotEmpty(orgNum)) {
                                Pair<List<String>, List<String>> pair = dealMycompanyByRowCol(assoMembs,
                                        myCompanyInPage, isMyCompanyInPage,
                                        orgNum, formula, rowcols, dimMems);
                                rowcols = pair.p1.toArray(new String[0]);
                                dimMems = pair.p2.toArray(new String[0]);
                            }
                        }
                        String formulaStr = formula.getFormulaStr();
                        Object value = collectCalculateService.evalExpress(statusList.get(i), key, handle);
                        // An exception result marks the formula failed and skips its save.
                        if (value instanceof Exception) {
                            formula.setMsg(((Exception) value).getMessage());
                            failFormula.add(formula);
                            continue;
                        }
                        collectValue2Olap(tmp, rowcols, logs, dimMems, formulaStr, value);
                        collectTraceData(statusList.get(i), collectCalculateService, protoComMems,
                                rowcols, dimMems, index2formulaGlDim.get(i), glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim, value);
                        //错误日志收集
                        collectErrorMesg(tmp, logs, tips, statusList, collectCalculateService, i, rowcols, dimMems, formulaStr);
                        // Value kept by formula text for FloatExcel references within this key.
                        packKeyCellValue.put(formulaStr, value);
                    }
                    // 浮动Excel公式：将同一packKey的采集值注入book，再逐单元格取值
                    if (!allFloatExcels.isEmpty()) {
                        // FloatExcel step: the underlying service is cleared, referenced cells get
                        // this key's values, and each FloatExcel formula is evaluated under its
                        // cell name so they can reference each other.
                        CalculateService floatCs = collectCalculateService.get_cs();
                        floatCs.clear();
                        injectCellValues(floatCs, allFloatExcels, floatExcelCellNames, packKeyCellValue, sheet);
                        List<ExpressStatus> floatStatusList = new ArrayList<>(16);
                        for (FloatExcelFormula ef : allFloatExcels) {
                            floatStatusList.add(floatCs.addCalculateExpress4Book(ef.getFormulaStr(), ef.getCellName()));
                        }
                        floatCs.batchCalculate();
                        for (int fi = 0; fi < floatStatusList.size(); fi++) {
                            FloatExcelFormula ef = allFloatExcels.get(fi);
                            try {
                                Object excelValue = floatCs.evalExpress(floatStatusList.get(fi));
                                if (excelValue instanceof Exception) {
                                    ef.setMsg(ThrowableHelper.generatekernelMessageInfo((Exception) excelValue, 20));
                                    failFormula.add(ef);
                                    continue;
                                }
                                String[] efRowcols = ef.getRowcols();
                                // Members are filled from the same key as the batch formulas.
                                String[] efDimMems = fillDimMems(ef.getRowcolMemNum(), (PackKey)key);
                                if (!myCompanyInPage || (myCompanyInPage && isAutoConventMyCompany)) {
                                    if (isEntityFloat && StringUtils.isNotEmpty(orgNum)) {
                                        Pair<List<String>, List<String>> pair = dealMycompanyByRowCol(assoMembs,
                                                myCompanyInPage, isMyCompanyInPage,
                                                orgNum, ef, efRowcols, efDimMems);
                                        efRowcols = pair.p1.toArray(new String[0]);
                                        efDimMems = pair.p2.toArray(new String[0]);
                                    }
                                }
                                collectValue2Olap(tmp, efRowcols, logs, efDimMems, ef.getFormulaStr(), excelValue);
                            } catch (Exception e) {
                                ef.setMsg(e.getMessage());
                                failFormula.add(ef);
                            }
                        }
                    }
                    // Fallback count when nothing has counted yet and no logs were built: every
                    // formula of the group.
                    if (successacctSum.get() == 0 && logs.size() == 0) {
                        successacctSum.addAndGet(formulaList.size());
                    }
                }
            }
            LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's %s template finish packKey calculate",
                    _ctx.getOrg(), tmp));
        }
        // Failures and tips of all groups are written once at the end.
        saveFailLog(failFormula, logs);
        saveTipLog(tipFormula, tips);
    }

    /**
     * Seeds the calculation with values of the cells FloatExcel formulas reference, by cell name.
     * Cells that are FloatExcel themselves or already set are skipped. A value comes from this
     * key's result for the cell's formula prefixed with =, else the sheet cell's value, else zero.
     * Example: a referenced cell whose formula matches a batch formula takes that formula's
     * result; a plain cell takes its sheet value.
     */
    private void injectCellValues(CalculateService cs, List<FloatExcelFormula> floatExcels, Set<String> floatExcelCellNames, Map<String, Object> packKeyCellValue, Sheet sheet) {
        // inject normal cells values by pack key
        for (FloatExcelFormula ef : floatExcels) {
            if (ef.getReferencedCellRefs() == null)
                continue;
            for (FloatExcelFormula.CellRef cellRef : ef.getReferencedCellRefs()) {
                String cellName = ExcelUtils.xy2Pos(cellRef.getCol(), cellRef.getRow());
                if (floatExcelCellNames.contains(cellName)) {
                    continue;
                }
                // 如果已经包含，不用重新计算
                if (cs.getResultMap().containsKey(cellName)) continue;

                Object val = packKeyCellValue.get("=" + cellRef.getRefFormulaStr());
                if (val == null) {
                    try {
                        Cell refCell = sheet.getCell(cellRef.getRow(), cellRef.getCol());
                        if (refCell != null)
                            val = refCell.getValue();
                    } catch (Exception e) {
                        val = null;
                    }
                }
                if (val == null) {
                    val = BigDecimal.ZERO;
                }
                cs.getResultMap().put(cellName, val);
            }
        }
    }

    /**
     * One status/formula pair per area, in area order.
     */
    private List<Pair<List<ExpressStatus>, List<AbstractFormula>>> addBatchFormula(Map<String, List<AbstractFormula>> formulaByArea, List<AbstractFormula> failFormula, List<AbstractFormula> tipFormula, List<String> areas, CollectCalculateService collectCalculateService) {
        List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = new ArrayList<Pair<List<ExpressStatus>, List<AbstractFormula>>>(INIT_TEN);
        for (String area : areas) {
            List<ExpressStatus> statusList = new ArrayList<ExpressStatus>(INIT_TEN);
            List<AbstractFormula> batchCalFromula = new ArrayList<AbstractFormula>(INIT_TEN);
            collectCalFormula(formulaByArea.get(area), collectCalculateService, statusList, batchCalFromula, failFormula,tipFormula);
            Pair<List<ExpressStatus>, List<AbstractFormula>> pair = new Pair<List<ExpressStatus>, List<AbstractFormula>>(statusList, batchCalFromula);
            statusAndBatchFormuls.add(pair);
        }
        return statusAndBatchFormuls;
    }

    /**
     * 浮动维度范围相同的页签
     * key是主区域 value是相同的浮动范围的其他区域
     * @param area2scope
     */
    private static Map<String, List<String>> groupAreaByFloatDim(Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope) {
        // Groups areas whose float dimensions and member scopes match, keyed by the first area of
        // each group in map iteration order. Example: A and B sharing dimensions and scopes, C
        // differing, give {A: [A, B], C: [C]}. Scopes compare by size and containment.
        Map<String, List<String>> sameScopeArea = new HashMap<>(16);
        ArrayList<String> sameArea = new ArrayList<String>();
        for (Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> areaEntry : area2scope.entrySet()) {
            Map<String, List<DynaMembScopeInfo>> scope = areaEntry.getValue();
            Set<String> dims = scope.keySet();
            // 引用area
            String area = areaEntry.getKey();
            for (Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> scopeAreaEntry : area2scope.entrySet()) {
                String scopeArea = scopeAreaEntry.getKey();
                // Areas already placed are not grouped again.
                if (sameArea.contains(scopeArea)) continue;
                //同个区域
                if (ObjectUtils.equals(area, scopeArea)) {
                    sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>(10)).add(scopeArea);
                    sameArea.add(scopeArea);
                    continue;
                }
                Map<String, List<DynaMembScopeInfo>> scopeValue = scopeAreaEntry.getValue();
                Set<String> scopeDims = scopeValue.keySet();
                //和引用不同的区域关联维度数量相等并且dims包含所有scopeDims的元素
                if (dims.size() == scopeDims.size() && dims.containsAll(scopeDims)) {
                    //代表同页签
                    boolean same = true;
                    for (String dim : dims) {
                        if(!same) break;
                        List<DynaMembScopeInfo> scopeInfos = scope.get(dim);
                        List<DynaMembScopeInfo> dynaMembScopeInfos = scopeValue.get(dim);
                        if (scopeInfos.size() != dynaMembScopeInfos.size() || !scopeInfos.containsAll(dynaMembScopeInfos)) {
                            same = false;
                        }
                    }
                    if (same) {
                        sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>()).add(scopeArea);
                        sameArea.add(scopeArea);
                    }
                }

            }
        }
        return sameScopeArea;
    }

    /**
     * Per-key MyCompany handling for floating Entity: a literal MyCompany page member appends
     * MyCompany with the redirect target; otherwise, with a mode other than -1, a row/column
     * MyCompany becomes the org.
     */
    private Pair<List<String>, List<String>> dealMycompanyByRowCol(Table<String, String, String> assoMembs,
                                                                   boolean myCompanyInPage, boolean isMyCompanyInPage, String orgNum, AbstractFormula formula, String[] rowcols, String[] dimMems) {
        List<String> rowcolList = new ArrayList<>(INIT_TEN);
        List<String> rowcolMemNumlist = new ArrayList<>(INIT_TEN);
        CollectionUtils.addAll(rowcolList, rowcols);
        CollectionUtils.addAll(rowcolMemNumlist, dimMems);
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            rowcolMemNumlist.add(redirectMyCompany);
        } else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        return new Pair<List<String>, List<String>>(rowcolList, rowcolMemNumlist);
    }

    /**
     * Entity member of the first formula after filling this key's members.
     */
    private String getOrgNum(List<AbstractFormula> batchCalFromula, boolean isEntityFloat, int entityIndex, PackKey key) {
        String orgNum = "";
        if (isEntityFloat) {
            AbstractFormula formula = batchCalFromula.get(0);
            String[] rowcolMemNum = formula.getRowcolMemNum();
            String[] dimMems = fillDimMems(rowcolMemNum, key);
            orgNum = dimMems[entityIndex];
        }
        return orgNum;
    }

    /**
     * Rewrites a formula's dimensions and members for MyCompany; skipped when MyCompany is on both
     * page and row/column. The org is the page org, or the formula's Entity member when it has
     * one. A literal MyCompany page member appends MyCompany with the redirect target ($ECur
     * becomes the org); with no MyCompany page member and a mode other than -1, row/column
     * MyCompany becomes the org.
     */
    private static void dealFormulaMyCompany(Table<String, String, String> assoMembs, boolean myCompanyInPage,
                                             boolean isMyCompanyInPage, AbstractFormula formula, String org1) {
        ArrayList<String> rowcolList = new ArrayList<>(10);
        String[] rowcols = formula.getRowcols();
        CollectionUtils.addAll(rowcolList, rowcols);
        if (myCompanyInPage && rowcolList.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
            return;
        }
        boolean entityInPageView = true;
        if (rowcolList.contains(DimTypesEnum.ENTITY.getNumber())) {
            entityInPageView = false;
        }
        ArrayList<String> rowcolMemNumlist = new ArrayList<>(10);
        String[] rowcolMemNum = formula.getRowcolMemNum();
        CollectionUtils.addAll(rowcolMemNumlist, rowcolMemNum);
        String orgNum = entityInPageView ? org1
                : rowcolMemNumlist.get(rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber()));
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            if("$ECur".equals(redirectMyCompany)){
                redirectMyCompany=orgNum;
            }
            rowcolMemNumlist.add(redirectMyCompany);
        } else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        formula.setRowcols(rowcolList.toArray(new String[0]));
        formula.setRowcolMemNum(rowcolMemNumlist.toArray(new String[0]));
    }

    /**
     * Records the trace of a batch result; zero or null values are skipped unless zero and null
     * are kept apart.
     */
    private void collectTraceData(ExpressStatus status, CollectCalculateService collectCalculateService,
                                  HashMap<String, String> protoComMems, String[] rowcols, String[] rowcolMemNum, Pair<Map<String, List<String>>, List<String>> formulaGlDims,
                                  Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems,
                                  Table<String, String, String> param2BcmDim, Object value) {
        if (isOpenTrace){
            boolean isZeroOrNull = false;
            try {
                isZeroOrNull = value == null || (value instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0);
            } catch (Exception e) {
                isZeroOrNull = false;
            }
            if (!iSDistZeroAndNull && isZeroOrNull ) {
                return;
            }
            // Fresh copy of the page members for each value.
            HashMap<String, String> mems = (HashMap<String, String>) protoComMems.clone();
            DataTraceFrom dc = collectCalculateService.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(rowcolMemNum), formulaGlDims, glDimToBcmDim, glDimBcmMem2GlMems, false,param2BcmDim);
            if (dc != null) {
                String originalOrg = null;
                for (int j = 0; j < rowcols.length; j++) {
                    mems.put(rowcols[j], rowcolMemNum[j]);
                    if (rowcols[j].equals(DimTypesEnum.ENTITY.getNumber())) originalOrg = rowcolMemNum[j];
                }
                // A translation currency maps to converted org and currency; a row/column Entity
                // still wins.
                if (CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(this._ctx.getModelId(), this._ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()), mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                    mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                    mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                }
                if (originalOrg!=null) mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
                dtfs.saveCellDataTemp(mems, dc, 1);
            }
        }
    }

    /**
     * Logs the first child expression of this formula with an error, or else one with a tip.
     */
    private void collectErrorMesg(long tmp, List<DynamicObject> logs, List<DynamicObject> tips, List<ExpressStatus> statusList, CollectCalculateService collectCalculateService,
                                  int i, String[] rowcols, String[] dimMems, String formulaStr) {
        Map<String, String> errorMsg = collectCalculateService.get_cs().getErrorMsg();
        Map<String, String> tipLogs = collectCalculateService.get_cs().getTipLogMsg();
        if(errorMsg.size() == 0 && tipLogs.size() == 0){
            return;
        }
        for (String e : statusList.get(i).getChildParseExpr()) {
            if (errorMsg.get(e) != null) {
                logs.add(getLog(formulaStr, errorMsg.get(e),tmp,rowcols,dimMems,0));
                break;
            }
            if(tipLogs.get(e) != null) {
                tips.add(getTipLog(formulaStr, tipLogs.get(e),tmp,rowcols,dimMems,0));
                break;
            }
        }
    }

    /**
     * With string checking off, formulas that carry a message are dropped from the batch.
     */
    private List<AbstractFormula> checkCM014(List<AbstractFormula> batchCalFromula) {
        return batchCalFromula.stream()
                .filter(
                        formula -> {
                            if (isStringCheck || formula.getMsg() == null) return true;
                            return false;
                        }
                ).collect(Collectors.toList());
    }

    /**
     * Counts all built logs, writes the first batchlogsize, then logs the failed formulas.
     */
    private void saveFailLog(List<AbstractFormula> failFormula, List<DynamicObject> logs) {
        if (!logs.isEmpty()) {
            failacctSum += logs.size();
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
        }
        saveLog(failFormula);
    }

    /**
     * Tips are counted unless grading is on and the first batchlogsize are written, then the tip
     * formulas follow.
     */
    private void saveTipLog(List<AbstractFormula> tipFormula, List<DynamicObject> tips) {
        if (!tips.isEmpty()) {
            if(!errorLogLevel) tipLogSum += tips.size();
            tips = tips.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tips.get(0).getDynamicObjectType(), tips.toArray());
        }
        saveTipLog(tipFormula);
    }

    /**
     * Writes the whole list and clears it.
     */
    private void saveTip(List<DynamicObject> tips) {
        if (!tips.isEmpty()) {
            if(!errorLogLevel) tipLogSum += tips.size();
            BusinessDataWriter.save(tips.get(0).getDynamicObjectType(), tips.toArray());
            tips.clear();
        }
    }

    /**
     * One tip log per formula; the count is added even for an empty list, where it adds zero.
     */
    private void saveTipLog(List<AbstractFormula> tipFormula) {
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        tipFormula.forEach(f -> {
            tipLogs.add(getTipLog(f));

        });
        if (!tipLogs.isEmpty()) {
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
        }
        if(!errorLogLevel) tipLogSum += tipLogs.size();
    }

    /**
     * Registers formulas without messages; a notification exception moves one to tips (as a
     * not-count message when grading), any other exception to failures. Formulas already carrying
     * a message fail directly.
     */
    private void collectCalFormula(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService,
                                   List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula, List<AbstractFormula> tipFormula) {
        for (AbstractFormula formula : batchCalList) {
            if (!StringUtils.isNotEmpty(formula.getMsg()) && !StringUtils.isNotEmpty(formula.getNotCountMsg())) {
                ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
                if (expressStatus.hasException()) {
                    if(expressStatus.getException() instanceof NotificationException){
                        if(errorLogLevel){
                            formula.setNotCountMsg(expressStatus.getException().getMessage());
                        }else {
                            formula.setMsg(expressStatus.getException().getMessage());
                        }
                        tipFormula.add(formula);
                    }else {
                        formula.setMsg(expressStatus.getException().getMessage());
                        failFormula.add(formula);
                    }
                } else {
                    statusList.add(expressStatus);
                    batchCalFromula.add(formula);
                }
            } else {
                failFormula.add(formula);
            }
        }
    }

    /**
     * Fills @ slots left to right with the key's members, skipping empty members. Example: [A, @,
     * @] with [x, '', y] becomes [A, x, y].
     */
    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
        String[] cloneMems = rowcolMemNum.clone();
        // 用浮动成员依次替换占位符@
        for (String bcmMem : key.getBcmMems()) {
            if (StringUtil.isEmptyString(bcmMem))
                continue;
            for (int j = 0; j < cloneMems.length; ++j) {
                if ("@".equals(cloneMems[j])) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    /**
     * Saves a batch value; zero is stored as null and every non-exception value counts as a
     * success.
     */
    private void collectValue2Olap(long tmp, String[] rowcols, List<DynamicObject> logs, String[] cloneMems, String formulaStr, Object value) {
        if (value instanceof Exception) {
            logs.add(getLog(formulaStr, DataCollectUtil.getErrorMsg((Exception) value),tmp, rowcols,
                    (cloneMems),  0));
        } else {
            // 零值按空值保存
            if (value instanceof Number  && ((Number) value).doubleValue() == 0) {
                DataCollectServiceHelper
                        .saveSpreadData(tmp, rowcols, (cloneMems), null, _ctx.getOrg(), _ctx, dcsize);
                    successacctSum.getAndIncrement();
            } else {
                DataCollectServiceHelper
                        .saveSpreadData(tmp, rowcols, (cloneMems), value, _ctx.getOrg(), _ctx, dcsize);
                    successacctSum.getAndIncrement();
            }
        }
    }

    /**
     * Maps a collected result to a formula for one pack key.
     */
    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult, Table<String, String, String> param2BcmDim) {
        return new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                if (collects instanceof Map) {
                    // 支持批量的函数直接按业务成员组合取值
                    if (CollectCalculateHelp.batchSupportFormulas4bcm.contains(formula.getName().toLowerCase(Locale.ENGLISH))) {
                        String key = JSONArray.toJSONString(((PackKey) dynaKey).getBcmMems());
                        formula.setValue(((Map) collects).get(key));
                        return;
                    }
                    // 按映射后的键取值，多个键时累加
                    List<String> keys = dynaKey.getKey(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim);
                    BigDecimal value = BigDecimal.ZERO;
                    if (keys.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("%1s \u6620\u5c04\u591a\u4e2a\u6838\u7b97\u7ef4\u5ea6\u6210\u5458 %2s\u3002", "OrgDataCollectService_12", "fi-bcm-business", new Object[0]), ((PackKey) dynaKey).getBcmMems(), String.join(",", keys));
                        formula.setTipLogMsg(msg);
                        for (String key : keys) {
                            try {
                                Object v = ((Map) collects).get(key);
                                if (v != null) {
                                    BigDecimal bigDecimal = NumberUtil.toBigDecimal(v);
                                    value = value.add(bigDecimal);
                                }
                            } catch (Exception e) {
                                formula.setException(e);
                            }
                        }
                        formula.setValue(value);
                    } else {
                        formula.setValue(((Map) collects).get(keys.get(0)));
                    }
                }
            }
        };
    }

    /**
     * Collect context carrying the reference, float, v_data and page parameters from
     * refParamResult, plus the formula size configuration.
     */
    private CollectCalculateService getCollectCalculateService(long tmp, int accountreclass, String currency,
            RefParamResult refParamResult) {
        ICalContext ctx = getCalCtx(accountreclass, tmp, currency);
        ctx.setExternalDataProvider(new SheetDataProvider(this.sheet));
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        ctx.setProperty("is_calc_collect_float_param", refParamResult.getFloatParam());
        ctx.setProperty("v_data_return_dims", refParamResult.getVDataDims());
        ctx.setProperty("v_data_variable_dims", refParamResult.getInParams());
        ctx.setProperty("v_data_page_dims", refParamResult.getPageDims());
        ctx.setProperty("formulasize", batchCalFormulaSize);
        // Formulas pass through SpecialCalLogic.dealAccountForAcct when the context handles them.
        ctx.setFormulaHandle(f -> {
            SpecialCalLogic.dealAccountForAcct(ctx, f);
        });
        return new CollectCalculateService(ctx);
    }

    /**
     * Expands a float formula into one formula per member combination and queues them in
     * acctFloatList. Returns formulas for error and tip logs.
     */
    protected Pair<List<AbstractFormula>, List<AbstractFormula>> generateFloatAcctDy(
            Map<String, String> glDimToBcmDim, BatchFormulaList acctFloatList, AbstractFormula formula,
            Map<String, Set<String>> dimToMembs, List<List<String>> dimValue,
            Map<String, List<String>> floatDim2ParamMap, boolean isNeedFilterMember, CommonParam commonParam,
            boolean isFilterByOrg, Map<String, Map<String, String>> memberMappings, boolean isXHEpm) {
        List<AbstractFormula> logs = new ArrayList<>(10);
        List<AbstractFormula> tipLogs = new ArrayList<>(10);
        Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTip = new Pair<>(logs, tipLogs);
        String acct = formula.getFormulaStr();
        AtomicBoolean isAcct = new AtomicBoolean(false);
        CollectCalculateHelp.functionTypeCheck(acct, isAcct, startsWithAcct());
        if (!isAcct.get()) {
            // Non-account formulas: a single float dimension goes to analyNotAcctFormula; several
            // dimensions are rejected unless the formula is a parameterized float formula, which
            // is not expanded here.
            if (dimToMembs.size() == 1) {
                analyNotAcctFormula(acctFloatList, formula, dimToMembs);
                return errorAndTip;
            } else {
                AtomicBoolean isParamFloatFormula = new AtomicBoolean(false);
                CollectCalculateHelp.functionTypeCheck(acct, isParamFloatFormula, containParamFloatFormula());
                if (!isParamFloatFormula.get()) {
                    AbstractFormula logDy = genFormulaLog(formula, acct,
                            ResManager.loadKDString("公式只支持单个浮动。", "OrgDataCollectService_13",
                                    "fi-bcm-business"));
                    logs.add(logDy);
                }
            }
        } else {
            Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
            // pair.p2 receives the ledger dimension keys of the formula and pair.p1 parallel
            // entries used as group keys.
            AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
            List<String> bcmDimSeq = new ArrayList<>();
            Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
            // Each BCM dimension contributes its float members once; a ledger key mapping to an
            // already-seen dimension reuses that dimension's index.
            for (String key : pair.p2) {
                if (dimToMembs.get(glDimToBcmDim.get(key)) != null) {
                    List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
                    if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {// 维度只计算一次
                        bcmDimSeq.add(glDimToBcmDim.get(key));
                        dimValue.add(floatMembs);
                    } else {
                        /**
                         * 如果A1科目写为ACCT("p_acct", "KD_add_c,kd_add,KD_add_a", ...)，会存在科目链对应多个核算维度的情况。
                         */
                        gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
                    }
                }
            }
            // No float members for any key: nothing to expand.
            if (dimValue.isEmpty()) {
                return errorAndTip;
            }
            List<List<String>> result = new ArrayList<>();
            // Cartesian product of member lists. Example: [a, b] and [x] give [a, x] and [b, x].
            AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
            List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
            Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
            // Members per ledger key, including reused indexes, for the assist-group lookup.
            for (List<String> list : result) {// 笛卡尔积
                for (int i = 0; i < list.size(); i++) {
                    assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
                }
                for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                    for (int i = 0; i < pair.p2.size(); i++) {
                        if (pair.p2.get(i).equals(entry.getKey())) {
                            assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>())
                                    .add(list.get(entry.getValue()));
                        }
                    }
                }
            }

            // 刷新过滤的成员
            Map<String, Set<String>> filterMems4CF = getFilterMems4CF(isNeedFilterMember, commonParam, acct, pair,
                    formula);
            // A message left by the filter lookup logs the formula and stops.
            if (!StringUtil.isEmptyString(formula.getMsg())) {
                AbstractFormula logDy = genFormulaLog(formula, acct, formula.getMsg());
                logs.add(logDy);
                return errorAndTip;
            }

            // 根据核算组合获取核算值
            HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap,
                    null, commonParam.getOrgNumber(), isFilterByOrg, glDimToBcmDim, memberMappings);
            Set<String> glDims = new HashSet<>(16);
            for (List<String> list : result) {
                HashMultimap<String, String> group = HashMultimap.create();
                int dimMemListSize = list.size();
                for (int i = 0; i < dimMemListSize; i++) {
                    String glDim = pair.p2.get(i);
                    // 为每一个维度成员找到对应的核算组合
                    String key = String.join("_#-", glDim, list.get(i));
                    // Assist values found per key ledgerDim_#-member, kept only when they pass the
                    // filter set, if there is one.
                    Set<String> filterMems = filterMems4CF.get(glDim);
                    Set<String> vals = orgToAssgrpMap.get(key);
                    for (String val : vals) {
                        if (filterMems != null) {
                            if (filterMems.contains(val)) {
                                group.put(pair.p1.get(i), String.join("|", glDim, val, list.get(i)));
                            }
                        } else {
                            group.put(pair.p1.get(i), String.join("|", glDim, val, list.get(i)));
                        }
                        glDims.add(pair.p1.get(i));
                    }
                }
                for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                    for (int i = 0; i < pair.p2.size(); i++) {
                        String glDim = pair.p2.get(i);
                        if (glDim.equals(entry.getKey())) {
                            String s = list.get(entry.getValue());
                            // 为每一个维度成员找到对应的核算组合
                            String key = String.join("_#-", glDim, s);
                            Set<String> vals = orgToAssgrpMap.get(key);
                            Set<String> filterMems = filterMems4CF.get(glDim);
                            for (String val : vals) {
                                if (filterMems != null) {
                                    if (filterMems.contains(val)) {
                                        group.put(pair.p1.get(i), String.join("|", glDim, val, s));
                                    }
                                } else {
                                    group.put(pair.p1.get(i), String.join("|", glDim, val, s));
                                }
                                glDims.add(pair.p1.get(i));
                            }
                        }
                    }
                }
                // A combination is kept only when it found at least one value per member.
                int groupSize = group.size();
                if (groupSize > 0 && groupSize >= dimMemListSize) {
                    replaces.add(group);
                }
            }
            result.clear();
            // Expansion happens only when every entry of pair.p1 got a value in some combination.
            if (pair.p1.size() == glDims.size()) {
                for (String s : pair.p1) {
                    if (!glDims.contains(s)) {
                        return errorAndTip;
                    }
                }
                // 所有的参与核算的维度都有对应的实际科目
                String dimkey = Joiner.on("|").join(formula.getRowcols());
                String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
                for (HashMultimap<String, String> replace : replaces) {
                    String tipMsg = "";
                    String[] dims = dimkey.split("\\|");
                    String[] mems = membkey.split("\\|");
                    String datafrom = formula.getFormulaStr();
                    String notAcctFloatMem = " ";
                    for (Map.Entry<String, String> entry : replace.entries()) {
                        String[] params = entry.getValue().split("\\|");
                        for (int i = 0; i < mems.length; i++) {
                            // Each @ slot whose dimension maps from this entry's ledger dimension
                            // takes the BCM member.
                            if ("@".equals(mems[i])) {
                                for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                                    if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                        String param = params[2];
                                        notAcctFloatMem = params[2];
                                        mems[i] = param;
                                    }
                                }
                            }
                        }
                        // Ledger parameter dim|value extended with the other values of the same
                        // dimension, e.g. d|v1 plus v2 gives d|v1,v2, which also triggers a
                        // multi-mapping tip.
                        StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                        List<String> glMems = new ArrayList<>(5);
                        for (String v : replace.get(entry.getKey())) {
                            String[] subparams = v.split("\\|");
                            if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                                astMembStr.append(",");
                                astMembStr.append(subparams[1]);
                                glMems.add(subparams[1]);
                            }
                        }
                        if (!glMems.isEmpty()) {
                            glMems.add(params[2]);
                            tipMsg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。",
                                    "OrgDataCollectService_12", "fi-bcm-business"), params[2],
                                    String.join(",", glMems));
                        }
                        // The entry key in the formula is replaced by the assembled parameter.
                        datafrom = datafrom.replace("|" + entry.getKey(), "|" + astMembStr);
                    }
                    // Leftover @ is replaced by the last BCM member placed, or a space.
                    if (isXHEpm && datafrom.contains("@")) {
                        datafrom = datafrom.replace("@", notAcctFloatMem);
                    }
                    // The member key ends with | when not empty.
                    String memberkey = String.join("|", mems);
                    if (StringUtils.isNotEmpty(memberkey)) {
                        memberkey = memberkey + "|";
                    }
                    if (StringUtils.isNotEmpty(tipMsg)) {
                        AbstractFormula logDy = getFloatFormula(formula, datafrom, memberkey);
                        logDy.setMsg(tipMsg);
                        tipLogs.add(logDy);
                    }
                    AbstractFormula dy = getFloatFormula(formula, datafrom, memberkey);
                    // Formulas still containing @ are not queued.
                    if (isXHEpm && dy.getFormulaStr().contains("@")) {
                        continue;
                    }
                    acctFloatList.add(dy);
                }
            }
            replaces.clear();
        }
        return errorAndTip;
    }

    /**
     * acctcf(org,note,"Ha@CARDAC_CF","credit|right",year,period,"sum")
     * 根据收集参数和公式生成过滤的成员
     * 
     * @param isNeedFilterMember
     * @param commonParam
     * @param acct
     * @param pair
     * @param formula
     * @return Map<String, Set < String>>
     */
    protected static Map<String, Set<String>> getFilterMems4CF(boolean isNeedFilterMember, CommonParam commonParam,
            String acct, Pair<List<String>, List<String>> pair, AbstractFormula formula) {
        // Filter members per ledger dimension for acctcf formulas whose third argument floats.
        // Arguments set org, book, cash-flow number, year and period; calls sharing book, year and
        // period are merged; each group is resolved per ledger dimension by the ledger service and
        // cached by its parameter JSON. Failures set a message on the formula.
        Map<String, Set<String>> filterGlDim2Mems = new HashMap<>(16);
        if (isNeedFilterMember) {
            Map<String, AssistValueExistParam> groupFilterParams = new HashMap<>(16);
            AtomicBoolean containNotFilter = new AtomicBoolean(false);
            CollectCalculateHelp.functionTypeCheck(acct, containNotFilter,
                    CollectCalculateHelp.containNotNeedFilterMember());
            if (!containNotFilter.get()) {
                try {
                    Expression expression = AnalysisFormulaUtil.parseExpression(acct);
                    AnalysisFormulaUtil.handleExpression(expression, e1 -> {
                        FunctionExpr functionExpr = (FunctionExpr) e1;
                        String funcionName = functionExpr.getFuncionName().toLowerCase();
                        Set<String> needFilterMemberFormulaNums = DataCollectUtil.getNeedFilterMemberFormulaNums();
                        if ("acctcf".equals(funcionName) && needFilterMemberFormulaNums.contains(funcionName)
                                && functionExpr.getParameters().get(2).toString().replaceAll("\"", "").contains("|@")) {
                            String org1 = commonParam.getOrgNumber();
                            String book = commonParam.getBookTypeNumber();
                            String cfNum = null;
                            String year = null;
                            String period = null;
                            for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                                Object paramObj = functionExpr.getParameters().get(i);
                                if (paramObj != null) {
                                    // 由于这里可能会返回PeriodExpr，这样参数没有逛号
                                    String param = paramObj.toString();
                                    if (paramObj instanceof StringExpr) {
                                        param = ((StringExpr) paramObj).getValue();
                                    }
                                    // A first argument replaces the org and, when it has one, the
                                    // book type.
                                    if (i == 0 && !StringUtils.isBlank(param)) {
                                        org1 = param;
                                        Long orgId = MemberReader.findEntityMemberByNum(commonParam.getCube(), param).getId();
                                        // 参加公式财务组织节点需要切换成参加公式核算组织才能取值
                                        String accountBookType = SpecialCalLogic.getAccountBookType(orgId);
                                        if (!StringUtil.isEmptyString(accountBookType)) {
                                            book = accountBookType;
                                        }
                                    }
                                    // 核算账簿上下文
                                    if (i == 1 && !StringUtils.isBlank(param)) {
                                        book = param;
                                    }
                                    // 仅获取带有“@”的参数
                                    if (i == 2 && param.contains("@")) {
                                        String[] split = param.split("\\|");
                                        if (split.length > 1) {
                                            cfNum = split[0];
                                        }

                                    }
                                    // A year argument of 0 leaves year unset.
                                    if (i == 4 && !"0".equals(param)) {
                                        year = param;
                                    }
                                    if (i == 5 && !StringUtils.isBlank(param)) {
                                        period = param;
                                    }
                                }
                            }
                            // Group key from book, year and period; a null part becomes the text
                            // null.
                            String key = book + year + period;
                            AssistValueExistParam assistValueExistParam = groupFilterParams.get(key);
                            if (assistValueExistParam == null) {
                                try {
                                    assistValueExistParam = new AssistValueExistParam();
                                    /**
                                     * 根据流量表按组织、账簿类型、年、期间生成过滤成员参数
                                     */
                                    BeanUtils.copyProperties(assistValueExistParam, commonParam);
                                    assistValueExistParam.addOrg(org1);
                                    assistValueExistParam.setBookTypeNumber(book);
                                    assistValueExistParam.addCfNum(cfNum);
                                    assistValueExistParam.setYearNumber(year);
                                    assistValueExistParam.setPeriodNumber(period);
                                    groupFilterParams.put(key, assistValueExistParam);
                                } catch (Exception ex) {
                                    throw new RuntimeException(ex);
                                }
                            } else {
                                assistValueExistParam.addOrg(org1);
                                assistValueExistParam.addCfNum(cfNum);
                            }
                        }
                    });
                    if (!groupFilterParams.isEmpty()) {
                        for (Map.Entry<String, AssistValueExistParam> entry : groupFilterParams.entrySet()) {
                            for (String glDim : pair.p2) {
                                AssistValueExistParam value = entry.getValue();
                                value.setAssistNumber(glDim);
                                String paramStr = JSONUtils.toString(value);
                                Pair<Object, Object> glMemsPair = (Pair<Object, Object>) GlobalCacheServiceHelper
                                        .getOrLoadNodeFixKey("acctcf" + paramStr, () -> {
                                            Map<String, Object> result = FormulaDispatchServiceHelper
                                                    .dispatchFilterMember2MService("acctcf", paramStr);
                                            Object t = result.get("t");
                                            // t of 0 means success with v as the member list;
                                            // other results carry an error, cached as well.
                                            if (ObjectUtils.equals(t, 0)) {
                                                Set<String> members = new HashSet<>(16);
                                                Object v = result.get("v");
                                                if (v instanceof List) {
                                                    members.addAll((List<String>) v);
                                                }
                                                return new Pair<>(0, members);
                                            }
                                            Object msg = result.get("v");
                                            logger.error("filterMember error" + (msg != null ? msg.toString() : ""));
                                            return new Pair<>(t, msg);
                                        });
                                if (ObjectUtils.equals(glMemsPair.p1, 0)) {
                                    filterGlDim2Mems.computeIfAbsent(glDim, k -> new HashSet<>(16))
                                            .addAll((Set<String>) glMemsPair.p2);
                                } else {
                                    String msg = String.format(ResManager.loadKDString("公式不支持浮动过滤模式，总账错误码：%1$s %2$s。",
                                            "OrgDataCollectService_21", "fi-bcm-business"),
                                            glMemsPair.p1, glMemsPair.p2);
                                    formula.setMsg(msg);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse or lookup failures are logged and mark the formula.
                    logger.error(ThrowableHelper.toString(e));
                    String msg = String.format(ResManager.loadKDString("公式不支持浮动过滤模式，解析错误%s。",
                            "OrgDataCollectService_22", "fi-bcm-business"), e);
                    formula.setMsg(msg);
                }
            }
        }
        return filterGlDim2Mems;
    }

    /**
     * Copy of the formula with a message, for logging; the empty key gives one empty member.
     */
    private static AbstractFormula genFormulaLog(AbstractFormula formula, String acct, String msg) {
        AbstractFormula logDy = getFloatFormula(formula, acct, "");
        logDy.setMsg(msg);
        return logDy;
    }

    /**
     * Lazy; computed once per instance.
     */
    private List<Long> getSortTempids() {
        if (sortTempids == null) {
            sortTmp();
        }
        return sortTempids;
    }

    /*判断是否按顺序采集，并得出按顺序采集的模版id*/
    private void sortTmp() {//查出采集顺序设置
        //如果需要按顺序采集
        if (_ctx.isSort()) {
            // Ordered collection: groups of the selected templates, the highest setorder among
            // them, every order row up to it, and the version of each group's template valid for
            // this period.
            Set<Long> groupIds = getGroupIds();
            //查询DataCollectOrder中报表的最大值,只采集顺序表里面的业务模型,追加的默认不采集
            int maxNum = getMaxNum(groupIds);
            //查询顺序 按照顺序追加采集
            DynamicObjectCollection allSortGroups = getAllSortGroups(maxNum);
            Map<String, Long> map = getMap();
            List<Long> isReCollectTempIds = new ArrayList<>(INIT_TEN);
            List<Long> isNotReCollectTempIds = new ArrayList<>(INIT_TEN);
            List<Long> isWeavingTempIds = new ArrayList<>(INIT_TEN);
            for (DynamicObject sortGroup : allSortGroups) {
                String group = sortGroup.getString("group");
                //按顺序采集，设置的是最新的模版id 但是如果不是 本期的模版id 比如是v2 v1的  map.get(group); 找不到v2 所以templateid 是null 过滤掉
                Long templateid = map.get(group);
                // Groups with no template valid for this period are skipped.
                if (templateid == null) {
                    continue;
                }
                isReCollectTempIds.add(templateid);
                isNotReCollectTempIds.add(templateid);
                String reportStatus = ReportStatusEnum.UNWEAVE.status();
                if (reportMap.get(templateid) != null) {
                    reportStatus = reportMap.get(templateid).getString("reportstatus");
                }
                //本期组织且已织造的报表 如果还在采集按顺序采集的范围内，重新采集时 先移除本次选择的object
                if (_ctx.getRealselectTmp() != null && _ctx.getRealselectTmp().contains(templateid) || (StringUtils.isEmpty(reportStatus) || !reportStatus.equals(ReportStatusEnum.WEAVING.status()))) {
                    // Templates selected in this run, or not in WEAVING status, stay in both
                    // lists; only unselected WEAVING ones are removed from the non-recollect
                    // order.
                    continue;
                }
                isWeavingTempIds.add(templateid);
            }
            isNotReCollectTempIds.removeAll(isWeavingTempIds);
            if (_ctx.isSort()) {
                if (_ctx.isReCollect()) {
                    sortTempids = isReCollectTempIds;
                } else {
                    sortTempids = isNotReCollectTempIds;
                }
            }
        }
        // Never null after this.
        if (sortTempids == null) {
            sortTempids = new ArrayList<>();
        }
    }

    /*根据模型和模版的id  获取模版分组*/
    private Set<Long> getGroupIds() {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter idQFilters = new QFilter("id", "in", _ctx.getAllExcuteTempIds());
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[]{modelQFilter, idQFilters}, null);
        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }

    /*查询DataCollectOrder中报表的最大值*/
    private int getMaxNum(Set<Long> groupIds) {
        // Highest setorder among the groups, at least 1.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        String selectFields = "id,setorder";

        DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter, groupQFilter}, "setorder asc");
        int maxNum = 1;
        for (DynamicObject temp : allGroupTemp) {
            int setorder = Integer.parseInt(temp.getString("setorder"));
            maxNum = setorder > maxNum ? setorder : maxNum;
        }
        return maxNum;
    }

    /*查询顺序 按照顺序追加采集*/
    private DynamicObjectCollection getAllSortGroups(int maxNum) {
        // Order rows of the model up to maxNum, in setorder order.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String selectFields = "id,group,template";
        QFilter maxQFilter = new QFilter("setorder", "<=", maxNum);
        return QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter, maxQFilter}, "setorder asc");
    }

    /*获取分组到当期版本报表id的映射*/
    private Map<String, Long> getMap() {
        // Group to template id valid for this year and period, via TemplateUtils versioning.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String queryFields = "id,group";
        DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity", queryFields, new QFilter[]{modelQFilter}, null);
        Set<Long> templateIds = Sets.newHashSet();
        for (DynamicObject template : tempIds) {
            templateIds.add(template.getLong("id"));
        }
        //取各模版在本期适用的版本
        Map<Long, Long> source2Right = TemplateUtils.getRightTplIdByVersioned(_ctx.getModelId(), _ctx.getFyId(), _ctx.getPeriodId(), templateIds);
        Map<String, Long> map = new HashMap<>(INIT_TEN);
        for (DynamicObject template : tempIds) {
            Long sourceTempId = template.getLong("id");
            Long rightTempId = source2Right.get(sourceTempId);
            if (rightTempId != null) {
                map.put(template.getString("group"), rightTempId);
            }
        }
        return map;
    }

    /*组装视图描述*/
    public String getDimensionText(Long temid, String orgNum) {
        // Page description as short:member pairs joined by commas, skipping Entity, year and
        // period. Short numbers come from DimTypesEnum or the model's dimension table. Empty when
        // nothing remains.
        StringBuilder sb = new StringBuilder();
        for (String dimNum : _ctx.getComMemMaps().get(temid).keySet()) {
            if (PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.FY_DIM.equals(dimNum) || PresetConstant.PERIOD_DIM.equals(dimNum))
                continue;
            if (!shortNumbers.containsKey(dimNum)) {
                String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
                if (StringUtils.isEmpty(shortNumber)) {
                    QFilter qf1 = new QFilter("model", "=", _ctx.getModelId());
                    QFilter qf2 = new QFilter("number", "=", dimNum);
                    DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "ShortNumber", new QFilter[]{qf1, qf2});
                    shortNumber = dim.getString("ShortNumber");
                }
                shortNumbers.put(dimNum, shortNumber);
            }
            String shortNumber = shortNumbers.get(dimNum);
            sb.append(shortNumber).append(':').append(_ctx.getComMemMaps().get(temid).get(dimNum)).append(',');
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString().substring(0, sb.lastIndexOf(","));
    }

    /**
     * 转换行列中的相对年份、期间，检查币种流程是否已提交，并校验变动类型与科目是否匹配
     */
    public String checkDimMember(Map<String, String> pageview, List<String> rowcols, List<String> rowcolMemNum, Set<String> lossAndCashflowAccountSet) {
        // Makes relative years and periods in rowcolMemNum specific in place, returns a message
        // when a row/column currency's flow is submitted, then checks change type against account:
        // YTD scenarios reject CurrentPeriod and current-period scenarios reject YTD for loss and
        // cash-flow accounts.
        String errormsg = null;
        for (int i = 0; i < rowcols.size(); i++) {

            String memb = rowcolMemNum.get(i);
            String dimKey = rowcols.get(i);
            if (dimKey.equals(PresetConstant.FY_DIM)) {
                if ("CurrentYear".equals(memb) || "LastYear".equals(memb)) {
                    rowcolMemNum.set(i, PeriodUtils.trans2SpecificFy(_ctx.getModelNum(), _ctx.getFyNum(), memb).orElse(memb));
                }
            } else if (dimKey.equals(PresetConstant.PERIOD_DIM)) {
                if ("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb)) {
                    rowcolMemNum.set(i, PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(), _ctx.getPeriodNum(), memb, false).get());
                }
            }
            // Checks the member as written, before any conversion.
            if (checkMcStatus(dimKey, memb))
                return String.format(ResManager.loadKDString("%s流程已经提交。", "OrgDataCollectService_5", "fi-bcm-business", new Object[0]), memb);
        }

        // 先取页面维的变动类型和科目成员
        String changetypeMemberNum = null;
        String accountMemberNum = null;
        for (Map.Entry<String, String> entry : pageview.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
                changetypeMemberNum = value;
            } else if (key.equals(DimTypesEnum.ACCOUNT.getNumber())) {
                accountMemberNum = value;
            }
        }
        // 二维模版就取二维数的值
        if (changetypeMemberNum == null) {
            // Page members take precedence; row/column members fill in.
            changetypeMemberNum = getMemberNumber(DimTypesEnum.CHANGETYPE.getNumber(), rowcols, rowcolMemNum);
        }
        if (accountMemberNum == null) {
            accountMemberNum = getMemberNumber(DimTypesEnum.ACCOUNT.getNumber(), rowcols, rowcolMemNum);
        }
        if ("YTD".equals(changetypeMemberNum) || "CurrentPeriod".equals(changetypeMemberNum)) {
            // Scenario's dchangetype cached per thread by scenario id.
            DynamicObject sceneMember = (DynamicObject) ThreadCache.get(_ctx.getScenarioId(), () -> {
                QFilter qf = new QFilter("id", "=", _ctx.getScenarioId());
                return QueryServiceHelper.queryOne("bcm_scenemembertree", "dchangetype", new QFilter[]{qf});
            });
            if (DChangeTypeEnum.YTD.getIndex().equals(sceneMember.getString("dchangetype")) && ("CurrentPeriod".equals(changetypeMemberNum))) {
                if (accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
                    // 亏损、现金流类科目不能选择本期
                    errormsg = FormulaMessage.getYtdMseeage();
                }
            } else if (DChangeTypeEnum.CurrentPeriods.getIndex().equals(sceneMember.getString("dchangetype")) && ("YTD".equals(changetypeMemberNum))) {
                if (accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
                    // 亏损、现金流类科目不能选择本年累计
                    errormsg = FormulaMessage.getCurrentperiodMseeage();
                }
            }
        }

        return errormsg;
    }

    /**
     * Templates whose page currency flow is submitted.
     */
    public List<Long> checkCurrencyMcstatus() {
        List<Long> unCollectTmp = new ArrayList<>();
        for (Long templeteId : _ctx.getAllExcuteTempIds()) {
            Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
            Set<Map.Entry<String, String>> pageview = pageviewdimemberNum.entrySet();
            for (Map.Entry<String, String> entry : pageview) {
                if (checkMcStatus(entry.getKey(), entry.getValue())) {
                    unCollectTmp.add(templeteId);
                }
            }
        }
        return unCollectTmp;
    }

    /**
     * EC (or the context's EC) reads the main flow, PC (or the context's PC) the PC flow; any
     * other key or member returns false.
     */
    public boolean checkMcStatus(String key, String value) {
        if ("Currency".equals(key)) {
            if ("EC".equals(value) || _ctx.getEc().equals(value)) {
                return _ctx.getMc().getFlow().isSubmit();
            } else if ("PC".equals(value) || (_ctx.getPc() != null && _ctx.getPc().equals(value))) {
                return _ctx.getMc().getPcFlow().isSubmit();
            }
        }
        return false;
    }

    /**
     * Set on thread-pool children so they run inline and tag failures with their template.
     */
    public void setTmpId(long tmpId){
        this.tmpId = tmpId;
    }

    /**
     * Loss and cash-flow account numbers of a model, cached in the common cache per model; an
     * empty set when there are none.
     */
    public static Set<String> getLossAndCashflowAccountType(long modelId) {
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(Joiner.on("_").join("getLossAndCashflowAccountSet", modelId),
                () -> {
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add(new QFilter("model.id", "=", modelId));
                    qfBuilder.add(new QFilter("accounttype", "in", Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
                    DynamicObjectCollection dys = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype", qfBuilder.toArray());
                    if (dys.size() > 0) {
                        Set<String> accountTypeEnumSet = new HashSet<>(dys.size());
                        for (DynamicObject dy : dys) {
                            accountTypeEnumSet.add(dy.getString("number"));
                        }
                        return accountTypeEnumSet;
                    }
                    return new HashSet<>();
                }
        );
    }

    /**
     * Member of the last matching dimension, or null.
     */
    public static String getMemberNumber(String dimNumber, List<String> rowcols, List<String> rowcolMemNum) {
        int index = -1;
        int j = rowcols.size();
        for (int i = 0; i < j; i++) {
            if (dimNumber.equals(rowcols.get(i))) {
                index = i;
            }
        }
        if (index != -1) {
            return rowcolMemNum.get(index);
        }
        return null;
    }

    /*标记采集失败*/
    private void markCompleteError(long tmpId) {
        // 设置采集组错误
        QFBuilder qfBuilder = new QFBuilder();
        // Sets the template's collect record to BREAK after a failure.
        qfBuilder.add("model", "=", _ctx.getModelId());
        qfBuilder.add("scenario", "=", _ctx.getScenarioId());
        qfBuilder.add("fy", "=", _ctx.getFyId());
        qfBuilder.add("period", "=", _ctx.getPeriodId());
        qfBuilder.add("org", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", tmpId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "collectstatus,modifydate,modifier,startdate", qfBuilder.toArray());

        dynamicObject.set("collectstatus", DataCollectRecordEnum.BREAK.index);
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
