/*
 * Holds one report-version member setting for a model, business process and template: which member
 * each dimension number is set to, plus a cover flag. Rows of bcm_rptversionmembset are read in
 * through the DynamicObject constructor, which parses the combine text as JSON. transDynamicObject
 * writes the fields back into a loaded or new entity, with combine serialized again. The static
 * lookups fall back from a template-specific row to the row with template 0, then to an unsaved
 * default holding the process number, currency DC and audit trial ATTotal.
 */
package kd.fi.bcm.business.report.reportversion;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 报表版本对应实体及成员
 *
 */
public class RptVersionMembSetModel {

    private String bpNum;
    /**
     * Maps dimension number to member number. getCombine hands out this same map, which the static
     * builders fill directly.
     */
    private Map<String, String> combine = new HashMap<>(16);
    /**
     * 0 means there is no stored row, and transDynamicObject then creates a new entity instead of
     * loading one.
     */
    private long id = 0L;
    private long tmpId = 0L;
    private long modelId = 0L;
    private boolean isCover = false;

    public RptVersionMembSetModel() {

    }

    public RptVersionMembSetModel(DynamicObject setDy) {
        this.bpNum = setDy.getString("process");
        JSONObject jsonObject = JSONObject.parseObject(setDy.getString("combine"));
        // Values go through String.valueOf, so a number stored in the JSON becomes its text and a
        // JSON null becomes the string "null".
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            this.combine.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        this.id = setDy.getLong("id");
        this.tmpId = setDy.getLong("template");
        this.isCover = setDy.getBoolean("isCover");
        this.modelId = setDy.getLong("model");
    }


    public DynamicObject transDynamicObject() {
        DynamicObject dy;
        // Every field except id is overwritten, so a loaded row takes all its values from this
        // object. The entity is only built here, not saved.
        if (0L != id) {
            dy = BusinessDataServiceHelper.loadSingle(id, "bcm_rptversionmembset");
        } else {
            dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptversionmembset");
        }

        dy.set("model", modelId);
        dy.set("process", bpNum);
        dy.set("combine", JSONObject.toJSONString(combine));
        dy.set("template", tmpId);
        dy.set("isCover", isCover);
        return dy;
    }

    /**
     * Lookup order, for example with tempId 5: the row for template 5 if present, else the
     * template-0 row for the same model and process, else the default built below. When tempId is
     * already 0, the second query is skipped.
     */
    public static RptVersionMembSetModel getVersionSetModel(long modelId, long tempId, String bpNum) {
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter tempFilter = new QFilter("template", "=", tempId);
        filter.and("process", "=", bpNum);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptversionmembset", "id,model,process,combine,template,template.id,template.number,isCover", new QFilter[]{filter, tempFilter});

        if (dy == null) {
            if (0L != tempId) {
                tempFilter = new QFilter("template", "=", 0L);

                dy = QueryServiceHelper.queryOne("bcm_rptversionmembset", "id,model,process,combine,template,template.id,template.number,isCover", new QFilter[]{filter, tempFilter});
                if (dy != null) {
                    return new RptVersionMembSetModel(dy);
                }
            }

            // The default keeps id and tmpId at 0, so converting it with transDynamicObject
            // creates a new template-0 row.
            RptVersionMembSetModel versionMembSetModel = new RptVersionMembSetModel();
            versionMembSetModel.setModelId(modelId);
            versionMembSetModel.setBpNum(bpNum);
            versionMembSetModel.getCombine().put(DimTypesEnum.PROCESS.getNumber(), bpNum);
            versionMembSetModel.getCombine().put(DimTypesEnum.CURRENCY.getNumber(), "DC");
            versionMembSetModel.getCombine().put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
            versionMembSetModel.setCover(false);

            return versionMembSetModel;
        }

        return new RptVersionMembSetModel(dy);

    }

    /**
     * The list always starts with the model-wide entry, either the template-0 row or the default.
     * It is followed by one entry per stored row whose template is in tempIds, in query order.
     */
    public static List<RptVersionMembSetModel> getVersionSetModels(long modelId, Collection<Long> tempIds, String bpNum) {
        List<RptVersionMembSetModel> models = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter tempFilter = new QFilter("template", "=", 0L);
        filter.and("process", "=", bpNum);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptversionmembset", "id,model,process,combine,template,template.id,template.number,isCover", new QFilter[]{filter, tempFilter});
        if (dy == null) {
            RptVersionMembSetModel versionMembSetModel = new RptVersionMembSetModel();
            versionMembSetModel.setModelId(modelId);
            versionMembSetModel.setBpNum(bpNum);
            versionMembSetModel.getCombine().put(DimTypesEnum.PROCESS.getNumber(), bpNum);
            versionMembSetModel.getCombine().put(DimTypesEnum.CURRENCY.getNumber(), "DC");
            versionMembSetModel.getCombine().put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
            versionMembSetModel.setCover(false);
            models.add(versionMembSetModel);
        } else {
            models.add(new RptVersionMembSetModel(dy));
        }

        filter = new QFilter("model", "=", modelId);
        tempFilter = new QFilter("template", "in", tempIds);
        filter.and("process", "=", bpNum);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_rptversionmembset", "id,model,process,combine,template,template.id,template.number,isCover", new QFilter[]{filter, tempFilter});
        for(DynamicObject modelDy : doc) {
            models.add(new RptVersionMembSetModel(modelDy));
        }

        return models;
    }

    /**
     * Returns null when the dimension number has no entry in combine.
     */
    public String getMember(String dimNum) {
        return this.getCombine().get(dimNum);
    }
    public boolean isDC() {
        return false;
    }

    public boolean isPC() {
        return false;
    }

    public String getBpNum() {
        return bpNum;
    }

    public Map<String, String> getCombine() {
        return combine;
    }

    public long getTmpId() {
        return tmpId;
    }

    public boolean isCover() {
        return isCover;
    }

    public void setBpNum(String bpNum) {
        this.bpNum = bpNum;
    }

    public void setTmpId(long tmpId) {
        this.tmpId = tmpId;
    }

    public void setCover(boolean cover) {
        isCover = cover;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
