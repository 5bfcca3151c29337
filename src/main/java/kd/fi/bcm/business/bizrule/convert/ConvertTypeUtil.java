/*
 * Builds currency-translation formula strings for a computing outline. getConvertType maps a
 * stored code to a ConvertFormulaEnum. getDimensionFilterItems turns that type, a rate and source
 * and target currency numbers into expressions of the form v('target')=v('source')*rate, and as a
 * side effect appends ChangeType filter items to the caller's list to scope where they run.
 * Balance and rights types read the model's change-type members through addDefaultCT. Two types
 * read the current period and fiscal year from the outline's computing context so they can refer
 * back to the previous period.
 */
package kd.fi.bcm.business.bizrule.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.datasource.IOutline;

public class ConvertTypeUtil {

    /**
     * The codes do not follow the enum suffixes: "2" gives PROFITLOSS3, "3" gives PROFITLOSS1 and
     * "4" gives PROFITLOSS2. Any other string, or null, returns null.
     */
    public static ConvertFormulaEnum getConvertType(String type) {

        if ("1".equals(type)) {
            return ConvertFormulaEnum.BALANCE1;
        } else if ("2".equals(type)) {
            return ConvertFormulaEnum.PROFITLOSS3;
        } else if ("3".equals(type)) {
            return ConvertFormulaEnum.PROFITLOSS1;
        } else if ("4".equals(type)) {
            return ConvertFormulaEnum.PROFITLOSS2;
        } else if ("5".equals(type)) {
            return ConvertFormulaEnum.RIGHTS1;
        } else if ("6".equals(type)) {
            return ConvertFormulaEnum.RIGHTS2;
        }
        return null;
    }


    /**
     * The type must be non-null because the method switches on it. The returned list holds the
     * expressions, and dimensionFilterItems is changed in place. isATTotal chooses between plain
     * currency formulas and formulas that write AuditTrail EntityInput from AuditTrail ATTotal.
     */
    public static List<String> getDimensionFilterItems(long modelId, IOutline outline, ConvertFormulaEnum type,
                                                       List<DimensionFilterItem> dimensionFilterItems,
                                                       BigDecimal rate, String src, String tar, boolean isATTotal) {
        List<String> cts = new ArrayList<>(10);
        List<String> exps = new ArrayList<>(10);
        // The rate is concatenated through BigDecimal.toString. With rate 0.5, src CNY and tar USD
        // this gives v('Currency@USD')=v('Currency@CNY')*0.5.
        String default1 = "v('Currency@" + tar + "')=v('Currency@" + src + "')*" + rate;
        // Same straight conversion, but it reads the ATTotal audit trail and writes the
        // EntityInput audit trail.
        String default2 = "v('AuditTrail@EntityInput,Currency@" + tar + "')=v('AuditTrail@ATTotal,Currency@" + src + "')*" + rate;

        switch (type) {
            // The formula is limited to the model's default change types and applies the rate
            // directly.
            case BALANCE1:
                addDefaultCT(modelId, cts);
                dimensionFilterItems.add(new DimensionFilterItem(DimTypesEnum.CHANGETYPE.getNumber(), cts));
                if (isATTotal) {
                    exps.add(default1);
                } else {
                    exps.add(default2);
                }
                break;
            // The formula is limited to the YTD change type only.
            case PROFITLOSS1:
                dimensionFilterItems.add(new DimensionFilterItem(DimTypesEnum.CHANGETYPE.getNumber(), Collections.singletonList("YTD")));
                if (isATTotal) {
                    exps.add(default1);
                } else {
                    exps.add(default2);
                }
                break;
            // No filter item is added here. The expressions name their ChangeType members
            // themselves, and YTD is built up period by period from CurrentPeriod movements.
            case PROFITLOSS2:
                // Element p2 of the Pair stored under the period scope key is taken as the period
                // number. The same lookup for the fiscal year key follows.
                String periodNum = (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p2;
                boolean firstPeriod = PeriodUtils.isFirstPeriod(MemberReader.findModelNumberById(modelId), periodNum);
                // Only element 1 of the returned array is used, as the Period member of the
                // previous period.
                String[] lastMonthPeriod = PeriodUtils.getLastPeriodIncludeYear(outline.getModelNum(), (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p2, periodNum, true);
                if (isATTotal) {
                    if (firstPeriod) {
                        exps.add("v('ChangeType@YTD,Currency@" + tar + "')=v('ChangeType@CurrentPeriod,Currency@" + src + "')*" + rate);
                    } else {
                        String lastPeriod = lastMonthPeriod[1];
                        // For example, a previous target YTD of 100, a current source movement of
                        // 40 and a rate of 0.5 give 100 + 40*0.5 = 120.
                        exps.add("v('ChangeType@YTD,Currency@" + tar + "')=v('ChangeType@YTD,Period@" + lastPeriod + ",Currency@" + tar + "') +v('ChangeType@CurrentPeriod,Currency@" + src + "')*" + rate);
                    }
                    // Only the ATTotal branch appends the straight default formula after the YTD
                    // formula. The audit-trail branch does not.
                    exps.add(default1);
                } else {
                    if (firstPeriod) {
                        exps.add("v('AuditTrail@EntityInput,ChangeType@YTD,Currency@" + tar + "')=v('AuditTrail@ATTotal,ChangeType@CurrentPeriod,Currency@" + src + "')*" + rate);
                    } else {
                        String lastPeriod = lastMonthPeriod[1];
                        exps.add("v('AuditTrail@EntityInput,ChangeType@YTD,Currency@" + tar + "')=v('AuditTrail@ATTotal,ChangeType@YTD,Period@" + lastPeriod + ",Currency@" + tar + "') +v('AuditTrail@ATTotal,ChangeType@CurrentPeriod,Currency@" + src + "')*" + rate);
                    }
                }
                break;
            // The formula is limited to the CurrentPeriod change type only.
            case PROFITLOSS3:
                dimensionFilterItems.add(new DimensionFilterItem(DimTypesEnum.CHANGETYPE.getNumber(), Collections.singletonList("CurrentPeriod")));
                if (isATTotal) {
                    exps.add(default1);
                } else {
                    exps.add(default2);
                }
                break;
            // In the first period each default change type gets its own expression and no filter
            // item is added. In later periods a single expression carries the previous target
            // forward, scoped by a filter on all default change types.
            case RIGHTS1:
                addDefaultCT(modelId, cts);
                periodNum = (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM)).p2;
                firstPeriod = PeriodUtils.isFirstPeriod(MemberReader.findModelNumberById(modelId), periodNum);
                lastMonthPeriod = PeriodUtils.getLastPeriodIncludeYear(outline.getModelNum(), (String) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM)).p2, periodNum, true);
                if (isATTotal) {
                    if (firstPeriod) {
                        for (String ct : cts) {
                            // EndingBalance keeps the target's opening BBOY and converts only the
                            // movement since BBOY. With target BBOY 80, source EndingBalance 300,
                            // source BBOY 100 and rate 0.5, the result is 80 + 200*0.5 = 180.
                            if (ct.equals("EndingBalance")) {
                                exps.add("v('ChangeType@EndingBalance,Currency@" + tar + "')=" +
                                        "v('ChangeType@BBOY,Currency@" + tar + "') + " +
                                        "(v('ChangeType@EndingBalance,Currency@" + src + "') - v('ChangeType@BBOY,Currency@" + src + "'))*" + rate);
                            } else {
                                exps.add("v('ChangeType@" + ct + ",Currency@" + tar + "')=v('ChangeType@" + ct + ",Currency@" + src + "')*" + rate);
                            }
                        }
                    } else {
                        // Only element 1 of the previous-period array is used, as the Period
                        // member.
                        String lastPeriod = lastMonthPeriod[1];
                        dimensionFilterItems.add(new DimensionFilterItem(DimTypesEnum.CHANGETYPE.getNumber(), cts));
                        // The formula converts only the change since last period. With previous
                        // target 200, source 500, previous source 300 and rate 0.5, the result is
                        // 200 + (500-300)*0.5 = 300.
                        exps.add("v('Currency@" + tar + "')=" +
                                "v('Period@" + lastPeriod + ",Currency@" + tar + "') + " +
                                "(v('Currency@" + src + "') - v('Period@" + lastPeriod + ",Currency@" + src + "'))*" + rate);
                    }
                } else {
                    if (firstPeriod) {
                        for (String ct : cts) {
                            if (ct.equals("EndingBalance")) {
                                exps.add("v('AuditTrail@EntityInput,ChangeType@EndingBalance,Currency@" + tar + "')=" +
                                        "v('AuditTrail@ATTotal,ChangeType@BBOY,Currency@" + tar + "') + " +
                                        "(v('ChangeType@EndingBalance,Currency@" + src + "') - v('ChangeType@BBOY,Currency@" + src + "'))*" + rate);
                            } else {
                                exps.add("v('AuditTrail@EntityInput,ChangeType@" + ct + ",Currency@" + tar + "')=v('AuditTrail@ATTotal,ChangeType@" + ct + ",Currency@" + src + "')*" + rate);
                            }
                        }
                    } else {
                        String lastPeriod = lastMonthPeriod[1];
                        dimensionFilterItems.add(new DimensionFilterItem(DimTypesEnum.CHANGETYPE.getNumber(), cts));
                        exps.add("v('AuditTrail@EntityInput,Currency@" + tar + "')=" +
                                "v('AuditTrail@ATTotal,Period@" + lastPeriod + ",Currency@" + tar + "') + " +
                                "(v('AuditTrail@ATTotal,Currency@" + src + "') - v('AuditTrail@ATTotal,Period@" + lastPeriod + ",Currency@" + src + "'))*" + rate);
                    }
                }
                break;
            // This builds the per-change-type expressions of the rights first-period case in every
            // period. It adds no filter item, and it does not read the period.
            case RIGHTS2:
                addDefaultCT(modelId, cts);
                if (isATTotal) {
                    for (String ct : cts) {
                        if (ct.equals("EndingBalance")) {
                            exps.add("v('ChangeType@EndingBalance,Currency@" + tar + "')=v('ChangeType@BBOY,Currency@" + tar + "') + " +
                                    "(v('ChangeType@EndingBalance,Currency@" + src + "') - v('ChangeType@BBOY,Currency@" + src + "'))*" + rate);
                        } else {
                            exps.add("v('ChangeType@" + ct + ",Currency@" + tar + "')=v('ChangeType@" + ct + ",Currency@" + src + "')*" + rate);
                        }
                    }
                } else {
                    for (String ct : cts) {
                        if (ct.equals("EndingBalance")) {
                            exps.add("v('AuditTrail@EntityInput,ChangeType@EndingBalance,Currency@" + tar + "')=" +
                                    "v('AuditTrail@ATTotal,ChangeType@BBOY,Currency@" + tar + "') + " +
                                    "(v('AuditTrail@ATTotal,ChangeType@EndingBalance,Currency@" + src + "') - v('AuditTrail@ATTotal,ChangeType@BBOY,Currency@" + src + "'))*" + rate);
                        } else {
                            exps.add("v('AuditTrail@EntityInput,ChangeType@" + ct + ",Currency@" + tar + "')=" +
                                    "v('AuditTrail@ATTotal,ChangeType@" + ct + ",Currency@" + src + "')*" + rate);
                        }
                    }
                }
                break;
        }


        // BALANCE1, PROFITLOSS1 and PROFITLOSS3 return exactly one expression. If addDefaultCT
        // found no members, RIGHTS2 and the first-period RIGHTS1 case return an empty list.
        return exps;
    }

    /**
     * Appends change-type numbers to cts. It is the only place cts gets filled, and it is used by
     * BALANCE1, RIGHTS1 and RIGHTS2.
     */
    private static void addDefaultCT(long modelId, List<String> cts) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("isleaf", "=", "1");
        // The query keeps only leaf members of this model. It drops change ways NONE, ACCOUNT and
        // EARLYYEARTURN, and the numbers BFLY and BOP.
        qf.add("changeway", "not in", Arrays.asList(ChangewayEnum.NONE.index, ChangewayEnum.ACCOUNT.index, ChangewayEnum.EARLYYEARTURN.index));
        qf.add("number", "not in", Arrays.asList("BFLY", "BOP"));
        // Rows are read through the cached business-data loader, and only each row's number is
        // appended, in the order the returned map yields them.
        BusinessDataServiceHelper.loadFromCache("bcm_changetypemembertree", "number,changeway", qf.toArray())
                .values().forEach(d -> cts.add(d.getString("number")));
    }


}
