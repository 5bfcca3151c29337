/*
 * Describes how adjustment views lay out a model's dimensions. Each dimension is either common,
 * pinned to one member id, or spread out for display. getDefaultLayoutScheme derives a layout from
 * the model's dimensions, the user-defined dimension settings and fixed member numbers. The public
 * constructor rebuilds a saved layout from its dimset rows. Both keep insertion order through
 * linked collections, and in a saved layout any model dimension without a row ends up spread.
 */
package kd.fi.bcm.business.scheme;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 实体合并视图布局方案
 *
 */
public class AdjustLayoutSetScheme implements Serializable {

    /**
     * 默认的共享视图维度
     */
    public static final Set<String> DEFALUT_COMMON_DIM_SET = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.YEAR.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ENGLISH));

    /**
     * The default common set minus audit trail and data sort, also keyed by lower-cased dimension
     * numbers.
     */
    public static final Set<String> COMMON_DIM_REGULAR_SET = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.YEAR.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH));

    /**
     * Entity and account field names; getDefaultLayoutScheme always spreads these whatever the
     * user settings say.
     */
    public static final Set<String> SPREAD_DIM_REGULAR_SET = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH),
            DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ENGLISH));

    private Long            modelId;

    private String          number;

    private String          name;

    /** 公共维度的视图成员 */
    private final Map<Long, Long> commonDimMemMap = new LinkedHashMap<>(16);

    /** 铺开显示的维度 */
    private final Set<Long> spreadDimMemSet = new LinkedHashSet<>(16);


    /**
     * Copies into this instance's own final collections, so later changes to the arguments do not
     * reach the scheme.
     */
    private AdjustLayoutSetScheme(Long modelId, String number, String name, Map<Long, Long> commonDimMemMap, Set<Long> spreadDimMemSet) {
        this.modelId = modelId;
        this.number = number;
        this.name = name;
        this.commonDimMemMap.putAll(commonDimMemMap);
        this.spreadDimMemSet.addAll(spreadDimMemSet);
    }


    /**
     * 获取默认视图布局方案
     * @param modelId
     * @param permClassId
     */
    public static AdjustLayoutSetScheme getDefaultLayoutScheme(Long modelId, Object permClassId) {
        Map<Long, Long> commonDimMemMap = new LinkedHashMap<>(16);
        Set<Long> spreadDimMemSet = new LinkedHashSet<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        /** 获取默认维度以外的用户选择维度 */
        Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper.getUserDefineDimSet(modelId.longValue(), permClassId);

        SchemeContext.getInstance(modelId).getDimensions().forEach(dim -> {
            // The settings map needs an entry for every dimension number, because p2 is
            // dereferenced on both branches below and a missing entry throws NullPointerException.
            Pair<Boolean, String> userDefineDim = userDefineDimSet.get(dim.getNumber());
            //默认维度、用户选择的维度默认成员只要有一个是其它值，则是共享的
            /** 铺开显示汇总视图取不到行维度*/
            if ((!AdjustLayoutSetScheme.DEFALUT_COMMON_DIM_SET.contains(dim.getFieldmapped())
                    && "0".equals(userDefineDim.p2))
                    || AdjustLayoutSetScheme.SPREAD_DIM_REGULAR_SET.contains(dim.getFieldmapped())) {
                // Spread when the dimension is outside the default common set and its user member
                // is "0", or it is entity or account. A custom dimension with p2 "0" is spread,
                // while one with p2 "12345" becomes common with member 12345.
                spreadDimMemSet.add(dim.getId());
            } else {
                // When p2 does not give a valid id per LongUtil.isvalidLong, four dimensions fall
                // back to fixed member numbers looked up in the thread cache; other dimensions
                // keep the parsed value.
                long memId = LongUtil.toLongNoThrow(userDefineDim.p2);
                if (!LongUtil.isvalidLong(memId)) {
                    switch (dim.getNumber()) {
                        case "AuditTrail":
                            memId = BcmThreadCache.findMemberByNum(modelNum, "AuditTrail", "ManualJournal").getId();
                            break;
                        case "Currency":
                            memId = BcmThreadCache.findMemberByNum(modelNum, "Currency", "EC").getId();
                            break;
                        case "MultiGAAP":
                            memId = BcmThreadCache.findMemberByNum(modelNum, "MultiGAAP", "PRCGAAP").getId();
                            break;
                        case "DataSort":
                            memId = BcmThreadCache.findMemberByNum(modelNum, "DataSort", "Actual").getId();
                            break;
                        default:
                            break;
                    }
                }
                // Stored even when no fallback applied, so the map can hold whatever toLongNoThrow
                // returned.
                commonDimMemMap.put(dim.getId(), memId);
            }
        });
        // A default layout has an empty number and name.
        return new AdjustLayoutSetScheme(modelId, "", "", commonDimMemMap, spreadDimMemSet);
    }


    public AdjustLayoutSetScheme(DynamicObject scheme) {
        this.modelId = scheme.getLong("model.id");
        this.number = scheme.getString("number");
        this.name = scheme.getString("name");
        // Entries are removed as rows are consumed, so a second row for the same dimension is
        // skipped and what remains are dimensions without a saved row.
        Map<Long, Dimension> dimMap = SchemeContext.getInstance(modelId).getDimensionMap();
        // Sorting by primary key makes the lowest-key row win for a duplicated dimension and fixes
        // the map order to row order.
        scheme.getDynamicObjectCollection("dimset").stream()
                /** 按Pkid排序后在放入commonDimSet，保证拿到视图方案的顺序*/
                .sorted(Comparator.comparingLong(p -> LongUtil.toLong(p.getPkValue())))
                .forEach(dim -> {
                    Long dimId = dim.getLong("dimension.id");
                    /** 存在2个相同的维度,去除无效数据*/
                    if (dimMap.remove(dimId) != null) {
                        // Common rows carry their view member in the memeid field.
                        if (dim.getBoolean("iscommonview")) {
                            commonDimMemMap.put(dimId, dim.getLong("memeid"));
                        } else {
                            spreadDimMemSet.add(dimId);
                        }
                    }});

        if (!dimMap.isEmpty()) {
            // Leftovers are appended after the saved spread rows. With dimensions A, B, C, a
            // common row for A and a spread row for B, the result is common {A} and spread {B, C}.
            spreadDimMemSet.addAll(dimMap.keySet());
        }
    }


    public Long getModelId() {
        return modelId;
    }


    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }


    public String getNumber() {
        return number;
    }


    public void setNumber(String number) {
        this.number = number;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public Map<Long, Long> getCommonDimMemMap() {
        // Read-only view over the internal map.
        return Collections.unmodifiableMap(commonDimMemMap);
    }


    public Set<Long> getSpreadDimMemSet() {
        // Unlike getCommonDimMemMap, this returns the live set, so caller changes alter the
        // scheme.
        return spreadDimMemSet;
    }

}
