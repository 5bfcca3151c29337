/*
 * Applies intercompany version control to report combinations when model parameter CM060 is on.
 * doPrePareData picks one of two modes. If scenario, year, period and intercompany are all fixed,
 * the result is computed once for the whole query. If only intercompany sits on a row or column
 * line while the year or period is not fixed, each combination is checked against the intercompany
 * members valid for its own version. doCheckSingle reads the flags set during preparation, so
 * preparation must run first.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

public class ICVersionControlAccess extends AbstractBizStatusAccess {

    /**
     * Set when intercompany is on a line while the year or period is not fixed. It enables the
     * per-combination check.
     */
    boolean isCheckICVer = false;

    /**
     * Set when scenario, year, period and intercompany are all fixed. It takes precedence over
     * every other check.
     */
    boolean isPYICINPV = false;

    /**
     * Used only in the fully fixed mode. It is true when the fixed intercompany member is not
     * among the invalid ids for the version.
     */
    boolean isEffectiveICVer = false;

    /**
     * Holds the last intercompany line found in the point info, or null if there is none.
     */
    BasePointInnerLineInfo icLineInfo = null;

    /**
     * Caches the valid intercompany numbers, keyed by line and by year number joined to period
     * number. For example, Y1 and P3 give "Y1P3".
     */
    Table<BasePointInnerLineInfo, String, Set<String>> lineInfo2PY2NumScopes = HashBasedTable.create();

    public ICVersionControlAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {

        // When CM060 is off, no flag is set, so doCheckSingle returns false for every combination.
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM060")) {
            isCheckICVer = false;
            return;
        }

        if (getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.INTERCOMPANY.getNumber())) {
            isPYICINPV = true;
            String sceneNum = getFixDimension().get(DimTypesEnum.SCENARIO.getNumber());
            String yearNum = getFixDimension().get(DimTypesEnum.YEAR.getNumber());
            String periodNum = getFixDimension().get(DimTypesEnum.PERIOD.getNumber());
            String icNum = getFixDimension().get(DimTypesEnum.INTERCOMPANY.getNumber());
            long sceneId = MemberReader.findScenaMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), sceneNum)
                    .getId();
            long yearId = MemberReader.findFyMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), yearNum).getId();
            long periodId = MemberReader.findPeriodMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), periodNum)
                    .getId();
            VersionParam verParam = new VersionParam(getModelId(), sceneId, yearId, periodId);
            IDNumberTreeNode icNode = MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(),
                    "InternalCompany", icNum);
            Set<Long> inValidIC = ICVersionServiceHelper.getInvalidIdByParent(verParam);
            // An intercompany member that cannot be found leaves isEffectiveICVer false.
            // doCheckSingle then returns true for every combination.
            if (icNode == IDNumberTreeNode.NotFoundTreeNode) {
                return;// 没找到则视为无效版本
            }
            isEffectiveICVer = !inValidIC.contains(icNode.getId());
            return;
        }

        // hasPY is true when the year or the period is missing from the fixed dimensions.
        boolean hasPY = false;
        if (!getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                || !getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())) {
            hasPY = true;
        }

        if (_ctx.getPointInfo() != null) {
            // If several lines carry the intercompany dimension, each later one overwrites
            // icLineInfo, so the last one is used.
            for (BasePointInnerLineInfo lineInfo : _ctx.getPointInfo().getBasePointInnerLineInfo()) {
                // 往来公司维度在行列上且年或期间未固定时才需校验
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber()) && hasPY) {
                    isCheckICVer = true;
                    icLineInfo = lineInfo;
                }
            }
        }

    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // In the fully fixed mode, the precomputed version result decides every combination: an
        // effective version gives false and any other gives true.
        if (isPYICINPV) {
            if (isEffectiveICVer) {
                return false;
            }
            return true;
        }
        if (!isCheckICVer) {
            return false;
        }

        if (icLineInfo == null) {
            return false;
        }

        String sceneNum = comb.get(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = comb.get(DimTypesEnum.YEAR.getNumber());
        String periodNum = comb.get(DimTypesEnum.PERIOD.getNumber());
        long sceneId = MemberReader.findScenaMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), sceneNum).getId();
        long yearId = MemberReader.findFyMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), yearNum).getId();
        long periodId = MemberReader.findPeriodMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), periodNum)
                .getId();
        // The version is taken from the combination's own scenario, year and period, so one query
        // can span several versions.
        VersionParam verParam = new VersionParam(getModelId(), sceneId, yearId, periodId);
        Set<String> icVerNumbers = new HashSet<>(16);
        //按年和期间缓存范围，避免多次查询范围
        if (lineInfo2PY2NumScopes.get(icLineInfo, yearNum + periodNum) != null) {
            icVerNumbers = lineInfo2PY2NumScopes.get(icLineInfo, yearNum + periodNum);
        } else {
            Set<String> numbers = new HashSet<>(16);
            // Expands each dynamic member scope of the intercompany line for this version. Every
            // member that matchItem4Ic reports is collected by number.
            for (DynaMembScopeInfo scope : icLineInfo.getDynaMembScopes()) {
                MembRangeItem item = new MembRangeItem(scope.getMember().getDimension().getUqCode(),
                        Long.valueOf(scope.getMember().getId()), scope.getMember().getNumber(),
                        RangeEnum.getRangeByVal(scope.getRangeId()), scope.isCustom(), Long.valueOf(getModelId()));
                item.matchItem4Ic(verParam, c -> {

                    numbers.add(c.getNumber());
                });
            }
            // The cache is stored on this instance, so it lasts only as long as this access
            // object.
            lineInfo2PY2NumScopes.put(icLineInfo, yearNum + periodNum, numbers);
            icVerNumbers = numbers;
        }

        String icNum = comb.get(DimTypesEnum.INTERCOMPANY.getNumber());
        // Returns true when the combination's intercompany member is not among the members matched
        // for its version.
        return !icVerNumbers.contains(icNum);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ICVersionControlAccess.getCode();
    }

}
