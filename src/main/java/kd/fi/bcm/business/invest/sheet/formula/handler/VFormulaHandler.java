/*
 * Prepares V formulas for investment-sheet calculation. dealFormula adjusts the parsed function:
 * it appends a P_LastPeriod4V parameter when the line carries one. For lines not from the spread,
 * it also renames the function to BATCHV when a float-scope package exists and a parameter
 * evaluates to ISFLOAT.1. dealBeforeCalFormula turns the "dim.member" parameter list into a map,
 * fills missing dimensions with defaults, and resolves special markers for entity, currency,
 * intercompany, my-company, year and period. It then strips the control keys, lets subclasses
 * adjust the map through handleParamMap, and rebuilds the parameter list. When isAutoConvert
 * returns true, it also records the entity, process and currency triple for rate checking.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * V公式处理类
 */
public class VFormulaHandler extends AbstractFormulaHandler {

    /**
     * Key of the extra parameter; dealFormula appends it as "P_LastPeriod4V.<value>", and
     * dealBeforeCalFormula removes it and uses its value as the default Period member.
     */
    private static final String LastPeriod4V = "P_LastPeriod4V";

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        // 处理公式中的获取期初期末值参数
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // Spread lines only receive the last-period parameter; the BATCHV switch is considered
        // only for other lines.
        if (line.isFromSpread()) {
            if (line.getLastPeriod4V() != null) {
                // Joining with "." gives the same dimension.member form that splitDimAndMemb later
                // breaks into a map entry.
                params.add(new StringExpr(Joiner.on(".").join(LastPeriod4V, line.getLastPeriod4V())));
            }
        } else {
            // 如果依赖有二次打包，且维度取的是多维浮动维度，则公式需要换成BATCHV
            // 做校验，ISFLOAT = 1才行
            if(line.getDimFloatScopePackage() != null &&
                    params.stream().anyMatch(param -> "ISFLOAT.1".equalsIgnoreCase(engineExpr(ctx, line, param) + ""))) {
                ((FunctionExpr) expr).setFuncionName("BATCHV");
            }

            //单体单元格引用传的最后的期末/期初日期
            if (line.getLastPeriod4V() != null) {
                // Same appended parameter as the spread branch, added after any BATCHV rename.
                params.add(new StringExpr(Joiner.on(".").join(LastPeriod4V, line.getLastPeriod4V())));
            }
        }
        // The same FunctionExpr is returned, possibly renamed and with an extra parameter.
        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, InvCalcLine line) {
        // Insertion order is kept, so the rebuilt list keeps the formula's own parameters first,
        // with defaults appended after them in dimension order.
        Map<String, String> paramMap = new LinkedHashMap<>(f.getParamList().size());
        for (int i = 0; i < f.getParamList().size(); i++) {
            String[] spiltStr = VFormula.splitDimAndMemb(f.getParamList().get(i).toString());
            // Parameters that do not split into exactly two parts are dropped, since the list is
            // cleared later; a repeated dimension keeps its last value.
            if (spiltStr.length == 2) {
                paramMap.put(spiltStr[0], spiltStr[1]);
            }
        }

        //如果有LastPeriod4V先提取出来，在循环维度成员的时候添加上
        String p_LastPeriod4VConfig = paramMap.remove(LastPeriod4V);


        // 对维度参数进行默认填充
        SchemeContext dimContext = SchemeContext.getInstanceThreadCahce(_ctx.getModelId());
        for (Dimension dim : dimContext.getDimensions()) {
            // Only dimensions absent from the formula, by short number, are filled. A missing
            // Period takes the extracted last-period value if there was one; otherwise each
            // missing dimension gets getDefaultDimMem.
            paramMap.computeIfAbsent(dim.getShortnum(), key -> {
                if (p_LastPeriod4VConfig != null && "Period".equals(dim.getNumber())) {
                    return p_LastPeriod4VConfig;
                }
                return getDefaultDimMem(_ctx, dim, line);
            });
        }

        // An empty entity skips the special-entity resolution below and is written back as "".
        String entityNum = paramMap.getOrDefault(DimTypesEnum.ENTITY.getShortNumber(), "");
        String icNum = paramMap.get(DimTypesEnum.INTERCOMPANY.getShortNumber());
        String mcNum = paramMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());
        String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        //年和期间可能是特殊标记，后面需要转换
        String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        // 拥有单独的公式参数FS，如果有优先采用FS的配置，如果没有则采用程序取默认值
        String fgConfig = paramMap.remove("FS");
        // 如果当前公式没有指定是否取控股主体，则认为需要取控股主体的数值
        String ocConfig = paramMap.remove("OC");
        // A missing or empty OC counts as "1", meaning the controlling holding company is looked
        // up.
        if(StringUtils.isEmpty(ocConfig)) {
            ocConfig = "1";
        }
        paramMap.remove("ISFLOAT");
        // RC is a "|"-separated list of consolidation scheme numbers, turned into ids; absent RC
        // gives an empty list.
        List<Long> relaCslConfigPks = resolveRelaCslConfig(_ctx.getModelId(), paramMap.remove("RC"));

        //处理eirpt环节的情况，转换为irpt
        if ("EIRpt".equalsIgnoreCase(processNum)) {
            // EIRpt is treated as IRpt both for the process checks below and in the rebuilt
            // parameter.
            processNum = "IRpt";
            paramMap.put(DimTypesEnum.PROCESS.getShortNumber(), processNum);
        }

        /*
         * 公式中可能存在$investorg等特殊标记，需要替换成对应的实体
         */
        if(StringUtils.isNotEmpty(entityNum) && !entityNum.contains("_")) {
            // Entity numbers containing "_" skip this block; unitNode is used only when RC gave no
            // scheme ids, via its "cslscheme.id" property.
            IDNumberTreeNode unitNode = BcmThreadCache.findNodeById(_ctx.getCubeNumber(), "Entity", line.getUnitId());
            // Captured before the special-mark replacement below changes entityNum.
            boolean isInvestOrg = "INVESTORG".equalsIgnoreCase(entityNum) || "$INVESTORG".equalsIgnoreCase(entityNum);
            entityNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), entityNum);

            // Without FS, an entity equal to the holder or the invest uses the COMMON_PARENT fetch
            // type; any other entity uses DIRECT_SUPER.
            if(StringUtils.isEmpty(fgConfig)) {
                // 如果单体配置了具体的公式模式，则尊重用户自己的配置，否则根据实体来做区分
                fgConfig = entityNum.equals(line.getHolder()) || entityNum.equals(line.getInvest()) ?
                        InvFsfetchType.COMMON_PARENT.getCode() : InvFsfetchType.DIRECT_SUPER.getCode();
            }

            // 如果指定了取控股主体的值，并且实体单元格就是$investorg或投资主体的话，此时需要对entityNum进行取控股母体
            if("1".equals(ocConfig) && (isInvestOrg || line.isFromSpread() && StringUtil.equals(entityNum, line.getInvest()))) {
                // 如果该公式配置了rc，则按rc逐条查找持股实体，否则按默认配置查找，都未找到时返回投资主体
                for (Long cslId : relaCslConfigPks.isEmpty() ? Collections.singletonList((Long) unitNode.getProperty("cslscheme.id")) : relaCslConfigPks) {
                    // Schemes are tried in order, and the first non-empty holding company wins; if
                    // none is found, the invest is used.
                    entityNum = InvestServiceHelper.searchCtrlHoldingCompany(_ctx.getModelId(), cslId, _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), line.getInvest());
                    if(!StringUtils.isEmpty(entityNum)) {
                        break;
                    }
                }
                entityNum = StringUtils.isEmpty(entityNum) ? line.getInvest() : entityNum;
            }

            // 兼容处理，如果实体确实未获取到，则报错
            if(StringUtils.isEmpty(entityNum)) {
                // Reached only when both the marker replacement and the holding-company search
                // left the entity empty.
                throw new KDBizException("handleVOrgSpecParam : not found orgNum");
            }

            // 关联投资方环节/关联持股母体环节，才会走特殊的获取公共父节点的逻辑
            if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                // 如果指定了取共同父存，则需要做一次orgNum的转化
                if(fgConfig.contains(InvFsfetchType.COMMON_PARENT.getCode())) {
                    // 此处根据系统参数区分是新方案还是老方案
                    if (ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isUseNewCommonParentCal")) {
                        // The model parameter isUseNewCommonParentCal picks the common-parent
                        // search; the old search also takes the holder and the invest.
                        entityNum = InvestServiceHelper.searchNewCommonParent(_ctx.getModelId(), _ctx.getScenarioId(),
                                _ctx.getYearId(), _ctx.getPeriodId(), line.getUnitId(), entityNum);
                    } else {
                        entityNum = InvestServiceHelper.searchOldCommonParent(_ctx.getModelId(), _ctx.getScenarioId(),
                                _ctx.getYearId(), _ctx.getPeriodId(), line.getUnitId(), line.getHolder(), line.getInvest(), entityNum);
                    }
                } else {
                    // The direct-parent search also gets the RC scheme ids, which may be empty.
                    entityNum = InvestServiceHelper.searchDirectParent(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(),
                            _ctx.getPeriodId(), line.getUnitId(), entityNum, relaCslConfigPks);
                }
            }
        }
        // The entity is written back whether or not it was resolved above.
        paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), entityNum);


        // 币种只有配置了币种才做转化，否则取默认币种
        IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(_ctx.getCubeNumber(), "Entity", line.getUnitId());
        //处理剥离币种转换
        IDNumberTreeNode detailOrgNode = BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", entityNum);
        // Without an explicit currency, a related process (judged by the line's process, not
        // processNum) takes the unit's currency; otherwise the currency comes from the resolved
        // entity.
        if (StringUtils.isEmpty(currencyNum)){
            // 如果没指定币种，关联环节取当前单元组织的币种，否则取取数实体的币种
            currencyNum = OrgRelaProcessMembPool.isRelaProcess(line.getProcess()) ? unitOrgNode.getCurrency() : detailOrgNode.getCurrency();
        } else {
            // An explicit currency first has its special marks resolved, then may be transformed
            // based on the unit and entity nodes and the line's process.
            currencyNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(_ctx, currencyNum, line, relaCslConfigPks);
            // 是否是特殊的币种算法
            currencyNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(unitOrgNode, detailOrgNode, line.getProcess(), currencyNum);
        }
        paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);

        //转换公式中的交易单位
        if (paramMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())) {
            // Intercompany markers are resolved only when the key exists, which includes keys
            // filled with defaults above.
            icNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), icNum);
            paramMap.put(DimTypesEnum.INTERCOMPANY.getShortNumber(), icNum);
        }

        //转换公式中的内控单位
        if (paramMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())) {
            mcNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), mcNum);
            paramMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), mcNum);
        }

        // 设置对应的特殊维度特殊参数，目前只支持年和期间维度
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(),
                _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
        // Year and period are converted together against the context's year and period; p1 is the
        // year and p2 the period.
        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);

        // 常规逻辑处理完毕后，如果当前定制有自己的单独的处理方式，则开始处理定制
        f.getParamList().clear();
        // 以上参数不传递
        paramMap.remove("FS");
        // These control keys are removed again so they never reach the rebuilt list; OC was
        // already removed earlier.
        paramMap.remove("RC");
        paramMap.remove("ISFLOAT");
        // The hook runs after standard resolution and before the rebuild, so an override sees
        // resolved members and can change the final parameters.
        handleParamMap(_ctx, f, paramMap, line);
        // Each entry becomes "dim.member" through packDimAndMemb, in map order.
        paramMap.forEach((k, v) -> f.getParamList().add(new ParamItem(packDimAndMemb(k, v))));

        // 设置进行校验汇率查询的实体、环节和币种
        if (isAutoConvert(_ctx)) {
            // Keyed by the comma-joined triple, so repeated triples collapse to one entry;
            // processNum here is the possibly converted IRpt value.
            _ctx.getConvertParam().put(String.join(",", entityNum, processNum, currencyNum), Tuple.create(entityNum, processNum, currencyNum));
        }
    }

    //是否开启自动转化
    protected boolean isAutoConvert(ICalContext _ctx) {
        // The base always returns true; an override returning false skips recording the convert
        // parameters.
        return true;
    }

    // 不同的实现类，对paramMap的操作不一样
    protected void handleParamMap(ICalContext ctx, IFormula f, Map<String, String> paramMap, InvCalcLine line) {
    }

    private List<Long> resolveRelaCslConfig(long modelId, String relaCslConfig) {

        // An empty result makes callers fall back to the unit's own scheme or to the default
        // search.
        List<Long> relaCslConfigList = new ArrayList<>(16);
        if (!StringUtils.isEmpty(relaCslConfig)) {
            /*线程缓存，避免每行公式执行时都去获取外部cache的数据*/
            String cacheName = "cslNum2PkMap";
            // Lookup goes through a thread cache by name, then a global temporary cache keyed by
            // name and model id; the database is queried only when both miss.
            Map<String, Long> cslNum2PkMap = (Map<String, Long>) ThreadCache.get(cacheName, () ->
                    (LinkedHashMap<String, Long>) GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache)
                            .getOrLoad(cacheName + '_' + modelId, () -> {
                        // 缓存中没有时从库里捞取
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        // Only schemes of this model on the Entity dimension with nodetype "1" are
                        // loaded.
                        qFilter.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
                        qFilter.and("nodetype", "=", "1");
                        // If scheme numbers repeat, the first id wins; the map keeps query order.
                        return (LinkedHashMap<String, Long>) QueryServiceHelper.query("bcm_cslscheme", "id,number", new QFilter[]{qFilter}, null, -1)
                                .stream().collect(Collectors.toMap(p -> p.getString("number"), p -> p.getLong("id"), (u, v) -> u, LinkedHashMap::new));
                    }));
            // "|" is escaped because split takes a regex; unknown numbers are skipped. Example:
            // "A|B" with only A known gives [idA].
            for (String cslNum : relaCslConfig.split("\\|")) {
                if (cslNum2PkMap.containsKey(cslNum)) {
                    relaCslConfigList.add(cslNum2PkMap.get(cslNum));
                }
            }
        }
        return relaCslConfigList;
    }

    /**
     * 根据维度拿到默认的维度成员
     *
     * @param dim 维度
     * @return 返回默认维度成员
     */
    String getDefaultDimMem(ICalContext _ctx, Dimension dim, InvCalcLine line) {

        // A null dimension yields "".
        if (dim != null) {
            switch (dim.getNumber()) {
                case "Period": {
                    // Period, year and scenario defaults are the members matching the context's
                    // ids in the current cube.
                    return MemberReader.findPeriodMemberById(_ctx.getCubeNumber(), _ctx.getPeriodId()).getNumber();
                }
                case "Year": {
                    return MemberReader.findFyMemberById(_ctx.getCubeNumber(), _ctx.getYearId()).getNumber();
                }
                case "Scenario": {
                    return MemberReader.findScenaMemberById(_ctx.getCubeNumber(), _ctx.getScenarioId()).getNumber();
                }
                // Other known dimensions get fixed member numbers.
                case "Process": return "Rpt";
                case "DataSort": return "Actual";
                case "InternalCompany": return "ICNone";
                case "MyCompany": return "MCNone";
                case "MultiGAAP": return "PRCGAAP";
                case "AuditTrail": return "ATTotal";
                default:
                    // Non-system dimensions not listed get their short number plus "None", for
                    // example "C1" gives "C1None"; unlisted system dimensions fall through to "".
                    if (!dim.isIssys()) return dim.getShortnum() + "None";
            }
        }
        return "";
    }

    /**
     * Produces the "dim.member" form read by VFormula.splitDimAndMemb.
     */
    public static String packDimAndMemb(String dim, String memb) {
        return dim + '.' + memb;
    }

    @Override
    public String getName() {
        return "V";
    }
}
