/*
 * Balances one set of difference entries. Entries are summed per group and split by the isAb flag,
 * each group's difference is the sum of both sides, and the running total is written back to the
 * IDiff while diffProcess runs once per group. A count check comes first, a model parameter can
 * end the work early when the total is zero, and mode 4 lets a formula pick a mode per group.
 * dealRecordTypeEnum runs after every group has been processed.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class DiffHandler {
    /**
     * diffMode and diffMethod are stamped straight onto the entries only in the zero-total
     * shortcut. Otherwise they are handed to diffProcess for each group.
     */
    public static void balance(IDiff data, int diffMode, int diffMethod) {
        beforeBalance(data);
        Map<String, Map<Boolean, BigDecimal>> groupByAb = groupByAb(data);
        // 先校验总差额，为零时直接按平衡处理
        if (ConfigServiceHelper.getBoolParam(data.getModelid(), "isCheckTotalDiffFirst")) {
            BigDecimal totalDiff = BigDecimal.ZERO;
            for (Map<Boolean, BigDecimal> sumMap : groupByAb.values()) {

                BigDecimal abSum = sumMap.get(Boolean.TRUE);
                // Both branches make d the plain sum of the two partitions, and only the sign of
                // the baSum handed on differs. With ab 100 and ba -100, single-DC gives 100 +
                // (-100) = 0; otherwise baSum becomes 100 and 100 - 100 = 0.
                BigDecimal baSum = data.isSingleDC() ? sumMap.get(Boolean.FALSE) : sumMap.get(Boolean.FALSE).negate();

                BigDecimal d = data.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
                totalDiff = totalDiff.add(d);
            }
            // A zero total gives every entry diffType 2 and clears both differences, so formula
            // handling and diffProcess are skipped.
            if (totalDiff.compareTo(BigDecimal.ZERO) == 0) {
                data.setDifference2(BigDecimal.ZERO);
                data.getEntries().forEach(e -> {
                    e.setEntryDiffMode(diffMode);
                    e.setEntryDiffMethod(diffMethod);
                    e.setDiffType(2);
                });
                data.setDifference(BigDecimal.ZERO);
                return;
            }
        }

        // Mode 4 resolves a mode per group. Every group starts at 4 and keeps it, with no param
        // entry, when the template has no formula.
        if (diffMode == 4) {
            Map<String, Integer> groupDiffMap = new HashMap<>(16);
            Map<String, Map<String, String>> paramMap = new HashMap<>(16);
            for (Map.Entry<String, Map<Boolean, BigDecimal>> entry : groupByAb.entrySet()) {
                String groupKey = entry.getKey();
                groupDiffMap.put(groupKey, diffMode);
                BigDecimal abSum = entry.getValue().get(Boolean.TRUE);
                BigDecimal baSum = data.isSingleDC() ? entry.getValue().get(Boolean.FALSE) : entry.getValue().get(Boolean.FALSE).negate();
                BigDecimal d = data.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
                String diffModeFormula = data.getTmpl().getDiffModeFormula();
                if (!StringUtils.isNotEmpty(diffModeFormula)) {
                    continue;
                }
                Map<Boolean, BigDecimal> ocValueMap = calculateOcValue(data.getEntries().stream().filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList()));
                BigDecimal myocMoney = ocValueMap.get(Boolean.TRUE);
                BigDecimal opocMoney = ocValueMap.get(Boolean.FALSE);
                Map<String, String> param = DiffModeFormulaHelper.calculateDiffModeByFormal(d, data.getTmpl().getResolvedFormula(), myocMoney, opocMoney.negate(), abSum, baSum);
                // The formula result's diffmode key wins over default_diffmode. A non-numeric
                // value makes parseInt throw.
                int groupDiffMode = Integer.parseInt(param.get(param.containsKey("diffmode") ? "diffmode" : "default_diffmode"));
                groupDiffMap.put(groupKey, groupDiffMode);
                paramMap.put(groupKey, param);
                if (groupDiffMode == 3) {
                    break;
                }
            }
            // A single group at 3 turns the whole set into mode 3 with an empty group map. The
            // diffMode passed to diffProcess below is still the caller's value.
            if (groupDiffMap.containsValue(3)) {
                groupDiffMap.clear();
                data.setDiffMode(3);
            }
            data.setGroupDiffMap(groupDiffMap);
            data.setParamMap(paramMap);
        }

        groupByAb.forEach((groupKey, sumMap) -> {
            BigDecimal abSum = sumMap.get(Boolean.TRUE);
            BigDecimal baSum = data.isSingleDC() ? sumMap.get(Boolean.FALSE) : sumMap.get(Boolean.FALSE).negate();

            BigDecimal d = data.isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
            // The total starts from the first group's d when nothing is set yet. Because it is a
            // sum, it does not depend on HashMap iteration order.
            BigDecimal difference = data.getDifference() != null ? data.getDifference().add(d) : d;
            data.setDifference(difference);
            data.diffProcess(groupKey, abSum, baSum, diffMode, diffMethod);

            // difference2 is zero in modes 1 and 2, the running total in modes 3, 5 and 12, and
            // left unchanged in other modes.
            if (diffMode == 1 || diffMode == 2) {
                data.setDifference2(BigDecimal.ZERO);
            } else if (diffMode == 3 ||
                    diffMode == 5 ||
                    diffMode == 12) {
                data.setDifference2(difference);
            }
        });
        data.dealRecordTypeEnum();
    }

    private static void beforeBalance(IDiff data) {
        if (data == null || data.getEntries().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("差异处理数据异常：为空", "DiffHandler_0", "fi-bcm-business", new Object[0]));
        }
        // Only counts are compared: three groups need exactly three isDi entries, but not
        // necessarily one in each group.
        long groupCount = data.getEntries().stream().map(IDiffEntry::getGroup).distinct().count();
        long dientryCount = data.getEntries().stream().filter(IDiffEntry::isDi).count();
        if (groupCount != dientryCount) {
            throw new KDBizException(ResManager.loadKDString("差异处理数据异常：差额项与分组不匹配", "DiffHandler_1", "fi-bcm-business", new Object[0]));
        }

    }

    private static Map<String, Map<Boolean, BigDecimal>> groupByAb(IDiff data) {
        // Each group gets partitioningBy's two keys, true for isAb entries and false for the rest.
        // A null group makes groupingBy throw.
        return data
                .getEntries()
                .stream()
                .collect(Collectors.groupingBy(IDiffEntry::getGroup,
                        Collectors.partitioningBy(IDiffEntry::isAb, ColletorsExt.summingBigDecimal(IDiffEntry::getValue))));
    }

    public static Map<Boolean, BigDecimal> calculateOcValue(List<IDiffEntry> entries) {
        // Uses the same true/false split over OC values instead of values; mode 4 calls it with
        // the entries of one group.
        return entries.stream().collect(Collectors.partitioningBy(IDiffEntry::isAb, ColletorsExt.summingBigDecimal(IDiffEntry::getOCValue)));
    }

}
