/*
 * Checks each adjustment of a batch in a fixed order and reports only the first failure: name,
 * then number, then a number repeated in the batch, then a number already stored, and entries when
 * writing to the cube. beforeValidate must run first, because it builds the number map that
 * validateSingle consumes, one claim per number.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Basic information of adjustments being saved: a name and a number, numbers unique among the
 * adjustments saved together and among the stored adjustments of the same scenario, year and
 * period. An adjustment written into the cube right after saving must also have entries.
 */
public class AdjustBaseInfoCheckValidator extends AbstractValidator {

    private final boolean isSysToMDD;
    /**
     * Maps a number to TRUE when no other stored adjustment uses it and to FALSE when one does.
     * Entries are removed as adjustments claim them, so a second claim finds null.
     */
    private Map<String, Boolean> nonRepeatNums;

    public AdjustBaseInfoCheckValidator(boolean isSysToMDD) {
        this.isSysToMDD = isSysToMDD;
    }

    @Override
    protected void beforeValidate() {
        nonRepeatNums = new HashMap<>(16);
        for (DynamicObject adjust : getAdjustDys()) {
            String number = adjust.getString("number");
            if (StringUtils.isNotEmpty(number)) {
                nonRepeatNums.put(number, Boolean.TRUE);
            }
        }
        // With no numbers in the batch there is nothing to query. Each adjustment that has a name
        // then stops at the empty-number check.
        if (nonRepeatNums.isEmpty()) {
            return;
        }
        Set<Long> ids = getAdjustDys().stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("model", "=", getCtx().getModelId());
        qf.and("scenario", "=", getScene()).and("year", "=", getYear()).and("period", "=", getPeriod());
        // Excluding the batch's own ids keeps the stored copy of an adjustment being saved again
        // from counting as a clash.
        qf.and("id", "not in", ids);
        qf.and("number", "in", nonRepeatNums.keySet());
        QueryServiceHelper.query("bcm_rptadjust", "number", qf.toArray())
                .forEach(e -> nonRepeatNums.put(e.getString("number"), Boolean.FALSE));
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (StringUtils.isEmpty(adjust.getString("name"))) {
            addErrorMessage(adjust, ResManager.loadKDString("名称为空。", "AdjustBaseInfoCheckValidator_2", "fi-bcm-business", new Object[0]));
            return;
        }
        String number = adjust.getString("number");
        if (StringUtils.isEmpty(number)) {
            // The name plus a colon prefixes the message, e.g. name A gives "A:".
            addErrorMessage(adjust, String.format(ResManager.loadKDString("%s编码为空。", "AdjustBaseInfoCheckValidator_3",
                    "fi-bcm-business", new Object[0]), adjust.getString("name").concat(":")));
            return;
        }
        // The first adjustment with a number takes it; a later one with the same number is a repeat.
        Boolean isNonRepeatNum = nonRepeatNums.remove(number);
        // Example: two adjustments numbered X in one batch. The first removes X and goes on; the
        // second gets null and fails here. An adjustment stopped earlier for an empty name never
        // removes its number.
        if (isNonRepeatNum == null) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("分录编码%s在待处理列表中存在重复的记录",
                    "AdjustBaseInfoCheckValidator_4", "fi-bcm-business", new Object[0]), number));
            return;
        }
        // FALSE means stored adjustments of the same model, scenario, year and period already use
        // this number.
        if (!isNonRepeatNum) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("分录编码%s在库中已存在重复的记录",
                    "AdjustBaseInfoCheckValidator_5", "fi-bcm-business", new Object[0]), number));
            return;
        }
        // Only when the adjustment is written into the cube right after saving do missing or empty
        // entries fail it.
        if (isSysToMDD && (adjustDataList == null || adjustDataList.isEmpty())) {
            addErrorMessage(adjust, ResManager.loadKDString("分录没有明细数据，不能写入多维数据库。",
                    "AdjustBaseInfoCheckValidator_6", "fi-bcm-business", new Object[0]));
        }
    }
}
