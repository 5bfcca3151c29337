/*
 * Helpers for a model's adjustment business types. A static table maps process member numbers to
 * BusinessTypeEnum names. The other methods read the model's CM005 configuration array and turn
 * its entries, keyed by businesstypevalue, showname and isshow, into value-to-caption maps or
 * combo items. repairConfigCM005 fills the configuration with default entries for missing enum
 * types and drops types that getNoContainsBizTypeList marks as unavailable, depending on whether
 * the model's EJE process member is a leaf.
 */
package kd.fi.bcm.business.adjust.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

public class AdjustBusinessTypeUtil {
    /**
     * Built once when the class loads and shared by all callers; its keys are process numbers such
     * as EJE or RAdj.
     */
    private static Map<String, String> businessTypeMap = buildBusinessTypeMap();

    /**
     * 根据进程编号获取对应的业务类型
     *
     * @param process 进程编号
     * @return 业务类型
     */
    public static String getBusinessTypeByProcess(String process) {
        // Returns null for a process number that has no entry, and lookups are case-sensitive.
        return businessTypeMap.get(process);
    }

    private static Map<String, String> buildBusinessTypeMap() {
        Map<String, String> businessTypeMap = new HashMap<>(16);
        businessTypeMap.put("IRpt", BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        businessTypeMap.put("CS", BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());

        // 抵消金额的具体业务类型
        businessTypeMap.put("EICA",BusinessTypeEnum.OFFSETEICA.getName());
        businessTypeMap.put("EIT", BusinessTypeEnum.OFFSETEIT.getName());
        businessTypeMap.put("EOE",BusinessTypeEnum.OFFSETEOE.getName());
        businessTypeMap.put("ECF",BusinessTypeEnum.OFFSETECF.getName());
        businessTypeMap.put("EOther",BusinessTypeEnum.OFFSETEOther.getName());

        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());
        // 贡献层调整
        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());
        // 抵消层调整
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        // 合并层调整
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());
        // 调整子层调整
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());
        // 合并层专业调整
        businessTypeMap.put("RAdj", BusinessTypeEnum.RADJ.getName());
        // 合并抵消层专业调整
        businessTypeMap.put("ERAdj", BusinessTypeEnum.EADJ.getName());
        // 本层抵消调整
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());
        // 本层抵消分录
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());

        return businessTypeMap;
    }

    /**
     * 获取业务类型配置
     *
     * @param modelId 模型
     * @return Map<String, String> key:value
     */

    public static Map<String, String> getBizType(Long modelId) {
        // The LinkedHashMap keeps the configuration order. Each value is the showname LocaleString
        // resolved for the current locale. A missing configuration gives an empty map, and a
        // repeated businesstypevalue keeps its first position but takes the last caption.
        Map<String, String> bizType = new LinkedHashMap<>(16);
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        if (bizTypeConfig != null) {
            bizTypeConfig.forEach(e -> {
                JSONObject entry = (JSONObject) e;
                bizType.put(entry.getString("businesstypevalue"), LocaleString.fromMap((Map<String, String>) entry.get("showname")).getLocaleValue());
            });
        }
        return bizType;
    }

    /**
     * 获取已启用的业务类型
     *
     * @param modelId 模型
     * @param isShow 是否只取显示的业务类型
     * @return Map<String, String> key:value
     */
    public static Map<String, String> getBizType(long modelId, boolean isShow) {
        // Same mapping as the overload above, but filtered by isshow.
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        Map<String, String> bizType = new LinkedHashMap<>(16);
        bizTypeConfig.forEach(e -> {
            JSONObject entry = (JSONObject) e;
            // When isShow is true only entries flagged "isshow" are taken; otherwise all are taken.
            if (!isShow || entry.getBoolean("isshow")) {
                bizType.put(entry.getString("businesstypevalue"), LocaleString.fromMap((Map<String, String>) entry.get("showname")).getLocaleValue());
            }
        });
        return bizType;
    }

    /**
     * 获取已启用的业务类型
     * 业务算法，对于组织维度进行单独设置
     */
    public static List<ComboItem> getConfigCM005ComboEditList(long modelId, boolean isOrgLeaf, boolean isCheckOpen) {
        // Model 0 yields an immutable empty list without reading any configuration.
        if (modelId == 0L) {
            return Collections.emptyList();
        }
        List<ComboItem> comboEditList = Lists.newArrayList();
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        // An entry passes when isCheckOpen is false or its isshow flag is set. For an organization
        // leaf it must also be the EADJ or RADJ type. Example: with isOrgLeaf and isCheckOpen both
        // true, an RADJ entry with isshow false is left out, and an entry of any non-EADJ,
        // non-RADJ type is left out whatever its flag.
        Predicate<JSONObject> isShowPre = entryTemp -> {
            String businesstypevalue = entryTemp.getString("businesstypevalue");
            boolean isShow = !isCheckOpen || entryTemp.getBoolean("isshow");
            if (isOrgLeaf) {
                isShow &= BusinessTypeEnum.EADJ.getName().equals(businesstypevalue)
                        || BusinessTypeEnum.RADJ.getName().equals(businesstypevalue);
            }
            return isShow;
        };
        bizTypeConfig.forEach(entry -> {
            JSONObject entryTemp = (JSONObject) entry;
            if (isShowPre.test(entryTemp)) {
                // The caption is the full LocaleString, not the current-locale text that
                // getBizType uses; the item value is the businesstypevalue.
                comboEditList.add(new ComboItem(LocaleString.fromMap((Map<String, String>) entryTemp.get("showname")), entryTemp.getString("businesstypevalue")));
            }
        });
        return comboEditList;
    }

    /**
     * 为业务类型配置补齐相关业务类型
     *
     * @param bizTypeConfig 普通制表配置参数
     */
    public static JSONArray repairConfigCM005(long modelId, JSONArray bizTypeConfig) {
        // A null configuration is replaced by a new array; otherwise the given array is changed in
        // place and returned. With model 0, no type is excluded.
        if (bizTypeConfig == null) {
            bizTypeConfig = new JSONArray();
        }

        Set<String> noContainsPr = modelId == 0 ? Collections.emptySet() : getNoContainsBizTypeList(modelId);

        //获取 当前已存配置的值
        Set<String> existPr = new HashSet<>(16);
        // Every entry's value is recorded, including those being removed, and entries whose type
        // is excluded for this model are dropped.
        bizTypeConfig.removeIf(e -> {
            JSONObject json = (JSONObject) e;
            String bizType = json.getString("businesstypevalue");
            existPr.add(bizType);
            return noContainsPr.contains(bizType);
        });

        // Appends a visible default entry, in enum declaration order, for each type that is
        // neither present nor excluded; both preset and shown names come from the enum text.
        // Example: for a model whose EJE process has children, a configuration holding only RADJ
        // gains every other type except RPTADJUSTSELFLEVEL, ADJUSTCROSSLEVEL, PADJ and
        // ADJUSTOFFSETLEVEL.
        for (BusinessTypeEnum type : BusinessTypeEnum.values()) {

            if (!existPr.contains(type.getName()) && !noContainsPr.contains(type.getName())) {
                JSONObject json = new JSONObject();
                json.put("isshow", true);
                json.put("presetname", type.getTextLocale());
                json.put("showname", type.getTextLocale());
                json.put("entrydescription", type.getDescriptionLocale());
                json.put("businesstypevalue", type.getName());
                bizTypeConfig.add(json);
            }
        }

        return bizTypeConfig;
    }

    private static Set<String> getNoContainsBizTypeList(long modelId) {

        Set<String> noContainsPr = new HashSet<>(16);

        try {

            // These three are added before the EJE lookup, so they stay excluded even if that
            // lookup throws. Any Throwable is swallowed, and the set built so far is returned.
            noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
            noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
            noContainsPr.add(BusinessTypeEnum.PADJ.getName());

            // 抵消流程为叶子节点时隐藏具体抵消业务类型，否则隐藏抵消层调整
            IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE") ;
            if (eje.isLeaf()) {
                noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
                noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
                noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
                noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
                noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
            }else {
                noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
            }

        } catch (Throwable t) {
            //ignore
        }

        return noContainsPr;
    }
}
