/*
 * Reads the enabled dimension mapping rows of one model from bcm_dimensionmapnew and turns them
 * into lookups between mapped dimension numbers and the model's own dimension numbers. Rows are
 * split by the isfloat flag: rows with '1' feed getDimMapKeyAsOther, rows with any other value
 * feed getCommonDimen and isReplaceOrg, and rows equal to the common index feed the common-assist
 * lookup. Each public method runs its own query, so nothing is cached between calls and results
 * reflect the data at call time.
 */
package kd.fi.bcm.business.datacollet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;

public class DimensionMapModel {

    private long modelId;
    private String icNumber;

    public DimensionMapModel(long modelId) {
        this.modelId = modelId;
        // The stored value is the intercompany dimension's number, which getIcId returns
        // unchanged.
        this.icNumber = DimTypesEnum.INTERCOMPANY.getNumber();
    }

    public String getIcId() {
        return this.icNumber;
    }

    /**
     * Keys are mapped dimension numbers and values the model dimension numbers; rows with an empty
     * mapped number are skipped, and if two rows share a mapped number the one read later wins.
     */
    public Map<String, String> getDimMapKeyAsOther() {
        Map<String, String> map = new HashMap<>();
        QFilter modQ = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("isfloat", "=", '1');
        QFilter isenable = new QFilter("isenable", "=", '1');

        QFilter[] qs = new QFilter[]{modQ, filter, isenable};
        DynamicObjectCollection c1 = QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension.number,dimensionmap.number", qs);
        for (DynamicObject c : c1) {
            String key = c.getString("dimensionmap.number");
            String value = c.getString("dimension.number");
            if (StringUtils.isNotEmpty(key)) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * 返回 公共辅助资料key 与 BCM模型维度成员 的映射关系.
     */
    public HashMultimap<String, String> getDimMapKeyAsCommonAssist(
            List<ViewPointDimensionEntry>viewPointDimensionEntries,
            List<PageDimensionEntry>pageDimensionEntries,
            Map<String, String>commonMems){
        // A multimap lets one common-assist key collect several members, while a repeated
        // key/member pair is stored once.
        HashMultimap<String, String> result = HashMultimap.create();
        QFilter modQ = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("isfloat", "=", DimmensionMappingEnum.COMMON.getIndex());
        QFilter isenable = new QFilter("isenable", "=", '1');

        QFilter[] qs = new QFilter[]{modQ, filter, isenable};
        DynamicObjectCollection dimensionMaps = QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension.number, commonassist", qs);


        // Only mapping rows whose model dimension appears in the view point or page entries are
        // used below; entries without a dimension are ignored.
        ArrayList<String> pageViewPointDims = new ArrayList<>(10);
        // 获取 View 与 Page 中所有的 BCM维度number
        if (!viewPointDimensionEntries.isEmpty()){
            for (ViewPointDimensionEntry dimEntry : viewPointDimensionEntries) {
                if (null != dimEntry.getDimension()){
                    pageViewPointDims.add(dimEntry.getDimension().getNumber());
                }
            }
        }
        if (!pageDimensionEntries.isEmpty()){
            for (PageDimensionEntry dimEntry : pageDimensionEntries) {
                if (null != dimEntry.getDimension()){
                    pageViewPointDims.add(dimEntry.getDimension().getNumber());
                }
            }
        }

        for (DynamicObject dimensionMap : dimensionMaps) {
            String bcmDim = dimensionMap.getString("dimension.number");
            String commonassistStr = dimensionMap.getString("commonassist");
            if (pageViewPointDims.contains(bcmDim)){
                // The commonassist column holds JSON; only its commonAssistKey field is read, and
                // the value stored under it is the member that commonMems gives for the model
                // dimension, which is null when commonMems has no entry for it.
                JSONObject commonAssist = JSON.parseObject(commonassistStr);
                result.put(commonAssist.getString("commonAssistKey"), commonMems.get(bcmDim));
            }
        }

        return result;
    }

    private Map<String, String> getUnFloatDimMapKeyAsOther() {
        Map<String, String> map = new HashMap<>();
        QFilter modQ = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("isfloat", "!=", '1');
        QFilter isenable = new QFilter("isenable", "=", '1');

        QFilter[] qs = new QFilter[]{modQ, filter, isenable};
        DynamicObjectCollection c1 = QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension.number,dimensionmap.number", qs);
        for (DynamicObject c : c1) {
            String key = c.getString("dimensionmap.number");
            String value = c.getString("dimension.number");
            if (StringUtils.isNotEmpty(key)) {
                map.put(key, value);
            }
        }
        return map;
    }


    /**
     * 按非浮动映射拼接 "映射维度|成员|映射维度|成员" 形式的字符串, 无内容时返回 null
     */
    public String getCommonDimen(Map<String, String> viewPointDimen) {
        Map<String, String> unfloatDimMap = getUnFloatDimMapKeyAsOther();
        Map<String, List<String>> commonDimen = new HashMap<>(16);
        // Each mapped dimension k gets a one-member list when the view point has a member for its
        // model dimension v, e.g. mapping Dept to Entity with view point Entity=E01 gives
        // Dept=[E01].
        unfloatDimMap.forEach((k, v) -> {
            if (viewPointDimen.get(v) != null) {
                List<String> members = new ArrayList<>(1);
                members.add(viewPointDimen.get(v));
                commonDimen.put(k, members);
            }

        });
        // Pairs are appended as key|members| in HashMap order, so the order of pairs is not fixed;
        // the final bar is cut off, giving "Dept|E01" for the example above, and null is returned
        // when nothing matched.
        StringBuilder sb = new StringBuilder();
         commonDimen.forEach((k, v) -> {
            if (v != null && !v.isEmpty() ) {
                sb.append(k).append("|").append(org.apache.commons.lang3.StringUtils.join(v, ",")).append("|");
            }
        });
        if (sb.length() > 0){
            return sb.substring(0, sb.length()-1);
        }
         return null;
    }

    /**
     * 非浮动映射中是否映射到 Entity 维度
     */
    public boolean isReplaceOrg() {
        Map<String, String> unfloatDimMap = getUnFloatDimMapKeyAsOther();
        // Only the values, i.e. the model dimension numbers, of non-float rows are checked.
        return unfloatDimMap.containsValue("Entity");
    }
}
