/*
 * Calculates a list of external formulas of one kind by packing each formula's parameters, plus
 * parameters shared by the whole calculation context, into one DispatchParams object and sending
 * it to a dispatch service. Each returned entry is then written back onto its formula. Parameters
 * that are binary expressions are evaluated with the FEL engine first, so the service receives
 * plain values. The shared parameters come from collectCommonParams, which builds a map from the
 * context's org, currency, year, period, scope period, common dimension, account book, model and
 * scenario, looking up period members and member mappings of the model along the way. Results are
 * read in two ways, depending on whether the context marks the run as a batch collect, and
 * failures become EvalException values or log messages on the formula.
 */
package kd.fi.bcm.business.formula.calculate.external;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.DispatchParams;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.auditlog.ESDateUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Uses _ctx, log, originalFormulas and getFelEngine, which come from AbstractCalculate, so the
 * context must be set before execCalculate runs.
 */
public class ExternalFormulaCalculate extends AbstractCalculate<ExternalFormula> {

    @Override
    protected void execCalculate(List<ExternalFormula> formulas) {
        // The first formula's name is taken as the type of the whole list, so the list must not be
        // empty and every formula in it is dispatched under that one name.
        String formulaName = formulas.get(0).getName();//外部公式类型
        DispatchParams params = new DispatchParams(formulaName);
        formulas.forEach(f -> {
            /*外部公式参数为表达式时, 调度前先计算出具体值*/
            for(ParamItem item : f.getParamList()) {
                if(item.getParam() instanceof BinaryOperationExpr) {
                    // Each BinaryOperationExpr parameter is evaluated and fixed into its item
                    // before formatParam runs, so the formatted parameters carry the computed
                    // value instead of the expression text.
                    Object va = getFelEngine().calculate(item.getParam().toString());
                    item.fixParam(va);
                }
            }
            // Parameters are keyed by the formula UUID, and the service's result map is read back
            // by the same UUID below.
            params.addFormulaParam(f.getUUID() , f.formatParam());
        });
        /* 公共的参数*/
        params.addCommonParam(collectCommonParams(_ctx, false, formulaName));
        // Reference params, float params and the common assist dimension are passed straight from
        // context properties with unchecked casts.
        params.addRefParam((Map) _ctx.getProperty("is_calc_collect_ref_param"));
        params.setFloatParam((Map) _ctx.getProperty("is_calc_collect_float_param"));
        params.addCommonAssistDim((HashMultimap) _ctx.getProperty("commonAssistDim"));
        // The watch started here is reported by the log.info call after dispatch, so the logged
        // time covers only the service call.
        log.startWatch();
        // A missing flag counts as false, both for the dispatch call and for choosing how results
        // are read.
        Boolean isBatchCalc = (Boolean) _ctx.getProperty("is_calc_collect");
        Map<String, Object>result = FormulaDispatchServiceHelper.dispatchCalculate2MService(params.getFormulaName(), params.toJson(), isBatchCalc == null ? false : isBatchCalc);
        String templateNum = _ctx.getProperty("template") == null ? " " : (String) _ctx.getProperty("template");
        log.info(String.format("%s entity's template %s calculate [%d] formula [%s],spend time", _ctx.getOrg(), templateNum ,formulas.size() , formulaName));
        Boolean openLevel =(Boolean) _ctx.getProperty("calErrorLogLevel");
        // ignoreLog is true only when the property is a Boolean true; null or any other type
        // counts as false.
        boolean ignoreLog = _ctx.getProperty("calErrorLogLevelIgnore") instanceof Boolean ? (boolean) _ctx.getProperty("calErrorLogLevelIgnore") : false;
        // When the service returns null, no formula has a value set by this method.
        if(null != result ) {
            formulas.forEach(f -> {
                Map<String, Object> v = (Map<String, Object>) result.get(f.getUUID());
                // Batch results are maps read through the keys success, type, failmsg, v and
                // index.
                if(isBatchCalc != null && isBatchCalc) {
                    // A formula with no entry in the result gets an EvalException instead of a
                    // value.
                    if (v == null) {
                        f.setValue(new EvalException("externalFormula calculate fail: result value is null."));
                    } else if(v.get("success") == null || !(Boolean)v.get("success")) {
                        Object type = v.get("type");
                        // A missing type defaults to 1; a present type is parsed from its string
                        // form, so a non-numeric type throws NumberFormatException.
                        int typeInt = 1;
                        if(type != null) {
                            typeInt = Integer.parseInt(type.toString());
                        }
                        // Type -2 with calErrorLogLevel on is a soft failure. For example, success
                        // false, type "-2", openLevel true and ignoreLog false gives an empty map
                        // as the value and failmsg as the log message.
                        if(openLevel != null && openLevel && null != type && typeInt == -2 ){
                            if (ignoreLog){
                                f.setValue(Maps.newHashMap());
                            }else{
                                f.setValue(Maps.newHashMap());
                                f.setLogMsg(""+v.get("failmsg"));
                            }
                        }else{
                            // Every other failure, including a missing type, type -1, or type -2
                            // with level logging off, becomes an EvalException carrying failmsg.
                            f.setValue(new EvalException("" + v.get("failmsg")));
                        }
                    }else {
                        // On success, a failmsg is kept only as a tip message, and an Integer
                        // index is recorded as the float parameter index.
                        f.setValue(v.get("v"));
                        Object msg = v.get("failmsg");
                        if(msg != null) {
                            f.setTipLogMsg(msg.toString());
                        }
                        Object index = v.get("index");
                        if(index instanceof Integer) {
                            f.setFloatParamIndex((Integer)index);
                        }
                    }
                }else {
                    // Unlike batch mode, a missing entry sets a null value rather than an error.
                    if (v == null) {
                        f.setValue(null);
                    } else {
                        Object type = v.get("type");
                        Object value = v.get("v");
                        int typeInt = 1;
                        if(type != null) {
                            typeInt = Integer.parseInt(type.toString());
                        }
                        //日期类型的返回值转换为UTC时间格式
                        if (typeInt == 3 && value instanceof Date) {
                            value = ESDateUtils.formatUTCDateFormat((Date) value);
                        }
                        // In the soft-failure case, ignoreLog sets a null value; otherwise the
                        // returned value, which holds the failure text, becomes the log message
                        // and no value is set.
                        if(openLevel != null && openLevel && null != type && typeInt == -2 ){
                            if (ignoreLog){
                                f.setValue(null);
                            }else{
                                f.setLogMsg(""+value);
                            }
                        }else{
                            // Type -1, or type -2 with level logging off, becomes an
                            // EvalException. Otherwise the value is stored and the msg key, not
                            // failmsg, supplies the tip message.
                            if(null != type && (typeInt == -1 || typeInt == -2)) {
                                f.setValue(new EvalException("" + value));
                            }else {
                                f.setValue(value);
                                Object msg = v.get("msg");
                                if(msg != null) {
                                    f.setTipLogMsg(msg.toString());
                                }
                            }
                        }
                    }
                }

            });
        }
    }

    /**
     * setScopePeriod runs before setPeriod because setPeriod may overwrite or remove scopePeriod.
     * Formula-specific choices read originalFormulas rather than formulaNum, except the
     * acct/acctcf period check.
     */
    public Map<String,Object> collectCommonParams(ICalContext _ctx, Boolean isBatch, String formulaNum) {
        Map<String,Object> commParams = new HashMap<>();
        //组织
        setOrg(commParams, _ctx);
        //币别
        setCurrency(commParams, _ctx, isBatch);
        //fy
        setFy(commParams, _ctx);
        //取跨期间段参数
        setScopePeriod(commParams, _ctx);
        //期间数字
        setPeriod(commParams, _ctx, isBatch, formulaNum);
        //业务维
        setCommonDimension(commParams, _ctx);
        //账簿
        if (_ctx.getProperty("AccountBook") != null) {
            // An absent account book is sent as an empty string rather than being left out.
            commParams.put("bookNumber",_ctx.getProperty("AccountBook"));
        } else {
            commParams.put("bookNumber", "");
        }
        commParams.put("accountreclass",_ctx.getProperty("accountreclass"));
        //模型参数
        commParams.put("model",_ctx.getCubeNumber());
        //场景参数
        commParams.put("scenario",_ctx.getScenario());
        //币别
        commParams.put("currency",_ctx.getCurrency());
        return commParams;
    }

    /**
     * For quarter or half-year period numbers (containing "Q_Q" or "HF"), loads the period member
     * of this model and stores its effective and expiry months. For example, effmonth 4 and
     * expmonth 6 give {4, 6}. Nothing is stored without a model number.
     */
    private void setScopePeriod(Map<String, Object> commParams, ICalContext _ctx) {
        String period = _ctx.getPeriod();
        if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) {
            if (StringUtils.isEmpty(_ctx.getCubeNumber())){
                return;
            }
            QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
            QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
            DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                    "expmonth, effmonth", new QFilter[] { periodnumber, modelFilter });
            int[] scopePeriod = new int[] { periodObj.getInt("effmonth"), periodObj.getInt("expmonth") };
            commParams.put("scopePeriod", scopePeriod);
        }
    }

    /**
     * Puts the entity to send as org, replacing it with its mapped Entity member of the model when
     * a mapping exists.
     */
    private void setOrg(Map<String, Object> commParams,ICalContext _ctx){
        String org = _ctx.getOrg();
        //acct/acctcf公式要求删除组织时，计算不传入实体维
        if(StringUtils.isNotEmpty(org) && ("acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()))
                && _ctx.getProperty("deleteOrg") != null && (Boolean) _ctx.getProperty("deleteOrg")){
            return;
        }
        // Without a model number no mapping can be looked up, so the context org is sent as is.
        if (StringUtils.isEmpty(_ctx.getCubeNumber())){
            commParams.put("org",org);
            return;
        }
        // 查询是否映射
        Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
        Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singleton(org), "Entity");
        if (!dimMemMapByNum.isEmpty()) {
            org = dimMemMapByNum.get(org);
        }
        commParams.put("org",org);
    }

    private void setFy(Map<String, Object> commParams,ICalContext _ctx){
        String fy = _ctx.getYear();
        if(StringUtils.isNotEmpty(fy)){
            // Drops the first two characters and parses the rest as the year, so "FY2023" becomes
            // 2023.
            commParams.put("fy", Integer.parseInt(fy.substring(2)));
        }
    }

    /**
     * Sets period, period_type and original_period, and may reset scopePeriod, startDate and
     * endDate. An empty period adds nothing.
     */
    private void setPeriod(Map<String, Object> commParams,ICalContext _ctx, Boolean isBatch, String formulaNum) {
        String period = _ctx.getPeriod();
        String orignPeriod = _ctx.getPeriod();
        if (StringUtils.isNotEmpty(period)) {
            //季度或半年期间转换为其结束月份的期间传入调度
            if ((isBatch || "acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctage".equalsIgnoreCase(this.originalFormulas.get(0).getName()))
                    && (period.contains("Q_Q") || period.contains("HF")) && StringUtils.isNotEmpty(_ctx.getCubeNumber())) {
                // Turns a quarter or half-year into the month period that ends it. Expiry month 6
                // gives "M_M06" and 12 gives "M_M12".
                QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
                QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                        "id, expmonth", new QFilter[] { periodnumber, modelFilter });
                period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? "0" + periodObj.getString("expmonth") : periodObj.getString("expmonth"));
            }

            // Standard periods become an int plus a period type. Numeric text becomes an int when
            // it parses, else stays a string: "1.5" passes isNumber but fails parseInt.
            // original_period receives this converted period, not the context's.
            if (PeriodUtils.isStandardPeriod(period)) {
                commParams.put("period", PeriodUtils.trans2IntPeriod(period));
                commParams.put("period_type", PeriodUtils.getPeriodType(period));
            } else if (NumberUtils.isNumber(period)) {
                try {
                    int periodInt = Integer.parseInt(period);
                    commParams.put("period", periodInt);
                } catch (Exception e) {
                    commParams.put("period", period);
                }
            } else {
                commParams.put("period", period);
            }
            // 原期间
            commParams.put("original_period", period);
            //文本期间转换为新期间
            if (StringUtils.isEmpty(_ctx.getCubeNumber())){
               // Without a model number, period mapping, the general ledger check and the date
               // range are all skipped.
               return;
            }
            // Mapping starts from the context's own period, not the converted one, and applies
            // only when the mapped member differs.
            Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
            Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singleton(orignPeriod), "Period");
            if (!dimMemMapByNum.isEmpty() && !orignPeriod.equals(dimMemMapByNum.get(orignPeriod))) {
                orignPeriod = dimMemMapByNum.get(orignPeriod);
                if (NumberUtils.isNumber(orignPeriod)) {
                    try {
                        int periodInt = Integer.parseInt(orignPeriod);
                        commParams.put("period", periodInt);
                    } catch (Exception e) {
                        commParams.put("period", orignPeriod);
                    }
                    commParams.remove("scopePeriod");
                }else {
                    // A mapped text period is split by the helper: a range sets a two-element
                    // scopePeriod and isAdjustPeriod, while a single period replaces period and
                    // drops scopePeriod.
                    DataCollectUtil.dealScopePeriodByCommonDim(orignPeriod, null, periodList -> {
                        String[] scopePeriod = new String[] { periodList.get(0), periodList.get(1) };
                        commParams.put("scopePeriod", scopePeriod);
                        commParams.put("isAdjustPeriod",true);
                    }, periodStr -> {
                        commParams.put("period", periodStr);
                        commParams.remove("scopePeriod");
                    });
                }
            }
            //总账取数校验期间：不支持文本期间时只支持标准期间
            if ("acct".equalsIgnoreCase(formulaNum) || "acctcf".equalsIgnoreCase(formulaNum)) {
                // For acct and acctcf, unless text periods are supported, period must have ended
                // as an Integer; otherwise a KDBizException names the converted period.
                Object periodValue = commParams.get("period");
                boolean isText = DataCollectUtils.acctFormulaPeriodIsTxt(formulaNum);
                if (!isText && !(periodValue instanceof Integer)) {
                    //对接总账校验提示
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "总账不识别期间%s，请维护成员映射或升级总账版本。", "ExternalFormulaCalculate_1",
                            "fi-bcm-business", new Object[0]), period));
                }
            }

            // Both year and model number are needed to compute dates.
            if (StringUtils.isEmpty(_ctx.getYear()) || StringUtils.isEmpty(_ctx.getCubeNumber())){
                return;
            }

            // The date range uses the converted period rather than any mapped one, and either end
            // is left out when null.
            Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(modelId, _ctx.getYear(), period);
            if (startAndEndDate[0] != null) {
                commParams.put("startDate", PeriodUtils.formatDate(startAndEndDate[0]));
            }
            if (startAndEndDate[1] != null) {
                commParams.put("endDate", PeriodUtils.formatDate(startAndEndDate[1]));
            }
        }
    }

    private void setCurrency(Map<String, Object> commParams,ICalContext _ctx, Boolean isBatch){
        // Batch runs and acct formulas skip this step.
        if(isBatch || "acct".equalsIgnoreCase(this.originalFormulas.get(0).getName())) {
            return;
        }

        String currency = _ctx.getCurrency();
        if(StringUtils.isNotEmpty(currency)){
            commParams.put("currency", currency);
        }
    }

    /**
     * Does nothing; no formula setup is needed before calculation.
     */
    @Override
    protected void initFormula() {
    }

    private void setCommonDimension(Map<String, Object> commParams,ICalContext _ctx) {
        String commonDimension = _ctx.getCommonDimension();
        // The common dimension is sent only for acct and acctcf formulas.
        if(StringUtils.isNotEmpty(commonDimension)&& ("acct".equalsIgnoreCase(this.originalFormulas.get(0).getName()) || "acctcf".equalsIgnoreCase(this.originalFormulas.get(0).getName()))){
            commParams.put("commondimension", commonDimension);
        }
    }
}
