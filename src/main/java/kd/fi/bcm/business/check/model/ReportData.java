/*
 * Wraps one fetched multi-dimensional row for reconciliation. Fixed dimensions are read by preset
 * column names, and custom dimensions are read through a field-to-column map. Amounts and currency
 * codes are not taken from the row; callers set them. A column that is absent reads as null
 * instead of failing. From the row it derives the company-pair key and the first matching check
 * template, which callers use to group rows.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.PresetConstant;

/**
 * 对账取数的一行：多维数据行，加上交易币金额、本位币金额、原币金额与币种。
 * 自定义维 dim1-dim6 经维度映射（dimN -> 维度编码）取值；没有我方公司维时我方即组织。
 */
public class ReportData {

    /**
     * Backing row that every dimension getter reads by column name.
     */
    private final Row row;
    /**
     * Maps "dim1" to "dim6" to column names; when this map is null, every custom dimension reads
     * as null.
     */
    private final Map<String, String> fieldMapped;
    /**
     * Amount and currency fields are never filled from the row, so they stay null until a caller
     * sets them.
     */
    private BigDecimal value;
    private BigDecimal ecValue;
    private BigDecimal ocValue;
    private String ec;
    private String tc;

    public ReportData(Row row, Map<String, String> fieldMapped) {
        this.row = row;
        this.fieldMapped = fieldMapped;
    }

    public Row getRow() {
        return row;
    }

    /**
     * Returns null for a null name or a column the row lacks (index -1), so getString is only
     * called for columns that exist.
     */
    private String col(String dim) {
        if (dim == null || row.getColIndex(dim) == -1) {
            return null;
        }
        return row.getString(dim);
    }

    /**
     * With {"dim1" -> "X"}, getDim1 reads column X; a field absent from the map gives a null name,
     * which col turns into null.
     */
    private String mapped(String field) {
        return fieldMapped == null ? null : col(fieldMapped.get(field));
    }

    public String getEntity() {
        return col(PresetConstant.ENTITY_DIM);
    }

    public String getMycompany() {
        // Falls back to the entity whenever this lookup gives null, whether the column is missing
        // or its value is null.
        String my = col(PresetConstant.MYCOMPANY_DIM);
        return my == null ? getEntity() : my;
    }

    public String getInternalcompany() {
        return col(PresetConstant.INTERNALCOMPANY_DIM);
    }

    public String getAccount() {
        return col(PresetConstant.ACCOUNT_DIM);
    }

    public String getAudittrail() {
        return col(PresetConstant.AUDITTRIAL_DIM);
    }

    public String getChangetype() {
        return col(PresetConstant.CHANGETYPE_DIM);
    }

    public String getCurrency() {
        return col(PresetConstant.CURRENCY_DIM);
    }

    public String getDatasort() {
        return col(PresetConstant.DATASORT_DIM);
    }

    public String getMultigaap() {
        return col(PresetConstant.RULE_DIM);
    }

    public String getProcess() {
        return col(PresetConstant.PROCESS_DIM);
    }

    public String getScenario() {
        return col(PresetConstant.SCENE_DIM);
    }

    public String getDim1() {
        return mapped("dim1");
    }

    public String getDim2() {
        return mapped("dim2");
    }

    public String getDim3() {
        return mapped("dim3");
    }

    public String getDim4() {
        return mapped("dim4");
    }

    public String getDim5() {
        return mapped("dim5");
    }

    public String getDim6() {
        return mapped("dim6");
    }

    /**
     * 公司对：我方（去掉“上级_”前缀）与内部往来公司
     */
    public EntityKey genEntityKey() {
        // Only the my-company side is converted; the intercompany number is passed as read.
        return EntityKey.genKey(CheckUtil.convertToRealEntity(getMycompany()), getInternalcompany());
    }

    /**
     * 行所属的对账模板：第一个匹配的模板；都不匹配时为空模板（无编码、id 为 0）。
     */
    public CheckTmpl genCheckTmplKey(List<CheckTmpl> tmpls) {
        // The first match wins, so list order decides which template a row gets when several
        // match; tmpls must not be null.
        for (CheckTmpl tmpl : tmpls) {
            if (CheckRecordHelper.matchReportDataAndCheckTmpl(this, tmpl)) {
                return tmpl;
            }
        }
        CheckTmpl none = new CheckTmpl();
        none.setId(0L);
        return none;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getEcValue() {
        return ecValue;
    }

    public void setEcValue(BigDecimal ecValue) {
        this.ecValue = ecValue;
    }

    public BigDecimal getOcValue() {
        return ocValue;
    }

    public void setOcValue(BigDecimal ocValue) {
        this.ocValue = ocValue;
    }

    public String getEc() {
        return ec;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }
}
