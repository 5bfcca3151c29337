/*
 * Carries the parameters of a business status query as string-keyed entries of the map itself,
 * read back through the generic get, plus a separate cross-member model for fixed and cross
 * dimension members. iterateCrossDims feeds a consumer either each cross combination or, when
 * there are none, a single map merging fixed and common dimensions. The default key packer turns
 * one such member map into a key by following the cross-dimension order. Extension access classes
 * are loaded once per class from the lockaccess table. The org permission flag is loaded once per
 * instance.
 */
package kd.fi.bcm.business.bizstatus.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.bizstatus.access.IBizStatusAccess;
import kd.fi.bcm.business.reportlist.ExtendAccessEnum;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.collect.WithFixMemCrossModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * 业务状态内部封装参数对象
 */
public class QueryStatusCommandInfo extends HashMap<String, Object> {

    /**
     * Dimension numbers that isCommonDimInPV requires among the fixed dimensions: entity,
     * scenario, year, period and currency.
     */
    Set<String> requiredKeys = Sets.newHashSet(
            DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber());
    private static final long serialVersionUID = 1L;

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(QueryStatusCommandInfo.class);

    /**
     * 以下暴露给二开使用
     * */
    private final static List<Class<? extends IBizStatusAccess>> extendAccesss = new ArrayList<>(16);
    /**
     * Turns one combination's member map into a key. It stays null until set, or until
     * getKeyPacker installs the default.
     */
    private Function<Map<String, String>, String> keyPacker;
    public QueryStatusCommandInfo() {

    }

    /**
     * Keeps the fixed dimension members and the cross dimensions with their member rows; the size
     * checks, iteration and member lookups all delegate to it.
     */
    private WithFixMemCrossModel crossMembModel = new WithFixMemCrossModel();
    private Boolean newOrgPermVersion;

    /**
     * 是否存在交叉数据
     */
    public boolean isExitFixMemCross() {
        // Makes the same size check as hasCrossDims.
        return crossMembModel.size() != 0;
    }
    /**
     * @param modelNumber 查询所属模型编码
     */
    public QueryStatusCommandInfo(String modelNumber) {
        // Stores the model number as a map entry; getNewOrgPermVersionParam later reads it.
        put("modelNumber", modelNumber);
    }

    public Function<Map<String, String>, String> getKeyPacker() {
        if (keyPacker == null) {
            // The default key concatenates member values in cross-dimension order with no
            // separator. For cross dims [d3, d4] and members {d3: m3, d4: m4}, the key is "m3m4".
            // A dimension missing from the map adds the text "null".
            setKeyPacker(membs -> {
                StringBuilder sb = new StringBuilder();
                getCrossDimensions().forEach(dim -> {
                    sb.append(membs.get(dim));
                });
                return sb.toString();
            });
        }
        return keyPacker;
    }

    public void setKeyPacker(Function<Map<String, String>, String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    public String getModelNumber() {
        return get("modelNumber");
    }

    public void setModelNumber(String modelNumber) {
        put("modelNumber", modelNumber);
    }

    public boolean isBizGroupInMerge() {
        // Reads false when the flag was never set, because get with a default treats a missing
        // entry as false; the other boolean getters below work the same way.
        return this.get("isBizGroupInMerge", false);
    }

    public void setBizGroupInMerge(boolean isMerge) {
        put("isBizGroupInMerge", isMerge);
    }

    public void setFormulaCal(boolean formulaCal) {
        put("isFormulaCal", formulaCal);
    }

    public boolean getFormulaCal() {
        return this.get("isFormulaCal", false);
    }

    public void setFromNeedSum(boolean isFromNeedSum) {
        put("isFromNeedSum", isFromNeedSum);
    }

    public boolean getFromNeedSum() {
        return this.get("isFromNeedSum", false);
    }
    public void setWithCwp(boolean isWithCwp) {
        put("isWithCwp", isWithCwp);
    }

    public boolean isWithCwp() {
        return this.get("isWithCwp", false);
    }
    /**
     * 添加公共维度过滤条件
     *
     * @param dim       维度编码，Entity
     * @param mid       维度所选成员Id
     * @param membNumber 维度所选成员编码
     */
    public void addCommonDims(String dim, Long mid, String membNumber) {
        // Creates the common-dimension map on first use. Each dimension maps to an array holding
        // the member id and the member number, and adding the same dimension again replaces its
        // earlier entry.
        Map<String, Object[]> commonDims = (Map<String, Object[]>) computeIfAbsent("commonDims", k -> new HashMap<>(16));
        commonDims.put(dim, new Object[]{mid, membNumber});
    }

    public Map<String, Object[]> getCommonDims() {
        return this.get("commonDims");
    }

    /**
     * 遍历每个组合
     *
     * @param consumer 消费者接口，消费每一个组合数据
     */
    public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
        if (!hasCrossDims()) {
            // With no cross rows, the consumer gets exactly one map. It starts from a copy of the
            // fixed dimensions, so the consumer cannot change the stored fixed members through it.
            Map<String, String> map = new HashMap<>(crossMembModel.getFixDims());
            if (getCommonDims() != null) {
                Map<String, Object[]> commonDims = getCommonDims();
                commonDims.forEach((k, v) -> {
                    // A fixed member wins over a common member for the same dimension. For common
                    // dims only the member number at index 1 is used, never the id.
                    if (!map.containsKey(k)) {
                        map.put(k, v[1].toString());
                    }
                });
            }
            consumer.accept(map);
        } else {
            crossMembModel.iterateCrossDims(consumer);
        }
    }

    public Map<String, String> getCompCrossMembs(int index) {
        return crossMembModel.get(index);
    }

    /**
     * 添加固定维度的成员
     *
     * @param dim    维度编号
     * @param member 维度成员编码
     */
    public void addFixDimension(String dim, String member) {
        crossMembModel.addFixDimension(dim, member);
    }

    public Map<String, String> getFixDimension() {
        return crossMembModel.getFixDims();
    }
    public boolean isCommonDimInPV() {
        Map<String, String> pvDims = getFixDimension();
        // True only when all five required dimension numbers are fixed dimensions; extra fixed
        // dimensions do not matter.
        return pvDims.keySet().containsAll(requiredKeys);
    }
    /**
     * 设置交叉的维度编号
     *
     * @param dimNums 交叉维度编码集合
     */
    public void setCrossDimensions(List<String> dimNums) {
        crossMembModel.setCrossDims(dimNums);
    }

    /**
     * 获取所有交叉维度编码
     * @return 交叉维度编码集合
     */
    public List<String> getCrossDimensions() {
        return crossMembModel.getCrossDims();
    }

    /**
     * 添加所有交叉成员编码，按照 {@link #setCrossDimensions} 的维度顺序堆成成员
     *
     * @param cross 记录查询的交叉成员集合
     */
    public void addCrossMembers(List<String> cross) {
        crossMembModel.addCross(cross);
    }

    public void setBizStatusQueryTypes(List<Integer> types) {
        put("bizTypes", types);
    }

    /**
     * 记录查询哪些模块的业务状态
     *
     * @return 底稿业务状态的业务类型，未设置时为 null
     */
    public List<Integer> getBizStatusQueryTypes() {
        return get("bizTypes");
    }

    public <T> T get(String key) {
        return (T) super.get(key);
    }

    public <T> T get(String key, T defaultVal) {
        // Falls back to defaultVal both when the key is absent and when it is stored with a null
        // value.
        return get(key) == null ? defaultVal : get(key);
    }

    public void setTemplateId(long id) {
        put("templateId", id);
    }

    public long getTemplateId() {
        // Requires setTemplateId first: unboxing a missing value throws NullPointerException,
        // unlike getReportId, which falls back to 0.
        return (long) get("templateId");
    }

    /**
     * @param id 表单Id
     */
    public void setReportId(long id) {
        put("reportId", id);
    }

    public long getReportId() {
        Object reportId = get("reportId");
        if (reportId == null) {
            return 0L;
        }
        return (long) reportId;
    }

    public List<String> getDimMembers(String dim) {
        return crossMembModel.getDimMembers(dim);
    }

    public boolean hasCrossDims() {
        return crossMembModel.size() != 0;
    }

    public String toJson() {
        try {
            // Logs a serialization failure and rethrows it as KDBizException, so callers,
            // including toString, see a business exception instead of an IOException.
            return JSONUtils.toString(this);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    public static QueryStatusCommandInfo of(String json) {
        try {
            return JSONUtils.cast(json, QueryStatusCommandInfo.class);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    public static List<Class<? extends IBizStatusAccess>> getDefinedAccess() {
        // The list is static and is filled only while it is empty. If no enabled row qualifies,
        // the query runs again on every call.
        if (extendAccesss.isEmpty()) {
            QFilter enableFilter = new QFilter("isenable", "=", "1");
            // Accepts rows typed for IBizStatusAccess as well as rows with an empty type.
            QFilter typeFilter = new QFilter("type", "in", Lists.newArrayList(ExtendAccessEnum.IBizStatusAccess.getType(), ""));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockaccess", "classname", new QFilter[]{enableFilter, typeFilter});
            for (DynamicObject dy : doc) {
                try {
                    Class clazz = Class.forName(dy.getString("classname"));
                    // Class names that load but do not implement IBizStatusAccess are skipped
                    // silently. Names that cannot be found are logged and skipped, so one bad row
                    // does not stop the others.
                    if (IBizStatusAccess.class.isAssignableFrom(clazz)) {
                        extendAccesss.add(clazz);
                    }
                } catch (ClassNotFoundException e) {
                    logger.error(e);
                }
            }
        }
        // Callers get a read-only wrapper over the shared list, not a copy.
        return new UnmodifiableList(extendAccesss);
    }

    /**
     * 用于记录底稿业务状态的查询来源
     */
    public void setQuerySourcePage(String source) {
        put("QuerySourcePage", source);
    }

    public String getQuerySourcePage() {
        return get("QuerySourcePage");
    }

    /**
     * 存在新组织权限版本
     */
    public Boolean getNewOrgPermVersionParam() {
        if (newOrgPermVersion == null) {
            // Looks up the model's isNewPermVersion parameter. Once the lookup returns non-null,
            // the answer is cached on this instance, so it needs the model number to be set before
            // the first call.
            newOrgPermVersion = ConfigServiceHelper.getBoolParam(this.getModelNumber(), "isNewPermVersion");
        }
        return newOrgPermVersion;
    }

    @Override
    public String toString() {
        // Returns the JSON form, so converting a command to a string can throw KDBizException.
        return toJson();
    }


    public static void main(String[] args) {
        // Builds a sample command with two fixed dimensions, four cross dimensions with two member
        // rows, query types, two common dims and a template id. It prints the JSON, rebuilds the
        // command from that JSON, prints it again and then prints each combination.
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo("cube00001");
        comm.addFixDimension("dim1", "mem1");
        comm.addFixDimension("dim2", "mem2");

        comm.setCrossDimensions(Arrays.asList("d3", "d4", "d5", "d6"));
        comm.addCrossMembers(Arrays.asList("m3", "m4", "m5", "m6"));
        comm.addCrossMembers(Arrays.asList("m3-1", "m4-1", "m5-1", "m6-1"));

        comm.setBizStatusQueryTypes(Arrays.asList(1, 2, 3));

        comm.addCommonDims("Entity", 9999L, "BIZ0001");
        comm.addCommonDims("Account", 77777L, "R0001");

        comm.setTemplateId(1212L);

        String json = comm.toJson();

        System.out.println(json);

        comm = QueryStatusCommandInfo.of(json);

        System.out.println(comm.toJson());

        comm.iterateCrossDims(System.out::println);
    }

}
