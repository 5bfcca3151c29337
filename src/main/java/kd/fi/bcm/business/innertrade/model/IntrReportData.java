/*
 * Collects what IntrReportHelper.saveReport writes: the ids of the scope parts go into the sheet
 * header, while their numbers (the second part of each pair) mark the stored rows. Everything but
 * the generation type is fixed by the constructor.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;

/**
 * An intercompany sheet to be saved: who saves it, its template, scope, description and remark,
 * its rows, and how it was made (by hand or by smart consolidation).
 */
public class IntrReportData {

    /**
     * Written as creator only for a new header and as modifier on every save.
     */
    private final Long userId;
    private final Long templateId;
    private final Pair<Long, String> model;
    /**
     * Id, number and long number; saveReport stores the id in the header and the number as each
     * row's org.
     */
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    private final String description;
    private final String remark;
    /**
     * May be null, in which case saveReport only clears the unit's earlier rows.
     */
    private final IntrTable table;
    /**
     * Defaults to manual; its value is written to the header's gentype on every save, so a
     * smart-consolidation caller must set it before saving.
     */
    private IntrRptGenTypeEnum type = IntrRptGenTypeEnum.MANUAL;

    public IntrReportData(Long userId, Long templateId, Pair<Long, String> model, Tuple<Long, String, String> entity,
                          Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period,
                          Pair<Long, String> currency, String description, String remark, IntrTable table) {
        this.userId = userId;
        this.templateId = templateId;
        this.model = model;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.description = description;
        this.remark = remark;
        this.table = table;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getRemark() {
        return remark;
    }

    public IntrTable getTable() {
        return table;
    }

    public IntrRptGenTypeEnum getType() {
        return type;
    }

    public void setType(IntrRptGenTypeEnum type) {
        this.type = type;
    }
}
