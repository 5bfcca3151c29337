/*
 * Builds check templates and their detail rows in batch, keyed by elimination type and template
 * number. addEntryInfo takes joined template/entry rows, creates a CheckTmpl with its entries and
 * a CheckTmplSourceInfo, and records which key each entry id belongs to. initCheckTmplDetailModels
 * then loads detail rows for all recorded entry ids in batches. doQuery files those rows into the
 * matching source info by elimination flag, sign and entry id. Every template must therefore be
 * added before the details are loaded.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 批量获取CheckTmplDetailModel信息。
 *
 */
public class CheckTmplDetailBatchModel {

    /**
     * Database route used by doQuery.
     */
    private static final DBRoute BCM_DB_Router = DBRoute.of("bcm");
    /**
     * elimType -> tmplNumber -> source info. isEmpty looks only at this map.
     */
    private Map<String, Map<String, CheckTmplSourceInfo>> checkTmplSourceInfoMap = new HashMap<>(16);
    private Map<String, Map<String, CheckTmpl>> checkTmplMap = new HashMap<>(16);
    /**
     * entry id -> {elimType, tmplNumber}. doQuery uses it to find the owner of each detail row,
     * and a later addEntryInfo call with the same entry id overwrites the earlier owner.
     */
    private Map<Long, String[]> entryIdToElimTypeMap = new HashMap<>(16);

    /**
     * Builds a comma-separated list of bind markers: size 3 gives "?, ?, ?", and size 0 gives an
     * empty string.
     */
    public static String createSQLParamPlaceHolderString(int size) {
        StringBuilder buf = new StringBuilder();
        boolean appendDelimiter = false;
        for (int i = 0; i < size; i++) {
            if (appendDelimiter)
                buf.append(", ?");
            else {
                buf.append('?');
                appendDelimiter = true;
            }
        }
        return buf.toString();
    }

    /**
     * Creates the inner map on first use, replaces any value already under tmplNumber, and returns
     * source so callers can keep using it.
     */
    protected <T> T addToMap(String elimType, String tmplNumber,
                                               Map<String, Map<String, T>> targetMap, T source) {
        Map<String, T> map = targetMap.get(elimType);
        if (map == null) {
            map = new HashMap<>(16);
            targetMap.put(elimType, map);
        }

        map.put(tmplNumber, source);
        return source;
    }

    /**
     * Returns null when either the elimType level or the tmplNumber level is missing.
     */
    protected <T> T getMapElement(String elimType, String tmplNumber,
                                                   Map<String, Map<String, T>> targetMap) {
        Map<String, T> map = targetMap.get(elimType);
        if (map != null) {
            return map.get(tmplNumber);
        }
        return null;
    }

    protected CheckTmpl addCheckImpl(String elimType, String tmplNumber,
                                            CheckTmpl checkImpl) {
        return addToMap(elimType, tmplNumber, checkTmplMap, checkImpl);
    }

    public CheckTmpl getCheckImpl(String elimType, String tmplNumber) {
        return getMapElement(elimType, tmplNumber, checkTmplMap);
    }

    public CheckTmplSourceInfo getCheckTmplSourceInfo(String elimType, String tmplNumber) {
        return getMapElement(elimType, tmplNumber, checkTmplSourceInfoMap);
    }

    public boolean isEmpty() {
        return checkTmplSourceInfoMap.isEmpty();
    }

    /**
     * Never returns null: an unknown template or a null lookup result both give an empty list.
     */
    public List<CheckTmplEntryDetail> getDetailByEntryAndDimKey(String elimType, String tmplNumber, Long entryId, String dimKey, boolean isElim) {
        CheckTmplSourceInfo tmplDetail = getCheckTmplSourceInfo(elimType, tmplNumber);
        List<CheckTmplEntryDetail> list = null;
        if (tmplDetail != null) {
            list = tmplDetail.getDetailByEntryAndDimKey(entryId, dimKey, isElim);
        }
        return list == null ? (new ArrayList<>(0)) : list;
    }

    /**
     * Each row carries template header fields and one entry's fields, so rows for one template
     * share the header. Entry ids are collected as a set, and duplicate rows for an entry are
     * ignored below.
     */
    public void addEntryInfo(String elimType, String tmplNumber, Collection<DynamicObject> sourceDynList) {
        if (sourceDynList == null || sourceDynList.isEmpty()) {
            return;
        }

        Set<Long> sourceIdList = sourceDynList.stream().map(e -> e.getLong("tmplentryid")).collect(Collectors.toSet());
        Map<String, CheckTmplSourceInfo> tmplInfoMap = checkTmplSourceInfoMap.get(elimType);
        if (tmplInfoMap == null) {
            tmplInfoMap = new HashMap<>(16);
            checkTmplSourceInfoMap.put(elimType, tmplInfoMap);
        }

        // One array is shared by every entry id of this call.
        String[] elimTypeInfo = new String[] {elimType, tmplNumber};
        for (Long sourceId : sourceIdList) {
            entryIdToElimTypeMap.put(sourceId, elimTypeInfo);
        }

        // A source info is created only the first time a key is seen. A repeat call keeps the
        // earlier rows, and the header below is then read from the first row stored then.
        CheckTmplSourceInfo tmpInfo = tmplInfoMap.get(tmplNumber);
        if (tmpInfo == null) {
            tmpInfo = new CheckTmplSourceInfo(sourceIdList, sourceDynList);
            tmplInfoMap.put(tmplNumber, tmpInfo);
        }

        //create CheckTmpl
        CheckTmpl checkImpl = addCheckImpl(elimType, tmplNumber, new CheckTmpl());
        DynamicObject srcDyn = tmpInfo.entryDynamicObjects.get(0);
        checkImpl.setId(srcDyn.getLong("id"));
        checkImpl.setNumber(tmplNumber);
        checkImpl.setName(srcDyn.getString("name"));
        checkImpl.setDiffMode(srcDyn.getInt("diffmode"));

        // A null or blank diffmethod becomes 0. Other text must parse as an int, or parseInt
        // throws.
        String diffMethod = srcDyn.getString("diffmethod") == null ? "" : srcDyn.getString("diffmethod");
        if (StringUtils.isEmpty(diffMethod.trim())) {
            checkImpl.setDiffMethod(0);
        } else {
            checkImpl.setDiffMethod(Integer.parseInt(diffMethod));
        }
        checkImpl.setCheckconfig(srcDyn.getString("checkconfig"));
        checkImpl.setElimType(ElimTypeEnum.getEnum(elimType).getValue());
        checkImpl.setTemplatecatalogId(srcDyn.getLong("templatecatalog.id"));
        checkImpl.setSingleDc(srcDyn.getBoolean("issingledc"));
        checkImpl.setLinkage(srcDyn.getInt("islinkage"));
        checkImpl.setGroupDC(srcDyn.getBoolean("balance"));
        checkImpl.setDiffModeFormula(srcDyn.getString("diffmodeformula"));
        // An empty journal type defaults to "1".
        checkImpl.setJournalType(StringUtils.isEmpty( srcDyn.getString("journaltype") )?"1":srcDyn.getString("journaltype"));
        checkImpl.setAdjustCatalogId(srcDyn.getLong("adjustcatalogid"));
        // The formula is resolved only for mode 4, the mode in which DiffHandler.balance reads a
        // resolved formula.
        if (srcDyn.getInt("diffmode") == 4) {
            checkImpl.setResolvedFormula(DiffModeFormulaHelper.resolveFormulaForCheckCtx(srcDyn.getString("diffmodeformula")));
        }


        //create entries
        List<CheckTmpl.Entry> subEntryList = new ArrayList<>(sourceDynList.size());
        // Keyed by tmplentryid, so only the first row for each entry becomes an Entry.
        Map<Long, CheckTmpl.Entry> dynMap = new HashMap<>(16);
        for (DynamicObject dyn : sourceDynList) {
            Long entryid = dyn.getLong("tmplentryid");
            CheckTmpl.Entry entry = dynMap.get(entryid);

            if (entry != null) {
                continue;
            }

            entry = new CheckTmpl.Entry();
            entry.setAccountNumbers(new HashSet<>(16));
            entry.setDatasortNumbers(new HashSet<>(16));
            entry.setRuleNumbers(new HashSet<>(16));
            dynMap.put(entryid, entry);

            entry.setChangetype(dyn.getLong("changetypeid"));
            entry.setChangetypeNumber(dyn.getString(PresetConstant.CHANGETYPE_DIM));
            entry.setElimChangetype(dyn.getLong("elimchangetypeid"));
            entry.setElimChangetypeNumber(dyn.getString("elim" + PresetConstant.CHANGETYPE_DIM));

            // My-company is kept only on difference items; other entries get null.
            if (dyn.getBoolean("diffitem")) {
                entry.setMycompany(dyn.getLong("mycompanyid"));
                entry.setMycompanyNumber(dyn.getString(PresetConstant.MYCOMPANY_DIM));
            } else {
                entry.setMycompany(null);
                entry.setMycompanyNumber(null);
            }

            entry.setDiffitem(dyn.getBoolean("diffitem"));
            entry.setEntryId(dyn.getLong("tmplentryid"));
            entry.setSeq(dyn.getInt("seq"));
            entry.setMappingAccountId(dyn.getLong("mappingaccountid"));


            // Empty group or my/op values default to "0".
            entry.setEntrygroup(StringUtils.isEmpty( dyn.getString("entrygroup"))?"0":dyn.getString("entrygroup"));
            entry.setEntrymyop(StringUtils.isEmpty(dyn.getString("entrymyop"))?"0":dyn.getString("entrymyop"));

            subEntryList.add(entry);
        }

        checkImpl.setEntries(subEntryList);
        checkImpl.setComMembEntries(new ArrayList<>(10));
        checkImpl.setSpreadMembEntries(new ArrayList<>(10));

    }


    public void initCheckTmplDetailModels() {
        StringBuilder querySQLTemplate = new StringBuilder();

        // '0' tags rows from the normal detail table and '1' tags rows from the elimination detail
        // table. The left join sets pid only when the member id matches a property value row, and
        // UNION drops duplicate rows.
        querySQLTemplate.append("SELECT '0' isElim, C.FDetailId id, C.fentryid entryId, C.fdimension dimensionid, C.fmemberid memberid, C.FSeq seq, C.fsign sign, C.fscope scope, P.FId pid ");
        querySQLTemplate.append("  FROM T_BCM_CHECKTMPL_DETAIL C LEFT JOIN T_BCM_DPROPERTYVALUE P ON C.fmemberid = P.FID ");
        querySQLTemplate.append(" WHERE C.fentryid in(%s) ");
        querySQLTemplate.append(" UNION ");
        querySQLTemplate.append("SELECT '1' isElim, C.FDetailId id, C.fentryid entryId, C.fdimension dimensionid, C.fmemberid memberid, C.FSeq seq, C.fsign sign, C.fscope scope, P.FId pid ");
        querySQLTemplate.append("  FROM T_BCM_CHECKTMPL_ELDETAIL C LEFT JOIN T_BCM_DPROPERTYVALUE P ON C.fmemberid = P.FID ");
        querySQLTemplate.append(" WHERE C.fentryid in(%s) ");

        // The ids to fetch are every entry id registered by addEntryInfo.
        ArrayList<Long> fetchIdList = new ArrayList<>(entryIdToElimTypeMap.keySet());
        ArrayList<Long> subList = new ArrayList<>(10);
        int posIndex = 0;
        int batchSize = 1000;
        // Works in slices of up to 1000 ids. With 2500 ids, posIndex moves 0, 1000, 2000, 3000,
        // giving slices of 1000, 1000 and 500.
        while (fetchIdList.size() > posIndex) {
            int fetchSize = fetchIdList.size() - posIndex;
            fetchSize = fetchSize > batchSize ? batchSize : fetchSize;
            int toIndex = posIndex + fetchSize;
            subList.clear();
            // Each slice is added twice because the query has two IN lists that are bound in
            // order, so 500 ids give 1000 bind values.
            subList.addAll(fetchIdList.subList(posIndex, toIndex));
            subList.addAll(fetchIdList.subList(posIndex, toIndex));
            posIndex += batchSize;
            if (subList.isEmpty()) {
                continue;
            }
            String paramStr = createSQLParamPlaceHolderString(fetchSize);
            // Both %s slots get the same marker string, matching the doubled parameter list.
            String querySQL = String.format(querySQLTemplate.toString(), paramStr, paramStr);
            doQuery(querySQL, subList);
        }


    }

    /**
     * checktmpl detail 信息
     *
     */
    public static class CheckTmplSourceInfo extends CheckTmplDetailModel {

        protected Set<Long> entryIds;
        protected List<DynamicObject> entryDynamicObjects;

        @Override
        public String toString() {
            return "CheckTmplSourceInfo [entryIds=" + entryIds + ", entryDynamicObjects=" + entryDynamicObjects + "]";
        }


        /**
         * Copies the inputs into new collections and sets up the two grouping maps inherited from
         * CheckTmplDetailModel.
         */
        public CheckTmplSourceInfo(Collection<Long> entryIds, Collection<DynamicObject> entryDynamicObjects) {
            this.entryIds = new HashSet<>(entryIds);
            this.entryDynamicObjects = new ArrayList<>(entryDynamicObjects);
            this.elimGroupByDetail = new HashMap<>(16);
            this.groupByDetail = new HashMap<>(16);
        }

        /**
         * Files a detail under sign, then entry id, in the elimination map or the normal map. A
         * null detail is ignored.
         */
        public void addCheckTmplEntryDetail(boolean isElim, String sign, CheckTmplEntryDetail entryDetail) {
            if (entryDetail == null) {
                return;
            }
            Map<String, Map<Long, List<CheckTmplEntryDetail>>> map = isElim ? elimGroupByDetail : groupByDetail;
            Map<Long, List<CheckTmplEntryDetail>> detailMap = map.get(sign);
            if (detailMap == null) {
                detailMap = new HashMap<>(16);
                map.put(sign, detailMap);
            }

            List<CheckTmplEntryDetail> detailList = detailMap.get(entryDetail.getEntryId());
            if (detailList == null) {
                detailList = new ArrayList<>(10);
                detailMap.put(entryDetail.getEntryId(), detailList);
            }

            detailList.add(entryDetail);
        }

    }

    protected void doQuery(String querySQL, List<Long> paramIds) {
        // The DataSet is closed by try-with-resources even when filing a row throws.
        try (DataSet dataset = DB.queryDataSet("CheckTmplDetailBatchModel.doQuery", BCM_DB_Router, querySQL, paramIds.toArray())) {
            if (dataset != null) while (dataset.hasNext()) {
                Row dataRow = dataset.next();
                boolean isElim = "1".equals(dataRow.getString("isElim"));
                CheckTmplEntryDetail detail = new CheckTmplEntryDetail();
                detail.setId(dataRow.getLong("id"));
                detail.setEntryId(dataRow.getLong("entryid"));
                detail.setDimensionId(dataRow.getLong("dimensionid"));
                detail.setMemberTreeId(dataRow.getLong("memberid"));
                detail.setSign(dataRow.getString("sign"));
                detail.setScope(dataRow.getInteger("scope"));
                detail.setSeq(dataRow.getInteger("seq"));

                Long pid = dataRow.getLong("pid");
                // Marks the detail as custom when the joined property value id is present and
                // non-zero.
                detail.setCust(pid != null && pid != 0);

                // Each entry id in the result was registered by addEntryInfo, which is how its
                // owning source info is found here.
                String[] typeInfo = entryIdToElimTypeMap.get(detail.getEntryId());
                CheckTmplSourceInfo checkDetail = getCheckTmplSourceInfo(typeInfo[0], typeInfo[1]);

                checkDetail.addCheckTmplEntryDetail(isElim, detail.getSign(), detail);
            }
        }
    }
}
