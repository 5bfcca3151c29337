/*
 * Loads integration data by having a remote formula service evaluate mapped formulas. doLoadData
 * calls getAmont, which gets its work from batchCalcParam. batchCalcParam reads the formula table
 * from getFormulaTable, which first sends getFormulaFilter's filter to callGetDynItemData to learn
 * which source numbers apply to each formula; analysisFormula then expands a formula holding "@"
 * into one copy per such number. The formulas are cut into chunks of 2000, each sent on a pool
 * thread to calcFormulaValues, and the sheet formulas that come back become FormulaRow entries.
 * The shared singleMapModel holds the member mappings, which getFormulaFilter resolves and checks
 * before any CalcParam is built.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.model.CalcParam;
import kd.fi.bcm.business.integrationnew.provider.formula.model.SheetFormula;
import kd.fi.bcm.business.integrationnew.provider.formula.ws.WebServiceClient;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * The rows come from the formula service rather than from a query. They depend on the context's
 * formula mapped groups, schema, org, currency, fiscal year and period.
 */
public class FormulaDataProvider extends AbstractDataProvider {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, FormulaDataProvider.class);

    /**
     * Dimension lookups for the context's model: dimension ids by type number for buildTar, and
     * the full list of dimension numbers that getMyDimByEasDim scans.
     */
    private DimensionMsgCache dim ;

    /**
     * Mutable mapping state shared by the methods below. buildTar and buildSrc load mappings that
     * getSrc, getTarMapsrcMemb and getMapBySor later read, so the build calls must come before
     * those reads.
     */
    private SingleMapModel singleMapModel ;

    /**
     * Wildcard member number in a mapping. restoreAll replaces it with the context member, and
     * getFormulaFilter expands it into every member of the target dimension.
     */
    private final static String ALL ="*";

    /**
     * Row keys of the target-to-source table that restoreAll matches, compared as literal strings.
     */
    private final static String ENTITY ="Entity";
    private final static String CURRENCY ="Currency";
    private final static String YEAR ="Year";
    private final static String PERIOD ="Period";
    /**
     * Only builds the dimension cache and the mapping model here; no mappings are loaded until the
     * methods below ask for them.
     */
    public FormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
        dim = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
    }

    /**
     * Walks the nested service results. Each batch map holds "calcparams", an array of book maps;
     * each book holds a "bookformulas" map of sheets; each sheet holds a "formulas" map, and every
     * entry of that map becomes one FormulaRow.
     */
    @Override
    protected IDataSet<IRow> doLoadData() {
        log.info("FormulaDataProvider.doLoadData.start");
        FormulaDataSet ds = new FormulaDataSet();
        List<String> error = new ArrayList<>();
        List<Map<String, Object>> batchresult = getAmont();
        // getAmont returns an empty list when no formula is configured, so the data set stays
        // empty and no errMsg is set.
        if(batchresult == null || batchresult.size() == 0){
            return ds;
        }
        for (Map<String, Object> result:batchresult) {
            // An empty batch map is skipped rather than treated as an error.
            if(result == null || result.size() == 0){
                continue;
            }
            // A top-level error in any batch aborts the whole load as a login failure. A per-book
            // error below is collected and that book skipped; the errors go to errMsg, which the
            // output reports.
            if(result.get("error")!=null){
                throw new RuntimeException(String.format(ResManager.loadKDString("登录失败：%s。", "FormulaDataProvider_0", "fi-bcm-business", new Object[0]), result.get("error")));
            }
            Object[] amountresult = (Object[]) result.get("calcparams");
            for (Object bookformulasObj : amountresult) {
                Map<String,Object> bookformulas = (Map<String, Object>) bookformulasObj;
                if(bookformulas.get("error")!=null ){
                    error.add(bookformulas.get("error").toString());
                    continue;
                }
                Map<String,Object> sheets = (Map<String, Object>) bookformulas.get("bookformulas");
                for (Map.Entry<String, Object> sheet:sheets.entrySet()) {
                    Map<String,Object> sheetmsg = (Map<String, Object>) sheet.getValue();
                    Map<String,Object> formulas = (Map<String, Object>) sheetmsg.get("formulas");
                    for (Map.Entry<String, Object> formula:formulas.entrySet()) {
                        FormulaRow row = new FormulaRow(formula.getKey(),formula.getValue());
                        ds.addRow(row);
                    }
                }
            }
        }
        if(!error.isEmpty()){
            // Errors from all batches are joined with ';', so a single load reports every failed
            // book together.
            _ctx.putCustomParam("errMsg", String.join(";",error));
        }
        log.info("FormulaDataProvider.doLoadData.end ds size :"+ds.getSize());
        return ds;
    }

    /**
     * Builds one CalcParam per period-type row of the formula table, with no size limit, putting
     * every formula of that row into a single "sheet1". The SheetFormula here is built from the
     * schema id, not from the formula setting record that batchCalcParam loads.
     */
    private List<Map<String, Object>> buildParam() {
        Table<String, String, String> formula = getFormulaTable();
        List<Map<String, Object>> calcParams = new ArrayList<>(formula.size());
        for (String rpnum:formula.rowKeySet()) {
            CalcParam c = getComCalcParam();
            c.setPeriodtype(rpnum);
            SheetFormula sf = new SheetFormula(_ctx.getSchema().p1.longValue());
            for (Map.Entry<String, String> f:formula.row(rpnum).entrySet()) {
                sf.addFormula(f.getKey(),f.getValue());
            }
            c.addSheetFormula("sheet1",sf);
            calcParams.add(c.toMap());
        }
        return calcParams;
    }

    /**
     * Splits each period-type row of the formula table into chunks of at most size formulas, one
     * CalcParam map per chunk, each under "sheet1". A chunk is flushed only when a further formula
     * arrives, so the last chunk is added after the loop and is never empty. For example, 4500
     * formulas with size 2000 give chunks of 2000, 2000 and 500, while exactly 2000 formulas give
     * one chunk.
     */
    private List<Map<String, Object>> batchCalcParam(int size) {
        List<Map<String, Object>> calcParams = new ArrayList<>();
        Table<String, String, String> formula = getFormulaTable();
        // The schema's formula setting is read once and handed to every SheetFormula, so all
        // chunks share the same posted, leaf and subordinate options.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isformulasetting","includeposted,includeleaf,includeleafaccount,includesub,"
                + "includesubaccount,includeallassistitems", new QFilter[]{QFilter.of("scheme = ?", _ctx.getSchema().p1)});
        // getFormulaTable puts every cell under "MONTHLY", so this loop runs at most once and
        // every CalcParam gets that period type.
        for (String rpnum:formula.rowKeySet()) {
            int i = 0;
            SheetFormula sf = new SheetFormula(scheme);
            for (Map.Entry<String, String> f:formula.row(rpnum).entrySet()) {
                // The check comes before the add: a full chunk is flushed and a fresh SheetFormula
                // started, and then the current formula goes into the new one.
                if(i == size){
                    i = 0;
                    CalcParam c = getComCalcParam();
                    c.setPeriodtype(rpnum);
                    c.addSheetFormula("sheet1",sf);
                    calcParams.add(c.toMap());
                    sf = new SheetFormula(scheme);
                }
                sf.addFormula(f.getKey(),f.getValue());
                i++;
            }
            CalcParam c = getComCalcParam();
            c.setPeriodtype(rpnum);
            c.addSheetFormula("sheet1",sf);
            calcParams.add(c.toMap());
        }
        return calcParams;
    }

    /**
     * Row key is the period type, column key is the formula id, and the value is the expression. A
     * row with no expansion keeps its uuid and original expression. An expanded row gives one cell
     * per member, keyed uuid|dimension|member, for example uuid|M|T01. An empty map adds no cell
     * for that row.
     */
    private Table<String, String, String> getFormulaTable() {
        Table<String, String, String> formula = HashBasedTable.create();
        // Without formula mapped groups no service call is made, and the empty table makes
        // batchCalcParam return no batches.
        if(_ctx.getFormulaMappedGroup() == null || _ctx.getFormulaMappedGroup().size() == 0){
            return formula;
        }
        // The numbers-by-formula lookup runs once, before any row is analysed, because
        // analysisFormula reads its lists by row uuid.
        Map<String,List<String>> numbers = getNumbersByFormula();
        for (MappedGroup mg:_ctx.getFormulaMappedGroup()) {
            for (MappedRow row:mg) {
                Map<String, String> map = analysisFormula(row,numbers);
                if(map == null){
                    formula.put("MONTHLY",row.getUuid(),row.getExpression());
                    continue;
                }
                for (Map.Entry<String,String> fomu : map.entrySet()) {
                    formula.put("MONTHLY",row.getUuid()+"|"+fomu.getKey(),fomu.getValue());
                }
            }
        }
        return formula;
    }

    /**
     * Sends getFormulaFilter's filter to callGetDynItemData and turns the reply's "acct" array
     * into a map from formula id to number strings, taken from each entry's "asst" array. Any
     * exception is rethrown as a new KDBizException built from the first cause message. This
     * includes the KDBizException that getFormulaFilter raises for a missing mapping.
     */
    private Map<String,List<String>> getNumbersByFormula() {
        Map<String,List<String>> formulaToNumber = new HashMap<>();
        try {
            Map<String, Object> filter = getFormulaFilter();
            log.startWatch();
            log.info("FormulaDataProvider.getNumbersByFormula filter:"+JSON.toJSONString(filter));
            Long startTime = System.currentTimeMillis();
            Map<String,Object> result = (Map<String,Object>)WebServiceClient.getInstance().callGetDynItemData(_ctx.getSchema().p1,filter);
            // Elapsed time is recorded on the context under the callGetDynItemData label.
            IntegrationUtil.addTimeUse(_ctx,startTime,"callGetDynItemData");
            log.info(String.format("scheme %s org %s FormulaDataProvider.callGetDynItemData cost",_ctx.getSchema().p2,_ctx.getOrg().p2));
            Object[] accts = (Object[]) result.get("acct");
            for (Object acct:accts) {
                Map<String,Object> map = (Map<String,Object>) acct;
                Object[] numbers = (Object[]) map.get("asst");
                List<String> nums = new ArrayList<>(numbers.length);
                for (Object n:numbers) {
                    nums.add(n.toString());
                }
                formulaToNumber.put(map.get("formulaid").toString(),nums);
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }

        return formulaToNumber;
    }

    /**
     * Builds the request for callGetDynItemData. It holds the source org, currency, year and
     * period that the context members map to, period type MONTHLY, and one "acct" entry per
     * formula row that has a dimension marker. It also holds "asstRef", the shared source-number
     * lists that those entries name by key.
     */
    public Map<String,Object> getFormulaFilter() {

        Map<String, Object> filter = new HashMap<>();
        // All four target mappings are built and their wildcards resolved before the getSrc checks
        // below. Otherwise a context member mapped only through "*" would be reported as unmapped.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        restoreAll();
        // Each context member must map to a source member; the first missing one aborts the load
        // with its own message.
        if(singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(),_ctx.getOrg().p2)==null){
            throw new KDBizException(ResManager.loadKDString("未找到映射组织。", "FormulaDataProvider_7", "fi-bcm-business", new Object[0]));
        }
        if(singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(),_ctx.getCurrency().p2)==null){
            throw new KDBizException(ResManager.loadKDString("未找到映射币种。", "FormulaDataProvider_8", "fi-bcm-business", new Object[0]));
        }
        if(singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(),_ctx.getFy().p2)==null){
            throw new KDBizException(ResManager.loadKDString("未找到映射的财年。", "FormulaDataProvider_9", "fi-bcm-business", new Object[0]));
        }
        if(singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(),_ctx.getPeriod().p2)==null){
            throw new KDBizException(ResManager.loadKDString("未找到映射期间。", "FormulaDataProvider_10", "fi-bcm-business", new Object[0]));
        }

        String org = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(),_ctx.getOrg().p2).p2;
        String cur = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(),_ctx.getCurrency().p2).p2;
        String fy = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(),_ctx.getFy().p2).p2;
        String per = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(),_ctx.getPeriod().p2).p2;
        filter.put("org",org);
        filter.put("currency",cur);
        filter.put("year",fy);
        filter.put("period",per);
        filter.put("periodType","MONTHLY");

        List<Object> acctlist = new ArrayList<>();
        //同一个维度和同一个成员的asstRef相同
        Map<String,List<String>> asstRef = new HashMap<>();
        for (MappedGroup mg:_ctx.getFormulaMappedGroup()) {
            for (MappedRow row:mg) {
                String formula = row.getExpression();
                String dimNum = null;
                // The dimension number is the text between the pipes just before "@", so in x|D|@
                // it is D. A row without that marker gets no acct entry.
                String pattern = "\\|(.+?)\\|@";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(formula);
                if(m.find()){
                    dimNum = m.group(1);
                }
                if (dimNum != null) {
                    // Lists every target dimension related to this source dimension;
                    // getMyDimByEasDim throws if there are none.
                    List<String> mydims = getMyDimByEasDim(dimNum);
                    String mydim = null;
                    String mydimmemnumber = null;
                    String leafmydimmemnumber = null;
                    // The first non-leaf target member of a candidate dimension fixes both the
                    // dimension and the member. Leaf members are only remembered, and the last one
                    // seen wins.
                    for (MappedMembItem t : row.getTargMapped().values()) {
                        if(!mydims.contains(t.getMappedDim().getNumber())){
                            continue;
                        }
                        if(_ctx.isNonLeafMemb(t)){
                            mydimmemnumber = t.getNumber();
                            mydim = t.getMappedDim().getNumber();
                            break;
                        }else{
                            leafmydimmemnumber = t.getNumber();
                        }
                    }
                    // With a single candidate dimension, that dimension is used even without a
                    // non-leaf member, and a remembered leaf member replaces the member number.
                    // With several candidates and no non-leaf member, the row is skipped.
                    if(mydims.size() == 1){
                        mydim = mydims.get(0);
                        if(leafmydimmemnumber != null){
                            mydimmemnumber = leafmydimmemnumber;
                        }
                    }
                    if(mydim == null){
                        continue;
                    }
                    singleMapModel.buildSrc(_ctx.getMappedRelation().getSingleDimRelaBySrcAndTargDim(dimNum,mydim));
                    Map<String, Pair<Long,String>> numberMap = singleMapModel.getMapBySor(dimNum);
                    // A source mapping of "*" to "*" is expanded into every member of the target
                    // dimension, each mapped to itself. putIfAbsent keeps any explicit mapping for
                    // the same number.
                    if (numberMap.containsKey(ALL) && ALL.equals(numberMap.get(ALL).p2)) {
                        numberMap.remove(ALL);
                        Collection<IDNumberTreeNode> allNode =
                                MemberReader.getAllNodeByDimNum(mydim, _ctx.getModel().p2);
                        allNode.forEach(node -> {
                            numberMap.putIfAbsent(node.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
                        });
                    }
                    // The cache is asked for long numbers only between these two flag calls, so
                    // the flag is set before the lookups and cleared once this row is done.
                    _ctx.getMemsCache().setNeedLongNumber(true);
                    Object mdlm = _ctx.getMemsCache().getMsg(mydim,mydimmemnumber,"longnumber");
                    String mydimmemlongnumber = mdlm==null?"":mdlm.toString();
                    // Rows with the same source dimension and member share one key, so their
                    // source-number list is built once and sent once in "asstRef".
                    String key = dimNum+mydimmemnumber;
                    List<String> asst = asstRef.get(key);
                    if(asst == null){
                        asst = new ArrayList<>();
                        for (Map.Entry<String, Pair<Long,String>> tarnumber:numberMap.entrySet()) {
                            // For a leaf member, only the first source number of the map is taken
                            // and the scan stops.
                            if(leafmydimmemnumber != null){
                                asst.add(tarnumber.getKey());
                                break;
                            }
                            Object longnumber = _ctx.getMemsCache().getMsg(mydim,tarnumber.getValue().p2,"longnumber");
                            Object number = _ctx.getMemsCache().getMsg(mydim,tarnumber.getValue().p2,"number");
                            // Otherwise a source number qualifies when its target's long number
                            // contains the member's long number followed by '!'. For example, with
                            // A!B, A!B!C matches and A!BC does not. If the member has no long
                            // number, the test only requires a '!'.
                            if(longnumber != null &&  longnumber.toString().contains(mydimmemlongnumber+'!')){
                                asst.add(tarnumber.getKey());
                            }
                        }
                        asstRef.put(key,asst);
                    }
                    _ctx.getMemsCache().setNeedLongNumber(false);
                    Map<String,Object> newMap = new HashMap<>();
                    newMap.put("formulaid",row.getUuid());
                    // The acct entry carries an empty "asst" list and names its shared list by
                    // key. The formula sent is the one wrapped by transFormula.
                    newMap.put("formula",transFormula(formula));
                    newMap.put("asstRef",key);
                    newMap.put("asst", new ArrayList<>());
                    acctlist.add(newMap);
                }
            }
        }
        filter.put("acct",acctlist);
        filter.put("asstRef",asstRef);
        return filter;
    }

    /**
     * 组织、币种、年、期间映射中的“*”替换为当前上下文的编码
     */
    private void restoreAll() {
        Table<String, String, Pair<Long,String>> tarMapsrcMemb = singleMapModel.getTarMapsrcMemb();
        // The loop iterates a copy because it removes and adds cells in the live table, which
        // would break iteration over that table's own cell set.
        Table<String, String, Pair<Long,String>> tarMapsrcMembCopy = getTarMapsrcMembCopy(tarMapsrcMemb);
        for (Table.Cell<String, String, Pair<Long,String>> cell:tarMapsrcMembCopy.cellSet()) {
            switch (cell.getRowKey()){
                case ENTITY:
                    // The wildcard is replaced only when the context member has no explicit
                    // mapping. The member is then mapped to itself with id 0, so getSrc returns
                    // the context number as the source number. When an explicit mapping exists,
                    // "*" stays in place.
                    if(ALL.equals(cell.getColumnKey())){
                        if(tarMapsrcMemb.get(ENTITY,(String)_ctx.getOrg().p2) == null){
                            tarMapsrcMemb.remove(ENTITY, ALL);
                            tarMapsrcMemb.put(ENTITY,_ctx.getOrg().p2,Pair.onePair(0L,_ctx.getOrg().p2));
                        }
                    }
                    break;
                case CURRENCY:
                    if(ALL.equals(cell.getColumnKey())){
                        if(tarMapsrcMemb.get(CURRENCY,(String)_ctx.getCurrency().p2) == null){
                            tarMapsrcMemb.remove(CURRENCY, ALL);
                            tarMapsrcMemb.put(CURRENCY,_ctx.getCurrency().p2,Pair.onePair(0L,_ctx.getCurrency().p2));
                        }
                    }
                    break;
                case YEAR:
                    if(ALL.equals(cell.getColumnKey())){
                        if(tarMapsrcMemb.get(YEAR,(String)_ctx.getFy().p2) == null){
                            tarMapsrcMemb.remove(YEAR, ALL);
                            tarMapsrcMemb.put(YEAR,_ctx.getFy().p2,Pair.onePair(0L,_ctx.getFy().p2));
                        }
                    }
                    break;
                case PERIOD:
                    if(ALL.equals(cell.getColumnKey())){
                        if(tarMapsrcMemb.get(PERIOD,(String)_ctx.getPeriod().p2) == null){
                            tarMapsrcMemb.remove(PERIOD, ALL);
                            tarMapsrcMemb.put(PERIOD,_ctx.getPeriod().p2,Pair.onePair(0L,_ctx.getPeriod().p2));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Copies every cell into a new table with new Pair objects, so restoreAll's changes to the
     * live table do not touch what it iterates.
     */
    private Table<String, String, Pair<Long,String>> getTarMapsrcMembCopy(Table<String, String, Pair<Long,String>> tarMapsrcMemb) {
        Table<String, String, Pair<Long,String>> tarMapsrcMembCopy = HashBasedTable.create();
        for (Table.Cell<String, String, Pair<Long,String>> cell:tarMapsrcMemb.cellSet()) {
            tarMapsrcMembCopy.put(cell.getRowKey(),cell.getColumnKey(),Pair.onePair(cell.getValue().p1,cell.getValue().p2));
        }
        return tarMapsrcMembCopy;
    }

    // 用ACCT判断取值大于0时才计算原公式，否则为0
    private String transFormula(String formula) {
        String newformula = formula;
        // The match runs from a double quote to the first "@". For F("1001|D|@") it is "1001|D|@
        // including the leading quote, which gives
        // if(ACCT("","1001|D|@","",0,0,0,0,"","")>0,F("1001|D|@"),0). A formula without such a
        // match is returned unchanged.
        String pattern = "\"([^\"]+?)@";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(formula);
        if(m.find()){
            newformula = m.group();
            newformula = "if(ACCT(\"\","+newformula+"\",\"\",0,0,0,0,\"\",\"\")>0,"+formula+",0)";
        }
        return newformula;
    }

    /**
     * Expands one formula into a copy per source number that the service returned for its uuid,
     * with each "@" replaced by that number. It returns null, so getFormulaTable keeps the
     * expression whole, when there is no "@" or no target dimension can be chosen. It returns an
     * empty map, so the row yields no formula, when "@" appears without the |dim|@ marker or the
     * dimension has no source mappings.
     */
    public Map<String, String> analysisFormula(MappedRow row, Map<String,List<String>> numbwes) {
        String formula = row.getExpression();
        Map<String,String> map = new HashMap<>();
        if(!formula.contains("@")){
            return null;
        }
        String dimNum = null;
        String pattern = "\\|(.+?)\\|@";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(formula);
        if(m.find()){
            dimNum = m.group(1);
        }
        if (dimNum != null) {
            List<String> mydims = getMyDimByEasDim(dimNum);
            String mydim = null;
            String mydimmemnumber = null;
            String leafmydimmemnumber = null;
            for (MappedMembItem t : row.getTargMapped().values()) {
                if(!mydims.contains(t.getMappedDim().getNumber())){
                    continue;
                }
                if(_ctx.isNonLeafMemb(t)){
                    mydimmemnumber = t.getNumber();
                    mydim = t.getMappedDim().getNumber();
                    break;
                }else{
                    leafmydimmemnumber = t.getNumber();
                }
            }
            // Chooses the target dimension the same way getFormulaFilter does; the member number
            // is not needed here.
            if(mydims.size() == 1){
                mydim = mydims.get(0);
            }
            if(mydim == null){
                return null;
            }
            singleMapModel.buildSrc(_ctx.getMappedRelation().getSingleDimRelaBySrcAndTargDim(dimNum,mydim));
            Map<String, Pair<Long,String>> numberMap = singleMapModel.getMapBySor(dimNum);
            if(numberMap==null || numberMap.size()==0){
                return map;
            }
            // The list comes from getNumbersByFormula keyed by row uuid, so that call must run
            // first.
            List<String> eashasvalueNumbers = numbwes.get(row.getUuid());
            for (String eashasvaluenumber:eashasvalueNumbers) {
                Pair<Long,String> p = numberMap.get(eashasvaluenumber);
                // The key is the target dimension plus the mapped target number, or plus the
                // source number when it has no mapping. For example, with numbers 01 and 02 and
                // only 01 mapped to T01, the keys are M|T01 and M|02.
                String replaceformula = formula.replaceAll("@",eashasvaluenumber);
                if(p != null){
                    map.put(mydim+"|"+p.p2,replaceformula);
                }else{
                    map.put(mydim+"|"+eashasvaluenumber,replaceformula);
                }

            }
        }else {
            return map;
        }
        return map;
    }

    /**
     * Collects every model dimension that has a single-dimension relation from the given source
     * dimension number. An empty result throws, which ends the load.
     */
    private List<String> getMyDimByEasDim(String easNumber) {
        List<String> result = new ArrayList<>();
        List<String> dims = dim.getAllDimension();
        for (String dimNum:dims) {
            DimMappedRelation.SingleDimRelationPair sp = _ctx.getMappedRelation().getSingleDimRelaBySrcAndTargDim(easNumber,dimNum);
            if(sp!=null){
                result.add(dimNum);
            }
        }
        if(result.size() > 0){
            return result;
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("未找到编码%s。", "FormulaDataProvider_4", "fi-bcm-business", new Object[0]),easNumber));
    }

    /**
     * Runs each batch of up to 2000 formulas as its own calcFormulaValues call on the thread pool
     * and waits for all of them. Results go into a Vector because pool threads add to it
     * concurrently, and their order is completion order, not batch order.
     */
    private List<Map<String, Object>> getAmont() {
        List<Map<String, Object>> batchparms = batchCalcParam(2000);
        Vector<Map<String, Object>> batchresult = new Vector<>();
        if(batchparms.size() == 0){
            return batchresult;
        }
        log.startWatch();
        Long startTime = System.currentTimeMillis();
        List<Exception> exceptionList = new ArrayList<>(16);
        try {
            // One count per batch. The countDown in finally lets await return even when a call
            // fails.
            CountDownLatch latch = new CountDownLatch(batchparms.size());
            log.info(String.format("scheme %s org %s FormulaDataProvider.calcFormulaValues start",_ctx.getSchema().p2,_ctx.getOrg().p2));
            log.info("FormulaDataProvider.getAmont batchparms size:"+batchparms.size());
            for (Map<String, Object> singleparm:batchparms) {
                ThreadPoolService.runInThread(() -> {
                    try {
                        List<Map<String, Object>> parms = new ArrayList<>();
                        parms.add(singleparm);
                        Map<String, Object> result = (Map<String, Object>) WebServiceClient.getInstance().calcFormulaValues(
                                _ctx.getSchema().p1, parms);
                        batchresult.add(result);
                    } catch (Exception e1) {
                        exceptionList.add(e1);
                        throw new RuntimeException(e1);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            // Once all calls finish, the first recorded failure is rethrown as KDBizException. A
            // single failing batch therefore fails the whole load and the other results are
            // dropped.
            latch.await();
            if (exceptionList.size() > 0) {throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(exceptionList.get(0), 30));}
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        // Elapsed time for all batches together is recorded under the calcFormulaValues label.
        IntegrationUtil.addTimeUse(_ctx,startTime,"calcFormulaValues");
        log.info(String.format("scheme %s org %s FormulaDataProvider.calcFormulaValues cost",_ctx.getSchema().p2,_ctx.getOrg().p2));
        return batchresult;
    }

    /**
     * Follows the schema to its source system record, from there to the external system
     * connection, and returns the configuration page id stored on that connection. A missing
     * connection config or external system record throws with its own message.
     */
    private String getConfigPage() {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "isscheme", new QFilter[]{new QFilter("id", "=",_ctx.getSchema().p1)});

        DynamicObject sys_conn_config = QueryServiceHelper.queryOne("ds_srcsys",
                "sys_conn_config", new QFilter[]{new QFilter("id", "=",scheme.get("isscheme"))});

        if(sys_conn_config == null) {throw new RuntimeException(ResManager.loadKDString("公式取数未找到系统连接配置信息。", "FormulaDataProvider_5", "fi-bcm-business", new Object[0]));}

        DynamicObject cfgpageid = QueryServiceHelper.queryOne("bas_externalsys",
                "cfgpageid", new QFilter[]{new QFilter("id", "=",sys_conn_config.get("sys_conn_config"))});
        if(cfgpageid == null){
            throw new RuntimeException(ResManager.loadKDString("未找到公式取数的配置页面。", "FormulaDataProvider_6", "fi-bcm-business", new Object[0]));
        }
        return cfgpageid.getString("cfgpageid");
    }

    /**
     * Builds a CalcParam from the source org, currency, year and period that the context members
     * map to. It relies on checks made earlier in the same load: in batchCalcParam it is reached
     * only after getFormulaTable has called getFormulaFilter, which verifies these four mappings.
     */
    private CalcParam getComCalcParam() {
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));

        String org = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(),_ctx.getOrg().p2).p2;
        String cur = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(),_ctx.getCurrency().p2).p2;
        String fy = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(),_ctx.getFy().p2).p2;
        String per = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(),_ctx.getPeriod().p2).p2;
        return new CalcParam(org,cur,fy,per);
    }
}
