/*
 * Fills a balance type combo from BalanceTypeEnum, optionally hiding the BALANCE type.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.BalanceTypeEnum;

/**
 * @Description  调整账表相关 ComboEdit工具 集中类
 */
public class AdjustComboEditUtil {

    /**
     * 重建余额类型下拉项，基础成员可访问时排除余额类型
     */
    public static void rebuildBalanceTypeComboItemList(ComboEdit balanceComboEdit, boolean isBaseAccessible) {
        // Items follow enum declaration order, with the enum name as caption and its index as the
        // string value. When isBaseAccessible is true, only BALANCE is left out.
        balanceComboEdit.setComboItems(Arrays.stream(BalanceTypeEnum.values())
                .filter(type -> !isBaseAccessible || type != BalanceTypeEnum.BALANCE)
                .map(type -> new ComboItem(new LocaleString(type.getName()), type.getIndex() + ""))
                .collect(Collectors.toList()));
    }
}
