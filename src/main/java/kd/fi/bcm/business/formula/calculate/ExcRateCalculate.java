/*
 * Computes exchange-rate formula values. exchangeRateAccountHandle fills each dimension a rate
 * formula leaves out with a default member, taken from the context or a fixed None-style member.
 * execCalculate then resolves the rates. When the model parameter isQueryRateFromOlap is on, the
 * superclass computes them. Otherwise the formulas' members are gathered per dimension, two batch
 * queries load rate-table rows at once, and each formula finds its row by a pipe-joined key;
 * paramListToMap supplies the dimension-to-member map for both steps, and results and errors are
 * written onto each VFormula.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class ExcRateCalculate extends VCalculate {
    /**
     * 对于汇率科目，为未指定的维度补充默认成员
     */
    @Override
    protected void exchangeRateAccountHandle(Map<String, Pair<ParamItem, String>> dim2member) {
        // dimKeys is the map's live key-set view, so keys put by earlier steps count as present
        // for later checks and for the final stream filter.
        Set<String> dimKeys = dim2member.keySet();
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getNumber())) {
            // The entity defaults to the fixed member RatePreset; each added ParamItem is written
            // as short number, a dot, then the member, the same form paramListToMap splits back
            // apart.
            dim2member.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + "RatePreset"), "RatePreset"));
        }
        if (!dimKeys.contains(DimTypesEnum.YEAR.getNumber())) {
            // Year, period, scenario and currency fall back to the current context's values, e.g.
            // a context period of M03 yields a period ParamItem ending in .M03.
            dim2member.put(DimTypesEnum.YEAR.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + _ctx.getYear()), _ctx.getYear()));
        }
        if (!dimKeys.contains(DimTypesEnum.PERIOD.getNumber())) {
            dim2member.put(DimTypesEnum.PERIOD.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + _ctx.getPeriod()), _ctx.getPeriod()));
        }
        if (!dimKeys.contains(DimTypesEnum.SCENARIO.getNumber())) {
            dim2member.put(DimTypesEnum.SCENARIO.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + _ctx.getScenario()), _ctx.getScenario()));
        }
        if (!dimKeys.contains(DimTypesEnum.CURRENCY.getNumber())) {
            dim2member.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + _ctx.getCurrency()), _ctx.getCurrency()));
        }
        // Audit trail and change type get ATNone and EndingBalance only when MemberReader reports
        // that the cube has those dimensions.
        if (MemberReader.isExistAuditTrailDimension(_ctx.getCubeNumber()) && !dimKeys.contains(DimTypesEnum.AUDITTRIAL.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            dim2member.put(DimTypesEnum.AUDITTRIAL.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATNone"), "ATNone"));
        }
        if (MemberReader.isExistChangeTypeDimension(_ctx.getCubeNumber()) && !dimKeys.contains(DimTypesEnum.CHANGETYPE.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            dim2member.put(DimTypesEnum.CHANGETYPE.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "EndingBalance"), "EndingBalance"));
        }
        // My-company, multi-GAAP and data-sort defaults apply only when dimNumMap, inherited
        // state, holds that dimension number.
        if (dimNumMap.containsValue(DimTypesEnum.MYCOMPANY.getNumber()) && !dimKeys.contains(DimTypesEnum.MYCOMPANY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            dim2member.put(DimTypesEnum.MYCOMPANY.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + DimTypesEnum.MYCOMPANY.getShortNumber() + "None"), DimTypesEnum.MYCOMPANY.getShortNumber() + "None"));
        }
        // Intercompany gets ICNone whenever it is absent, with no check that the cube has the
        // dimension.
        if (!dimKeys.contains(DimTypesEnum.INTERCOMPANY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            dim2member.put(DimTypesEnum.INTERCOMPANY.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone"), "ICNone"));
        }
        if (dimNumMap.containsValue(DimTypesEnum.MULTIGAAP.getNumber()) && !dimKeys.contains(DimTypesEnum.MULTIGAAP.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            dim2member.put(DimTypesEnum.MULTIGAAP.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + DimTypesEnum.MULTIGAAP.getShortNumber() + "None"), DimTypesEnum.MULTIGAAP.getShortNumber() + "None"));
        }
        if (dimNumMap.containsValue(DimTypesEnum.DATASORT.getNumber()) && !dimKeys.contains(DimTypesEnum.DATASORT.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            dim2member.put(DimTypesEnum.DATASORT.getNumber(), Pair.onePair(new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual"), "Actual"));

        }

        // 其余非系统维度，取各自的None成员
        SchemeContext.getInstanceThreadCahce(_ctx.getModelId()).getDimensions()
                .stream()
                .filter(dimension -> !dimension.isIssys())
                .filter(dimension -> !dimKeys.contains(dimension.getNumber()))
                .forEach(dim -> dim2member.put(dim.getNumber(), Pair.onePair(new ParamItem(dim.getShortnum() + "." + dim.getShortnum() + "None"), dim.getShortnum() + "None")));
    }

    /**
     * 未开启从多维库查询汇率时，单独批量查询汇率表
     */
    @Override
    protected void execCalculate(List<VFormula> formulas) {
        // An empty list returns at once, before any model lookup or parameter read.
        if (formulas.isEmpty()) {
            return;
        }
        Long modelId = MemberReader.findModelIdByNum(_ctx.getCubeNumber());
        // The model-level switch decides the route: true hands the whole list to the superclass,
        // while false queries the rate table here.
        boolean isQueryRateFromOlap = ParamSettingServiceHelper.getBoolean(modelId, "isQueryRateFromOlap");
        if (isQueryRateFromOlap) {
            super.execCalculate(formulas);
        } else {
            HashMultimap<String, String> dim2MemsMap = HashMultimap.create();// 汇总各维度的成员
            for (VFormula vFormula : formulas) {
                // Formulas already carrying an exception message are skipped both when gathering
                // members and when assigning values, so they keep their error and get no value.
                if (!StringUtils.isEmpty(vFormula.getExceptionMsg())) {
                    continue;
                }
                Map<String, String> paramMap = paramListToMap(vFormula.getParamList());
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    dim2MemsMap.put(entry.getKey(), entry.getValue());
                }
            }
            // HashMultimap.get returns an empty set, not null, for a dimension no formula used,
            // and duplicate members across formulas collapse to one, so each batch query receives
            // only distinct members.
            Set<String> rateOrgSet = dim2MemsMap.get(DimTypesEnum.ENTITY.getShortNumber());// 汇总后的主体成员
            Set<String> sceneSet = dim2MemsMap.get(DimTypesEnum.SCENARIO.getShortNumber()); // 汇总后的场景成员
            Set<String> yearSet = dim2MemsMap.get(DimTypesEnum.YEAR.getShortNumber());// 汇总后的年成员
            Set<String> periodSet = dim2MemsMap.get(DimTypesEnum.PERIOD.getShortNumber());// 汇总后的期间成员
            // The source currency is read from the PROCESS dimension, while the target is the
            // CURRENCY dimension.
            Set<String> sourceCurrencySet = dim2MemsMap.get(DimTypesEnum.PROCESS.getShortNumber());// 汇总后的源币成员
            Set<String> targetCurrencySet = dim2MemsMap.get(DimTypesEnum.CURRENCY.getShortNumber());//汇总后的目标币成员
            // 批量查询汇率表
            Map<String, DynamicObject> rateDataMap = ExchageRateServiceHelper.batchQueryExchangeRate(modelId, rateOrgSet, sceneSet, yearSet, periodSet, sourceCurrencySet, targetCurrencySet);//主体，场景，年，期间，源币，目标币
            // A second batch query omits the scenario and is used for rate-sharing entities; both
            // maps are loaded up front so the loop below makes no per-formula rate queries.
            Map<String, DynamicObject> shareSceneRateDataMap = ExchageRateServiceHelper.batchQueryExchangeRateForShareScene(modelId, rateOrgSet, yearSet, periodSet, sourceCurrencySet, targetCurrencySet);
            for (VFormula vFormula : formulas) {
                if (!StringUtils.isEmpty(vFormula.getExceptionMsg())) {
                    continue;
                }
                Map<String, String> paramMap = paramListToMap(vFormula.getParamList());
                String rateOrg = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
                String scene = paramMap.get(DimTypesEnum.SCENARIO.getShortNumber());
                String year = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
                String period = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
                String sourceCurrency = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
                String targetCurrency = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
                //两个币一样，汇率直接为1
                if (sourceCurrency != null && sourceCurrency.equals(targetCurrency)) {
                    vFormula.setValue(BigDecimal.ONE);
                    continue;
                }
                // Rate sharing for the entity and scenario picks both the key shape and the map,
                // e.g. entity E1, year FY1, period M03, USD to CNY becomes E1|FY1|M03|USD|CNY in
                // the share map, or E1|S1|FY1|M03|USD|CNY with scenario S1 otherwise.
                Boolean inRateShare = ExchangeRateShareSceneHelper.isInRateShare(modelId, rateOrg, scene);
                String key = inRateShare
                        ? String.format("%s|%s|%s|%s|%s", rateOrg, year, period, sourceCurrency, targetCurrency)//主体，年，期间，源币，目标币
                        : String.format("%s|%s|%s|%s|%s|%s", rateOrg, scene, year, period, sourceCurrency, targetCurrency);
                DynamicObject rateDy = inRateShare ? shareSceneRateDataMap.get(key) : rateDataMap.get(key);

                String rateAccountNumber = paramMap.get(DimTypesEnum.ACCOUNT.getShortNumber());
                // 不存在对应的汇率，则返回0
                if (rateDy == null || StringUtils.isEmpty(rateAccountNumber)) {
                    vFormula.setValue(BigDecimal.ZERO);
                    continue;
                }
                // 获取value值
                String rateAccountField = ExchageRateServiceHelper.getRateAccountField(rateAccountNumber);
                try {
                    // stripTrailingZeros drops scale padding, e.g. 6.500000 becomes 6.5.
                    BigDecimal rateValue = rateDy.getBigDecimal(rateAccountField).stripTrailingZeros();
                    vFormula.setValue(rateValue);
                } catch (Exception e) {
                    // Any failure reading the field is stored on this formula as a localized
                    // business exception naming the account, the field and the bcm_exchagerate
                    // entity, and the loop continues with the next formula.
                    vFormula.setException(
                            new KDBizException(
                                    String.format(
                                            ResManager.loadKDString("汇率科目%1$s不存在对应的属性%2$s, 请检查基础资料%3$s。",
                                                    "ExcRateCalculate_0", "fi-bcm-business", new Object[0]),
                                            rateAccountNumber,
                                            rateAccountField,
                                            "bcm_exchagerate")));
                }
            }
        }
    }

    /**
     * 将参数列表转为 维度简码 -> 成员 的映射
     */
    private Map<String, String> paramListToMap(ParamList paramList) {
        Map<String, String> paramMap = new HashMap<>(16);
        for (ParamItem paramItem : paramList) {
            // Each item's trimmed string form is split at its first dot: Pe.M03 gives Pe mapped to
            // M03, a.b.c gives a mapped to b.c, and items with no dot are dropped.
            String param = paramItem.toString().trim();
            int first = param.indexOf('.');
            if (first == -1) {
                continue;
            }
            String dim = param.substring(0, first);
            String member = param.substring(first + 1);
            // A repeated dimension keeps the last member seen.
            paramMap.put(dim, member);
        }
        return paramMap;
    }
}
