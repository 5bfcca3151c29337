/*
 * Resolves GetDimAttr formulas, where parameter 0 names a dimension, or "dimension.member", or
 * comes from the row/column context, and parameter 1 names the attribute. execCalculate clears
 * each value and sorts formulas into groups: code, name, simplename and creditcode read from the
 * member entity, account type, direction and exchange read from bcm_accountmembertree, and any
 * other attribute resolved through defined property values. Entity currency attributes are
 * answered at once from the member cache. The three batch methods then fill the values. Failures
 * are stored with setExceptionMsg on the formula, and the calculation carries on with the
 * remaining formulas.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.AttrParam;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.CollectionUtils;

public class GetDimAttrCalculate extends AbstractCalculate<GetDimAttrFormula> {

    /**
     * Maps the lower-case formula attribute to the column read from bcm_accountmembertree; only
     * these three keys go to the account batch.
     */
    private static final Map<String, String> ACCOUNTATTR = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("acctype", "accounttype");
            put("accdirect", "drcrdirect");
            put("accexrate", "exchange");
        }
    });

    /**
     * Lower-case attribute names that, on dimension "E", return the entity's currency number or
     * currency name.
     */
    private static final List<String> ENTITYATTR =  Arrays.asList("ec_code", "ec_name");

    /**
     * Lower-case attributes read directly from the member entity in batchGetBaseAttr, unless
     * isBase2DefineAttr reroutes them.
     */
    private static final Set<String> BASE_ATTRIBUTE = new HashSet<>(Arrays.asList("code", "name", "simplename", "creditcode"));

    /**
     * 取简称时按自定义属性处理的维度
     */
    private static final Set<String> NOPE_SIMPLENAME_DIM = new HashSet<>(Arrays.asList("CT","MG","DS","S","FY","P","BP","AT","C"));

    @Override
    protected void execCalculate(List<GetDimAttrFormula> formulas) {
        // Short dimension number to full dimension number for the current cube; it is used to
        // validate dimensions and to look up entities and dimension ids.
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(this._ctx.getCubeNumber());
        if (formulas.isEmpty()) {
            return;
        }
        List<AttrParam> attrParams = new ArrayList<>(16);
        List<AttrParam> accountFormulas = new ArrayList<>(16);
        Map<String, /*dim*/Map<String, /*member*/List<GetDimAttrFormula>>> dimBaseMap = new HashMap<>(16);
        formulas.forEach(f -> {
            try {
                //clear return
                f.setValue("");
                //parameter 1 is attr 属性
                String attrParam = getParam(f, 1);
                Pair<String, String> dimAndMemberStr = parseDimAndMemberStr(f, dimensionShortNumber2NumberMap);
                // parseDimAndMemberStr writes the message and returns null on an unknown
                // dimension, so both checks stop the formula without a value.
                if(StringUtils.isNotEmpty(f.getExceptionMsg())){
                    return;
                }
                if(dimAndMemberStr == null) {
                    return;
                }
                String realDim = dimAndMemberStr.p1;
                String memberStr = dimAndMemberStr.p2;
                // Lower-casing is only for choosing a route; the original-case attrParam is what
                // getEntityAttr and the defined-property batch receive.
                String attr = attrParam.toLowerCase(Locale.ENGLISH);
                if (!BASE_ATTRIBUTE.contains(attr)) {
                    if (realDim.equals("E") && ENTITYATTR.contains(attr)) {
                        // The currency is read from the cached member tree for one formula at a
                        // time, so these formulas never reach a batch query.
                        getEntityAttr(dimensionShortNumber2NumberMap, f, realDim, memberStr, attrParam);
                        return;
                    }
                    //会计科目维度，取科目属性，加入批量处理
                    if (realDim.equals("A") && !StringUtils.isEmpty(memberStr) && ACCOUNTATTR.containsKey(attr)) {
                        // The stored attribute is the column name, e.g. "accdirect" becomes
                        // "drcrdirect", which collectAccountAttr reads and converts to a display
                        // name.
                        accountFormulas.add(new AttrParam(realDim, memberStr, ACCOUNTATTR.get(attr), f));
                        return;
                    }
                    // Everything else falls through to defined properties, including an account
                    // attribute whose member is empty and ec_code or ec_name on dimensions other
                    // than "E".
                    attrParams.add(new AttrParam(realDim, memberStr, attrParam, f));
                } else {
                    //基础属性过滤掉获取个别维度简称时，而自定义的简名内容
                    if (isBase2DefineAttr(attr, realDim)) {
                        // simplename on the dimensions in NOPE_SIMPLENAME_DIM, and creditcode on
                        // any dimension but "E", are looked up as defined properties instead of
                        // entity fields.
                        attrParams.add(new AttrParam(realDim, memberStr, attrParam, f));
                        return;
                    }
                    // Grouping by dimension and then member lets several formulas that ask for the
                    // same member share one row of a single load per dimension.
                    Map<String, List<GetDimAttrFormula>> memberMap = dimBaseMap.getOrDefault(realDim, new HashMap<>());
                    memberMap.computeIfAbsent(memberStr, k -> new ArrayList<>()).add(f);
                    dimBaseMap.put(realDim, memberMap);
                }
            } catch (Exception e) {
                // Any exception, such as a missing parameter, is kept on that formula only, so the
                // rest of the batch is still calculated.
                f.setExceptionMsg(e.getMessage());
            }
        });
        batchGetBaseAttr(dimensionShortNumber2NumberMap, dimBaseMap);
        batchAccountProperty(accountFormulas);
        batchDefinedProperty(attrParams, dimensionShortNumber2NumberMap);
    }

    /**
     * 批量取基础属性值
     */
    private void batchGetBaseAttr(Map<String, String> dimensionShortNumber2NumberMap, Map<String, /*dim*/Map<String, /*member*/List<GetDimAttrFormula>>> dimMap) {
            //自定义成员从共享维度取数,且根据模型区分，对应自定义成员属性
            String modelNum = this._ctx.getCubeNumber();
            for (Map.Entry<String, Map<String, List<GetDimAttrFormula>>> dimEntry : dimMap.entrySet()) {
                Map<String,List<GetDimAttrFormula>> memberMap = dimEntry.getValue();
                String dim = dimEntry.getKey();
                String dimNumber = dimensionShortNumber2NumberMap.get(dim);
                // A short dimension number missing from the cube map marks every formula of that
                // dimension and skips the query.
                if(dimNumber == null){
                    for (Map.Entry<String, List<GetDimAttrFormula>> entry : memberMap.entrySet()) {
                        for (GetDimAttrFormula f : entry.getValue()) {
                            f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01",
                                    "fi-bcm-business", new Object[0]), dim));
                        }
                    }
                    continue;
                }
                // The member entity depends on the dimension; user-defined dimensions share
                // bcm_userdefinedmembertree, which is why the extra dimension filter below is
                // needed.
                String entity = MemberReader.getEntityNumberByDim(this._ctx.getCubeNumber(), dimNumber);
                List<List<String>> partitions = Lists.partition(new ArrayList<>(memberMap.keySet()), 1000);
                for(List<String> partition : partitions) {
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add(new QFilter("model.number", "=", modelNum));
                    qfBuilder.add(new QFilter("number", "in", partition));
                    //自定义成员实体 "bcm_userdefinedmembertree" 需加 dimension.number 的条件
                    if (entity.equals("bcm_userdefinedmembertree")) {
                        qfBuilder.add("dimension.number","=",dimNumber);
                    }
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity, "id,number,name,simplename,creditcode", qfBuilder.toArray());
                    if(dynamicObjects != null){
                        // Duplicate member numbers in the load result keep the later row.
                        Map<String, DynamicObject> dyMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(d -> d.getString("number"), Function.identity(), (oldValue, newValue) -> newValue));
                        for (Map.Entry<String, DynamicObject> entry : dyMap.entrySet()) {
                            String memberStr = entry.getKey();
                            DynamicObject dynamicObject = entry.getValue();
                            List<GetDimAttrFormula> getDimAttrFormulas = memberMap.get(memberStr);
                            if(getDimAttrFormulas == null){
                                continue;
                            }
                            for (GetDimAttrFormula f : getDimAttrFormulas) {
                                // The attribute is re-read from parameter 1 because dimBaseMap
                                // stores only formulas. Apart from "code", the lower-case name is
                                // itself one of the loaded fields.
                                String attrParam = getParam(f, 1).toLowerCase(Locale.ENGLISH);
                                //code 即 number属性
                                if (attrParam.equals("code")) {
                                    f.setValue(dynamicObject.getString("number"));
                                } else {
                                    String value = dynamicObject.getString(attrParam);
                                    //如果取的是Entity维度的组织成员的名称和简称属性，要根据取数公式上下文的年期，调用MemberReader的接口获取正确的名称。
                                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && attrParam.contains("name")) {
                                        value = getVersionName(modelNum, attrParam, memberStr, value);
                                    }
                                    f.setValue(value);
                                }
                            }
                        }

                        // Member numbers requested in this chunk but absent from the result get a
                        // "member does not exist" message and keep the empty value.
                        Collection<String> notFoundMember = CollectionUtils.subtract(partition, dyMap.keySet());
                        for (String memberStr : notFoundMember) {
                            for (GetDimAttrFormula f : memberMap.get(memberStr)) {
                                f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02",
                                        "fi-bcm-business", new Object[0]), dim));
                            }
                        }
                        continue;
                    }
                    // When the load returns null, every formula of this dimension, not just this
                    // chunk, gets the "member does not exist" message.
                    for (Map.Entry<String, List<GetDimAttrFormula>> memberEntry : memberMap.entrySet()) {
                        for (GetDimAttrFormula f : memberEntry.getValue()) {
                            f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02",
                                    "fi-bcm-business", new Object[0]), dim));
                        }
                    }
                }
            }
    }

    /**
     * The dated name record replaces the loaded value only when the context year, the context
     * period and the entity member are all found and a record exists. Otherwise the value from the
     * member entity is returned unchanged.
     */
    private String getVersionName(String modelNum, String attrParam, String memberStr, String value) {
        //取公式上下文的年度和期间
        String year = this._ctx.getYear();
        String period = this._ctx.getPeriod();
        IDNumberTreeNode fyTreeNode = MemberReader.findFyMemberByNum(modelNum, year);
        IDNumberTreeNode periodTreeNode = MemberReader.findPeriodMemberByNum(modelNum, period);
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(modelNum, memberStr);
        if (IDNumberTreeNode.NotFoundTreeNode != orgTreeNode && IDNumberTreeNode.NotFoundTreeNode != fyTreeNode
                && IDNumberTreeNode.NotFoundTreeNode != periodTreeNode) {
            EntityNameRecord entNameRecs = MemberReader.getEntNameRecs(modelNum, orgTreeNode.getId(), fyTreeNode.getId(), periodTreeNode.getId());

            if (entNameRecs != null) {
                if (attrParam.equals("name")) {
                    value = entNameRecs.getName();
                } else if (attrParam.equals("simplename")) {
                    value = entNameRecs.getSimpleName();
                }
            }
        }
        return value;
    }

    /**
     * ec_code yields the entity node's currency number, and ec_name looks that currency up as a
     * member and yields its name. Matching ignores case, so "EC_CODE" and "ec_code" behave the
     * same.
     */
    private void getEntityAttr(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
        if (dim.equals(DimTypesEnum.ENTITY.getShortNumber())) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(this._ctx.getCubeNumber(), dimensionShortNumber2NumberMap.get(dim), memberStr);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                f.setExceptionMsg(String.format(ResManager.loadKDString("%s成员不存在。", "GetDimAttrCalculate_02",
                        "fi-bcm-business", new Object[0]), dim));
            } else {
                 if ("EC_Code".equalsIgnoreCase(attrParam)) {
                     f.setValue(node.getCurrency());
                 } else if ("EC_Name".equalsIgnoreCase(attrParam)) {
                     IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(this._ctx.getCubeNumber(), node.getCurrency());
                     f.setValue(currencyMemberByNum.getName());
                 }
            }
        }
    }

    /**
     * 自定义属性
     */
    public void batchDefinedProperty(List<AttrParam> attrParams, Map<String, String> dimensionShortNumber2NumberMap) {
        if (CollectionUtil.isEmpty(attrParams)) {
            return;
        }
        // The chunk size is kept on the calculation context, so the configuration is read only on
        // the first call and later batches reuse it; 5000 is used when the setting is empty.
        Integer queryParamSizes = (Integer) this._ctx.getProperty("queryParamSizes");
        if (queryParamSizes == null) {
            String queryParamSize = ConfigServiceHelper.getStringParam(0L, "queryParamSize");
            if (StringUtil.isNotEmpty(queryParamSize)) {
                queryParamSizes = Integer.parseInt(queryParamSize);
            } else {
                queryParamSizes = 5000;
            }
            this._ctx.setProperty("queryParamSizes", queryParamSizes);
        }
        //group by 维度属性
        Map<String, Map<String, List<AttrParam>>> dimattr2f = attrParams.stream().collect(Collectors.groupingBy(AttrParam::getDimNum, Collectors.groupingBy(AttrParam::getAtrrNum)));
        String modelNum = this._ctx.getCubeNumber();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        for (Map.Entry<String, Map<String, List<AttrParam>>> entry : dimattr2f.entrySet()) {
            String dim = entry.getKey();
            // Without a dimension id the formulas of that dimension keep the empty value and get
            // no message.
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimensionShortNumber2NumberMap.get(dim));
            if (dimId == null) {
                continue;
            }
            Map<String, List<AttrParam>> attr2fs = entry.getValue();
            Set<String> attrs = attr2fs.keySet();
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("dimension", "=", dimId));
            qFilter.and(new QFilter("number", "in", attrs));
            // Property values whose number equals a requested attribute name; propertyid.propertyn
            // identifies the member-table column that holds the chosen value.
            DynamicObjectCollection propertValues = QueryServiceHelper.query("bcm_definedpropertyvalue", "number,id,name,propertyid.propertyn", qFilter.toArray());
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum, dimensionShortNumber2NumberMap.get(dim));
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The table alias of the member entity is used as the table name in the direct SQL in
            // collectNum2prop.
            String table = dataEntityType.getAlias();

            // 属性对应的值
            Map<String,Map<Long,String>> attr2id2propName = new HashMap<>(16);

            // 自定义属性对应的数据库字段
            Map<String,String> attr2prop = new HashMap<>(16);
            //属性数据库字段集合
            Set<String> propertys = new HashSet<>(16);

            if (propertValues.isEmpty()) {
                continue;
            }
            for (DynamicObject propertValue : propertValues) {
                //自定义成员属性
                String attr = propertValue.getString("number");

                // Descendants are found by long number prefix, e.g. attribute "X" matches "X!..."
                // in this dimension. Together with the attribute's own row they give every id a
                // member column may hold, and the first name wins on a repeated id.
                DynamicObjectCollection children = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{new QFilter("longnumber", "like", new StringBuilder().append(attr).append('!').append("%").toString()),
                        new QFilter("dimension","=",dimId)});
                Map<Long, String> id2propName = children.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name"), (v1, V2) -> v1));
                id2propName.put(propertValue.getLong("id"), propertValue.getString("name"));
                attr2id2propName.put(attr,id2propName);
                List<AttrParam> attrParamsByAttr = attr2fs.get(attr);
                if (!CollectionUtil.isEmpty(attrParamsByAttr)) {
                    // The column name is "f" followed by propertyn; a propertyn of 3 gives column
                    // f3.
                    String prop = "f" + propertValue.getString("propertyid.propertyn");
                    propertys.add(prop);
                    attr2prop.put(attr,prop);
                }
            }
            // Distinct member numbers across all attributes of the dimension; null members are
            // left out of the query.
            HashSet<String> mems = new HashSet<>(16);
            for (List<AttrParam> aps : attr2fs.values()) {
                for (AttrParam ap : aps) {
                    String memberNum = ap.getMemberNum();
                    if (memberNum != null) {
                        mems.add(ap.getMemberNum());
                    }
                }
            }
            List<List<String>> partitions = Lists.partition(new ArrayList<>(mems), queryParamSizes);
            Map<String,Map<String,Long>> allNumber2propId = new HashMap<>(16);
            for(List<String> partition : partitions) {
                // One query selects fnumber plus every needed property column, so each member is
                // read once for all its attributes.
                String selectQsl = "select fnumber," + String.join(",", propertys) + " from ";
                Map<String, Map<String,Long>> number2propId = collectNum2prop(modelId, dim, dimId, table, propertys, selectQsl, partition);
                allNumber2propId.putAll(number2propId);
            }

            for (Map.Entry<String, List<AttrParam>> attr2attrPs : attr2fs.entrySet()) {
                String attr = attr2attrPs.getKey();
                List<AttrParam> attrPs = attr2attrPs.getValue();
                for (AttrParam attrP: attrPs) {
                    String memberNum = attrP.getMemberNum();
                    Map<String, Long> prop2id = allNumber2propId.get(memberNum);
                    if (prop2id != null) {
                        // The id stored in the attribute's column is turned into the property
                        // value name. A missing member, column, id or name at any step leaves the
                        // formula's value empty.
                        Long id = prop2id.get(attr2prop.get(attr));
                        Map<Long, String> id2propName = attr2id2propName.get(attr);
                        if (id2propName != null) {
                            String v = id2propName.get(id);
                            if (v != null) {
                                attrP.getF().setValue(id2propName.get(id));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 批量取科目属性值
     */
    public void batchAccountProperty( List<AttrParam> attrParams) {
        if (CollectionUtil.isEmpty(attrParams)) {
            return;
        }
        Map<String, List<AttrParam>> num2attrs = attrParams.stream().collect(Collectors.groupingBy(AttrParam::getMemberNum));
        String modelNum = this._ctx.getCubeNumber();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Set<String> nums = num2attrs.keySet();
        List<List<String>> partitions = Lists.partition(new ArrayList<>(nums),1000);
        for (List<String> partition : partitions) {
            collectAccountAttr(num2attrs,modelId,partition);
        }
    }

    private void collectAccountAttr(Map<String, List<AttrParam>> num2attrs,Long modelId, Collection<String> partition) {
        // Reads the three attribute columns and the number for the members of this chunk in the
        // given model.
        DynamicObjectCollection accountDys = QueryServiceHelper.query("bcm_accountmembertree", "drcrdirect, accounttype, exchange,number", new QFilter[]{new QFilter("number", "in", partition).and("model", "=", modelId)});
        for (DynamicObject accountDy : accountDys) {
            String memNumber = accountDy.getString("number");
            List<AttrParam> params = num2attrs.get(memNumber);
            for (AttrParam param : params) {
                Formula f = param.getF();
                String attr = param.getAtrrNum();
                if (attr.equalsIgnoreCase("accounttype")) {
                    // The stored code is turned into the enum's display name; the other two
                    // columns are converted through their own enums in the same way.
                    f.setValue(AccountTypeEnum.getEnum(accountDy.getString(attr)).getName());
                } else {
                    if (attr.equalsIgnoreCase("drcrdirect")) {
                        f.setValue(DrCRDirectEnum.getDrCRDirectEnum(accountDy.getString(attr)).getName());
                    } else {
                        if (attr.equalsIgnoreCase("exchange")) {
                            f.setValue(ExchangeEnum.getExchangeEnumByIndex(accountDy.getString(attr)).getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a query returning fnumber and the requested property columns for the given members of
     * one model and dimension. It returns member number mapped to column name and property value
     * id, held in the global cache.
     */
    public Map<String,Map<String,Long>> collectNum2prop(long modelId, String dim, Long dimId, String table, Set<String> fprops, String selectQsl, Collection<String> partition) {
        SQLBuilder4RDB numSql = new SQLBuilder4RDB();
        numSql.append(selectQsl).append(table).where().equal("fmodelid", modelId).and().equal("fdimensionid", dimId).and().in("fnumber", partition);
        // Sorting makes the cache key independent of member and column order, so {B,A} and {A,B}
        // share one entry.
        String numberStr = partition.stream().sorted().collect(Collectors.joining(","));
        String md5 = StringUtils.stringToMD5(numberStr + ";" + fprops.stream().sorted().collect(Collectors.joining(",")));
        // The cached map is keyed by model id, short dimension number and the hash of the member
        // list and selected columns. For example, model 12 and dimension "E" give "12E" plus the
        // hash, so a later call with the same member set and columns reuses the loaded rows.
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey(modelId + dim + md5, () -> {
            // number2数据库字段(属性)对应的值
            try(DataSet ds4num = DB.queryDataSet("GetDimAttrCalculate", DBRoute.of("bcm"), numSql.getSQL(), numSql.getParams())){
                Map<String,Map<String,Long>> num2propIds = new HashMap<>(16);
                while (ds4num != null && ds4num.hasNext()) {
                    Row next = ds4num.next();
                    Map<String, Long> prop2id = new HashMap<>(16);
                    for (String fprop : fprops) {
                        // A zero id means the column holds no property value, so that column is
                        // not added for this member.
                        long id = next.getLong(fprop);
                        if (id != 0) {
                            prop2id.put(fprop, id);
                        }
                        // A member whose columns are all zero still gets an entry, with an empty
                        // map.
                        num2propIds.put(next.getString("fnumber"), prop2id);
                    }
                }
                return num2propIds;
            }
        });
    }

    @Override
    protected void initFormula() {
    }

    /**
     * A string literal parameter yields its literal text, and any other expression yields its
     * toString form. An index beyond the parameter list throws, and execCalculate records that on
     * the formula.
     */
    private String getParam(Formula f, int index) {
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }

    /**
     * Returns dimension and member from one of three sources. The row/column context map is used
     * unchecked. Otherwise "dimension.member" is split at the first dot, so "E.A.B" gives
     * dimension "E" and member "A.B". Otherwise the member comes from the formula's
     * dimension-to-member map, keyed by full dimension number.
     */
    private Pair<String, String> parseDimAndMemberStr(GetDimAttrFormula f, Map<String, String> dimensionShortNumber2NumberMap) {
        if (f.getColRowDim() != null) {
            String realDim = f.getColRowDim().get("dimNum");
            String memberStr = f.getColRowDim().get("dimMemNum");
            return new Pair(realDim, memberStr);
        }
        //parameter 0 is dim 维度
        String dim = getParam(f, 0);
        String realDim, memberStr;
        //判断传入的维度编码是否带"."
        if (StringUtils.isNotEmpty(dim) && dim.contains(".")) {
            int first = dim.indexOf('.');
            realDim = dim.substring(0, first);
            String dimNumber = dimensionShortNumber2NumberMap.get(realDim);
            if (StringUtils.isEmpty(dimNumber)) {
                f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01",
                        "fi-bcm-business", new Object[0]), dim));
                return null;
            }
            memberStr = dim.substring(first + 1);
        } else {
            realDim = dim;
            String dimNumber = dimensionShortNumber2NumberMap.get(realDim);
            Optional<Map<String, String>> dim2MemMap = Optional.ofNullable(f.getDim2MemMap());
            if (!dim2MemMap.isPresent()) {
                f.setExceptionMsg(String.format(ResManager.loadKDString("%s维度不存在。", "GetDimAttrCalculate_01",
                        "fi-bcm-business", new Object[0]), dim));
                return null;
            }
            // The member is null when the map has no entry for this dimension.
            memberStr = dim2MemMap.get().get(dimNumber);
        }
        return new Pair(realDim, memberStr);
    }

    /**
     * simplename、creditcode 是否获取自定义属性
     */
    private boolean isBase2DefineAttr (String attrParam, String realDim) {
        return (attrParam.equals("simplename") && NOPE_SIMPLENAME_DIM.contains(realDim))
                || (attrParam.equals("creditcode") && !"E".equals(realDim));
    }
}
