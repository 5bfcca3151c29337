/*
 * Exposes what difference processing reads from a row (group, side, difference-row flag, signed
 * amounts) and the mode, method and type it writes back.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;

/**
 * 差异处理中的一行：所属分组、方向（我方在前为AB）、金额与原币金额；差额行（DI）承接分组的差额。
 */
public interface IDiffEntry {

    String getGroup();

    boolean isDi();

    boolean isAb();

    BigDecimal getValue();

    BigDecimal getOCValue();

    void setEntryDiffMode(int diffMode);

    void setEntryDiffMethod(int diffMethod);

    void setDiffType(int diffType);
}
