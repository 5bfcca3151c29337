/*
 * Holds one investment change archive scheme in a form that can be compared, and decides whether
 * its mapping rows clash, within the scheme or with another scheme. The constructor turns the
 * header's public dimension scope rows, and each detail entry's source and target members, into
 * DimensionScope maps keyed by Dimension. Dimensions are resolved through a per-thread
 * SchemeContext. checkRepeat and checkRepeatWithOtherScheme walk pairs of rows and call
 * checkRowEquals, which decides for each model dimension whether two rows can map the same source
 * to the same target. Both checks return a flag with a localized message.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description 投资变动归档方案
 */
public class InvChangeDataCaseScheme {

    /**
     * 单据 - 规则的公共维度成员
     */
    public static final String DIM_SCOPE = "dimscope";
    public static final String DIMENSION = "dimension";
    public static final String MEMBER_ID = "memberid";
    public static final String SCOPE = "scope";

    /**
     * 分录信息
     */
    public static final String COMPUTE_TYPE = "computetype";
    /**
     * 分录信息 - 规则的单维度成员
     */
    public static final String IS_SRC = "issrc";
    public static final String IS_SINGLE_MAP_ENTRY = "issinglemapentry";
    public static final String MEM_ID = "membid";
    public static final String DIM_ID = "dimid";

    public static final String CHANGE_TYPE = "changetype";
    public static final String CHARGE_AGAINST = "chargeagainst";

    private final long modelId;

    private final long pkId;

    private final String name;
    private final String number;
    // 是否启用
    private final boolean isEnable;
    private final String changetype;
    private final String chargeagainst;

    /**
     * Public dimension scope: one DimensionScope per dimension, merging every header row for that
     * dimension.
     */
    private final Map<Dimension, DimensionScope> publicDimScope = new HashMap<>(1);


    /**
     * 明细分录信息 - 包含源维度范围、计算类型、目标维度范围
     */
    private final List<Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>>> detailEntryDimScope = new ArrayList<>(16);

    public InvChangeDataCaseScheme(long modelId, DynamicObject scheme, Collection<DynamicObject> detailEntries) {
        this.modelId = modelId;
        this.pkId = scheme.getLong("id");
        this.name = scheme.getString("name");
        this.number = scheme.getString("number");
        this.isEnable = scheme.getBoolean("status");
        this.changetype =scheme.getString(CHANGE_TYPE);
        this.chargeagainst = scheme.getString(CHARGE_AGAINST);
        // Rows whose dimension id does not resolve in the scheme context are skipped; several rows
        // for one dimension add their ranges to the same DimensionScope.
        scheme.getDynamicObjectCollection(DIM_SCOPE).forEach(scope -> {
            Dimension dimension = getSchemeContext().getDimensionById(scope.getLong(String.join(".", DIMENSION, "id")));
            if (dimension != null) {
                publicDimScope.computeIfAbsent(dimension, key -> new DimensionScope(modelId + "", dimension))
                        .addDimeMemRange(scope.getLong(MEMBER_ID), scope.getInt(SCOPE));
            }
        });

        // Rows keep the order of detailEntries, so the row number in a message is the list index
        // plus one.
        for (DynamicObject detailEntry : detailEntries) {
            Map<Dimension, DimensionScope> srcMap = new HashMap<>(16);
            Map<Dimension, DimensionScope> tarMap = new HashMap<>(16);
            detailEntry.getDynamicObjectCollection(IS_SINGLE_MAP_ENTRY).forEach(singleEntry -> {
                Dimension dimension = getSchemeContext().getDimensionById(singleEntry.getLong(DIM_ID));
                // Each single entry goes to the source map when issrc is set and to the target map
                // otherwise, always with the RangeEnum.VALUE_10 range rather than a per-row scope.
                if (dimension != null) {
                    (singleEntry.getBoolean(IS_SRC) ? srcMap : tarMap).computeIfAbsent(dimension,
                            key -> new DimensionScope(modelId + "", dimension))
                            .addDimeMemRange(singleEntry.getLong(MEM_ID), RangeEnum.VALUE_10.getValue());
                }
            });
            detailEntryDimScope.add(Triple.of(srcMap, detailEntry.getString(COMPUTE_TYPE), tarMap));
        }
    }

    /**
     * Public scopes are compatible when every dimension in this scheme's public scope is absent
     * from the other's or equal to it; dimensions only in the other's public scope are judged per
     * row in checkRowEquals. If compatible, every row pair is compared. break leaves only the
     * inner loop, so the message names the last clashing row of this scheme, paired with the first
     * clashing row of the other.
     */
    public Pair<Boolean, String> checkRepeatWithOtherScheme(InvChangeDataCaseScheme otherScheme) {
        Map<Dimension, DimensionScope> leftPublicDimScope = this.publicDimScope;
        Map<Dimension, DimensionScope> rightPublicDimScope = otherScheme.publicDimScope;
        boolean isEqual = leftPublicDimScope.entrySet().stream().allMatch(leftEntry -> {
            DimensionScope rightDimScope = rightPublicDimScope.get(leftEntry.getKey());
            return rightDimScope == null || rightDimScope.equals(leftEntry.getValue());
        });
        // Stays null unless a clash is found, and then the returned flag is false.
        String errorMsg = null;
        if (isEqual) {
            for (int leftRow = 0; leftRow < this.detailEntryDimScope.size(); leftRow++) {
                Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>> leftRowTriple = this.detailEntryDimScope.get(leftRow);
                for (int rightRow = 0; rightRow < otherScheme.detailEntryDimScope.size(); rightRow++) {
                    Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>> rightRowTriple = otherScheme.detailEntryDimScope.get(rightRow);
                    if (checkRowEquals(leftPublicDimScope, leftRowTriple,
                            rightPublicDimScope, rightRowTriple)) {
                        errorMsg = String.format(ResManager.loadKDString(
                                "方案“%1$s-%2$s”第%3$s条配置与方案“%4$s-%5$s”第%6$s条配置存在相同的源指向相同的目标，不能启用，请检查。",
                                "InvChangeDataCaseScheme_2", "fi-bcm-business", new Object[0]),
                                this.name, this.number, (leftRow + 1), otherScheme.name, otherScheme.number, rightRow + 1);
                        break;
                    }
                }
            }
        }
        // 返回结果
        return Pair.onePair(StringUtils.isNotEmpty(errorMsg), errorMsg);
    }


    /**
     * Compares every ordered pair of distinct rows, so a clash is seen from both sides; because
     * the outer loop goes on after break, the message reports the last clashing row. Example: if
     * rows 1 and 3 clash only with each other, index pairs (0,2) and (2,0) both match, and the
     * message names row 3 against row 1.
     */
    public Pair<Boolean, String> checkRepeat() {
        String errorMsg = null;
        for (int leftRow = 0; leftRow < this.detailEntryDimScope.size(); leftRow++) {
            Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>> leftRowTriple = this.detailEntryDimScope.get(leftRow);
            for (int rightRow = 0; rightRow < this.detailEntryDimScope.size(); rightRow++) {
                Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>> rightRowTriple = this.detailEntryDimScope.get(rightRow);
                if (leftRow != rightRow && checkRowEquals(this.publicDimScope, leftRowTriple,
                        this.publicDimScope, rightRowTriple)) {
                    errorMsg = String.format(ResManager.loadKDString(
                            "方案“%1$s-%2$s”第%3$s条配置与第%4$s条配置存在相同的源指向相同的目标，不能启用，请检查。",
                            "InvChangeDataCaseScheme_1", "fi-bcm-business", new Object[0]),
                            this.name, this.number, (leftRow + 1), (rightRow + 1));
                    break;
                }
            }
        }

        // 返回结果
        return Pair.onePair(StringUtils.isNotEmpty(errorMsg), errorMsg);
    }

    /**
     * Two rows clash when their compute types match and every dimension of the model allows an
     * overlap.
     */
    private boolean checkRowEquals(
            Map<Dimension, DimensionScope> leftPublicDimScope,
            Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>> leftRow,
            Map<Dimension, DimensionScope> rightPublicDimScope,
            Triple<Map<Dimension, DimensionScope>, String, Map<Dimension, DimensionScope>> rightRow) {
        if (!StringUtil.equals(leftRow.getMiddle(), rightRow.getMiddle())) {
            return false;
        }
        Map<Dimension, DimensionScope> leftRowSrc = leftRow.getLeft();
        Map<Dimension, DimensionScope> leftRowTar = leftRow.getRight();
        Map<Dimension, DimensionScope> rightRowSrc = rightRow.getLeft();
        Map<Dimension, DimensionScope> rightRowTar = rightRow.getRight();


        return getSchemeContext().getDimensions().stream().allMatch(dim -> {
            DimensionScope leftPublicDim = leftPublicDimScope.get(dim);
            DimensionScope rightPublicDim = rightPublicDimScope.get(dim);
            DimensionScope leftRowSrcDim = leftRowSrc.get(dim);
            DimensionScope rightRowSrcDim = rightRowSrc.get(dim);
            DimensionScope rightRowTarDim = rightRowTar.get(dim);
            DimensionScope leftRowTarDim = leftRowTar.get(dim);

            // Neither side has a public scope here: a row without a source on this dimension
            // places no limit. Equal sources then need equal targets unless a target is missing,
            // and different sources never overlap.
            if (leftPublicDim == null && rightPublicDim == null) {
                if (leftRowSrcDim == null || rightRowSrcDim == null) {
                    return true;
                }
                if (leftRowSrcDim.equals(rightRowSrcDim)) {
                    if (rightRowTarDim == null || leftRowTarDim == null) {
                        return true;
                    }
                    return leftRowTarDim.equals(rightRowTarDim);
                }
                return false;
            }
            // 源维度在公有维度上，单行的源目标不能不一致
            if (leftPublicDim == null) {
                // Only the right side has a public scope: the left row counts as public only if
                // its source equals its target. Example: source {X} and target {X} against a right
                // public scope of {X} matches, while target {Y} fails.
                if (leftRowSrcDim == null || leftRowTarDim == null) {
                    return true;
                }
                if (!leftRowSrcDim.equals(leftRowTarDim)) {
                    return false;
                }
                leftPublicDim = leftRowSrcDim;
            } else if (rightPublicDim == null) {
                // The same rule with the sides swapped, when only the left side has a public
                // scope.
                if (rightRowSrcDim == null || rightRowTarDim == null) {
                    return true;
                }
                if (!rightRowSrcDim.equals(rightRowTarDim)) {
                    return false;
                }
                rightPublicDim = rightRowSrcDim;
            }
            // Both public scopes, real or taken from a row, must now be equal.
            return leftPublicDim.equals(rightPublicDim);
        });
    }


    public long getPkId() {
        return pkId;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public String getChangetype() {
        return changetype;
    }

    public String getChargeagainst() {
        return chargeagainst;
    }

    /**
     * All schemes on a thread share one context, created on first use for the modelId of the
     * scheme that asks first.
     */
    private SchemeContext getSchemeContext() {
        return ThreadCache.get("InvChangeDataCaseScheme_SchemeContext", () -> SchemeContext.getInstance(modelId));
    }


}
