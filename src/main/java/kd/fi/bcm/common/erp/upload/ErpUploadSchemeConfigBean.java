/*
 * Carries a scheme's settings between the stored JSON and the code. toJsonString writes the bean
 * through JacksonUtils, and JacksonUtils.fromJson can read it back while ignoring unknown fields.
 * The two filter lists start empty, and their setters turn null into a fresh empty list, so JSON
 * that lacks them or sets them to null still yields lists that can be iterated. The two model
 * dimension infos have no such default and stay null when absent.
 */
package kd.fi.bcm.common.erp.upload;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.json.JacksonUtils;

/**
 * The settings of an upload scheme, kept as JSON: the model uploaded from and its dimensions, the
 * model received into (master) and its dimensions, and the member filters.
 */
public class ErpUploadSchemeConfigBean {

    private Long modelId;
    private Long masterModelId;
    private ErpUploadModelDimensionInfoBean modelDimensionInfo;
    private ErpUploadModelDimensionInfoBean masterModelDimensionInfo;
    private List<ErpUploadMemberScopeBean> config = new ArrayList<>();
    private List<ErpUploadMemberScopeBean> commonFilter = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getMasterModelId() {
        return masterModelId;
    }

    public void setMasterModelId(Long masterModelId) {
        this.masterModelId = masterModelId;
    }

    public ErpUploadModelDimensionInfoBean getModelDimensionInfo() {
        return modelDimensionInfo;
    }

    public void setModelDimensionInfo(ErpUploadModelDimensionInfoBean modelDimensionInfo) {
        this.modelDimensionInfo = modelDimensionInfo;
    }

    public ErpUploadModelDimensionInfoBean getMasterModelDimensionInfo() {
        return masterModelDimensionInfo;
    }

    public void setMasterModelDimensionInfo(ErpUploadModelDimensionInfoBean masterModelDimensionInfo) {
        this.masterModelDimensionInfo = masterModelDimensionInfo;
    }

    /** The member filters of the scheme's own dimensions. */
    public List<ErpUploadMemberScopeBean> getConfig() {
        return config;
    }

    public void setConfig(List<ErpUploadMemberScopeBean> config) {
        this.config = config == null ? new ArrayList<>() : config;
    }

    /** The member filters common to all schemes. */
    public List<ErpUploadMemberScopeBean> getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(List<ErpUploadMemberScopeBean> commonFilter) {
        this.commonFilter = commonFilter == null ? new ArrayList<>() : commonFilter;
    }

    /**
     * Every bean getter is written out, nested beans included, except the JsonIgnore ones, so
     * derived column maps are never stored. A null dimension info is written as null.
     */
    public String toJsonString() {
        return JacksonUtils.toJson(this);
    }
}
