package kd.fi.bcm.spread.datacollect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromNoDimService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FloatExcelFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrgDataCollectService {
	

    private static final Log log = LogFactory.getLog(OrgDataCollectService.class);
	
	
    private OrgDCContext _ctx;

    private List<Long> sortTempids;

    private Map<Long, DynamicObject> reportMap;

    private Map<String, String> shortNumbers;
    
    // 部分模板不需采集
    private List<Long> unCollectTmp;
    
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

    private List<AbstractFormula> formulas = new ArrayList<>();

    private Date collectTime;

    private int failacctSum = 0;
    private int tipLogSum = 0;
    private AtomicInteger successacctSum = new AtomicInteger(0);

    private Map<String, String> dimNumMap;
    public static final String[] notCollectFormula = {"rptinfo", "rptdate"};

    private FormulaChecker formulaChecker;
    private DataTrace2FromService dtfs;
    private DataTrace2FromNoDimService dtfs_noDim;
    boolean isOpenTrace; // 是否开启追踪
    private int dcsize = 10000; // 默认采集取数大小
    private int batchlogsize = 1;

    private Sheet sheet;

    private SpreadManager spreadManager;

    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    private long tmpId;
    private boolean leaf = false;
    private boolean isCalStaging = false;// 是否计算暂存态

    private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber());

    boolean isStringCheck = true;         //是否高效字符型校验报错
    boolean errorLogLevel = false;        //是否开启报错信息分级提示
    boolean errorloglevelIgnorelog = false;//开启分级后是否忽略提示信息
    boolean openBatchCal = false;         //是否开启公式批量计算
    private Set<String> floatExcelCoords = new HashSet<>(); // 待采集公式里面的excel函数
    private Map<String, List<FloatExcelFormula>> area2FloatExcelFormulas=new HashMap<>();//按区域分组的动态excel函数
    
    boolean iSDistZeroAndNull = false; // 是否区分0和null;

    boolean isAutoConventMyCompany = false; //是否开启换算主体采集; 
    
    boolean isNeedFilterMember = false; // 是否开启排除成员运算;
    boolean isFilterByOrg = false; // 是否使用结构集成排除成员;
    boolean isClearDataBeforeCal = false; // 是否覆盖数据需要清零;
    boolean isXHEpm = true;//是否是星环EPM

    int INIT_TEN = 10;

	private Map<String, Integer> batchCalFormulaSize;

    protected static final List<Integer> combineType = new ArrayList<Integer>(16); // 默认情况下，组织侧权限管控合并方式
	static {
		combineType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
    }
    
    private static DimTypesEnum[] CHECKDIMTYPES = new DimTypesEnum[] { DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,DimTypesEnum.DATASORT,
			DimTypesEnum.MYCOMPANY,DimTypesEnum.MULTIGAAP};

    /**
     * A run counts as report-driven only when the context carries a spread manager.
     */
    private boolean isFromRpt() {
        return _ctx.getSpreadManager() != null;
    }



    public OrgDataCollectService(OrgDCContext _ctx) {
        this._ctx = _ctx;
        spreadManager = _ctx.getSpreadManager();
        // Only the first sheet of the book is used. The sheet stays null when the run does not
        // come from a report.
        if (spreadManager != null) sheet = spreadManager.getBook().getSheet(0);
        collectTime = TimeServiceHelper.now();
        shortNumbers = new HashMap<>();
        dimNumMap = new HashMap<>();
        
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
        		new QFBuilder().add("model.number", "=", _ctx.getModelNum()).toArray()).forEach(e -> {
        	// Keyed by short number. If two dimensions share a short number, the later row
        	// overwrites the earlier one.
        	dimNumMap.put(e.getString("shortnumber"), e.getString("number"));
        });
        formulaChecker = new FormulaChecker();
        dtfs = new DataTrace2FromService(_ctx.getModelId(), GlobalIdUtil.genGlobalLongId());
        dtfs_noDim = new  DataTrace2FromNoDimService(_ctx.getModelId(), GlobalIdUtil.genGlobalLongId());
        isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        String bcm_dcsize = ConfigServiceHelper.getStringParamNoModel("dcsize"); // 数据采集批量size
        if (!StringUtils.isEmpty(bcm_dcsize)) {
            // A value that is not numeric makes parseInt throw and the constructor fail. An empty
            // value keeps the default of 10000.
            dcsize = Integer.parseInt(bcm_dcsize);
        }

        // Only the first template id is kept. An empty id list throws here, while a null list
        // leaves tmpId at 0.
        if (isFromRpt() && _ctx.getAllExcuteTempIds() != null) tmpId = (Long) _ctx.getAllExcuteTempIds().get(0);

        // Staging calculation needs both the model switch and a report-driven run.
        isCalStaging = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isCalStaging") && isFromRpt();

        isStringCheck = ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(),"CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
        
        Pair<Boolean, Boolean> calErrorLogConfig = ConfigServiceHelper.getCalErrorLogConfig(_ctx.getModelId());
        errorLogLevel = calErrorLogConfig.p1;
        errorloglevelIgnorelog = calErrorLogConfig.p2;

        openBatchCal = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isDistinguish0AndNull");
        isAutoConventMyCompany = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"CM043");   
        isNeedFilterMember = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isOpenFilterMember");   
        isFilterByOrg = ConfigServiceHelper.getBoolParam(_ctx.getModelId(),"isFilterByOrg");   
        isClearDataBeforeCal = _ctx.isNeedClearData();
        batchCalFormulaSize = ConfigServiceHelper.getBatchCalFormulaSize(_ctx.getModelId());
        // Set to the negation of isXkEpm.
        isXHEpm = !IntergrationUtil.isXkEpm();
    }
    
    /**
     * The result is cached after the first call. If checkCurrencyMcstatus returns null, it is
     * called again on each access.
     */
    public List<Long> getUnCollectTmp() {
    	if (this.unCollectTmp == null)
    		this.unCollectTmp = checkCurrencyMcstatus();
    	return this.unCollectTmp;
    }

    public void add(AbstractFormula model) {
        formulas.add(model);
    }


    public void excute() {

        try {

            // 是否高效字符型校验
            _ctx.setIgnoreError(isStringCheck);

            // 根据组织集获取没有权限的实体：
            Set<String> notPermEntityNums = DataCollectUtil.getNotPermNumsCache(_ctx.getModelId(), "Entity");
            _ctx.setNoPermOrgs(notPermEntityNums);
            // Members whose long number lacks "RateEntity" map to null, so the set can hold one
            // null entry beside the rate entity numbers.
            _ctx.setRateOgrs(MemberReader.getAllNodeByDimNum("Entity", _ctx.getModelNum()).stream().map(e -> {
            	if(e.getLongNumber().contains("RateEntity")) {
            		return e.getNumber();
            	}
            	return null;
            }).collect(Collectors.toSet()));
            // The counters are copied into the context only after this returns normally.
            calculateGroupByOrg();

            _ctx.setFailacctSum(failacctSum);
            _ctx.setTipLogSum(tipLogSum);
            _ctx.setSuccessacctSum(successacctSum.get());

        } catch (Throwable e) {
            DynamicObject dy = DataCollectServiceHelper.getLog(_ctx, String.format(ResManager.loadKDString("批量取数失败：%s。", "OrgDataCollectService_0", "fi-bcm-business", new Object[0]),
                    DataCollectUtil.getErrorMsg(e)));
            dy.set("org", _ctx.getBaseOrgId());
            // tmpId is still 0 here unless the run came from a report with template ids.
            dy.set(TEMPLATE, tmpId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
            _ctx.setFailacctSum(1);
        } finally {
            // Runs on success and failure alike. Any collect record for this org and these
            // templates still EXECUTING or READY at this point ends as BREAK; only records already
            // moved on, such as to EXECUTED, are left as they are.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(MODEL, "=", _ctx.getModelId());
            qfBuilder.add(SCENARIO, "=", _ctx.getScenarioId());
            qfBuilder.add("fy", "=", _ctx.getFyId());
            qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
            qfBuilder.add("org", "=", _ctx.getBaseOrgId());
            qfBuilder.add("template.id", "in", _ctx.getAllExcuteTempIds());
            // Status indexes are passed as chars to match DataCollectRecordEnum.index.
            qfBuilder.add("collectstatus", "in", new char[]{DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index});
            DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_datacollect", "collectstatus,modifydate,modifier", qfBuilder.toArray());
            if (cols != null && cols.length > 0) {
                for (DynamicObject dynamicObject : cols) {
                    dynamicObject.set("collectstatus", DataCollectRecordEnum.BREAK.index);
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    // The current request user is recorded as the modifier of the broken records.
                    dynamicObject.set(MODIFIER, RequestContext.get().getUserId());
                }
                SaveServiceHelper.save(cols);
            }

            // A group of 0 means there is no collect-record group to close.
            if (_ctx.getGroup() != 0) {
                QFilter qFilter = new QFilter("model", "=", _ctx.getModelId())
                        .and("group" ,"=",_ctx.getGroup());

                DynamicObject[] record = BusinessDataServiceHelper.load("bcm_collectrecord", "model, count, remainder, createtime, endtime, group, creator.name"
                        , qFilter.toArray());

                // Every matching group record gets an end time, even when more than one matches.
                // The write uses the entity type of the first record.
                if(record.length > 0){
                    for (DynamicObject dynamicObject : record) {
                        dynamicObject.set("endtime",new Date());
                    }
                    BusinessDataWriter.update(record[0].getDataEntityType(),record);
                }
                // Exactly one record per model and group is expected. Any other count is logged
                // but does not stop the update.
                if(record.length != 1){
                    logger.error(String.format("bcm_datacollect group error groupid %d count %d" ,
                            _ctx.getGroup(),record.length));
                }

            }
        }

    }

	private void markComplete(long tmpId) {
        QFBuilder q = new QFBuilder();
        q.add(MODEL, "=", _ctx.getModelId());
        q.add(SCENARIO, "=", _ctx.getScenarioId());
        q.add("fy", "=", _ctx.getFyId());
        q.add(PERIOD, "=", _ctx.getPeriodId());
        q.add("org", "=", _ctx.getBaseOrgId());
        q.add("template.id", "=", tmpId);

        // Expects exactly one record for this model, scenario, year, period, org and template.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,startdate",
                q.toArray());
        // Moving the record to EXECUTED keeps it out of the EXECUTING/READY filter in excute's
        // finally block, so it is not later reset to BREAK.
        dynamicObject.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
	

    
}
