/*
 * After a merge, each pending change-case page dimension targeting the merged organisation is
 * handled once per given process. handleAfterMerge reads the model's dimension numbers in dseq
 * order once and passes that list to carry and mapByLine, which use it as the selected columns and
 * as positions in every split cell key. carry reads the source cells through SQLBuilder and
 * rewrites each key by the case lines, then by the target entity and period. It negates amounts
 * for charge-against cases, sums cells that land on one address, and saves them in one CellSet per
 * page dimension and process.
 */
package kd.fi.bcm.business.invest.changecase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Organisation change handling after a merge. Each unhandled change case page dimension
 * (bcm_invcasepagedim) whose target parent is the merged organisation carries the data of its
 * source organisation and period, within the case's dimension scope, to its target organisation
 * and period in the process; a case that charges against (chargeagainst "1") carries the data
 * reversed. An org-relation process keeps an org's data under its parent_org member, so there the
 * source parent_org member is carried to the target parent_org member. A cell that stands on the
 * source members of a case line (bcm_invchangecaseentry, in sort order; the first that fits) lands
 * on the line's target members.
 */
public class InvChangeHandleServiceHelper {

    /**
     * String.split takes a regex, so the pipe is escaped; an unescaped | matches the empty string
     * and would split between every character.
     */
    private static final String KEY_SPLIT = "\\|";

    /**
     * Static methods only.
     */
    private InvChangeHandleServiceHelper() {
    }

    /**
     * Returns before the dimension list is read when no page dimension is pending; each case and
     * its lines are loaded once and reused for every process.
     */
    public static void handleAfterMerge(ExecuteContext ctx, List<String> processes) {
        SimpleItem model = ctx.getModel();
        long modelId = ((Number) model.getId()).longValue();
        String cube = model.getNumber();
        long orgId = ((Number) ctx.getOrg().getId()).longValue();
        // Only rows still at NOHANDLE status whose target parent org is the context org, in the
        // context's scenario, year and target period, are picked.
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", ctx.getScenario().getId())
                .and("year", "=", ctx.getFy().getId()).and("tarperiod", "=", ctx.getPeriod().getId())
                .and("tarparentorg", "=", orgId)
                .and("status", "=", InvCaseHandleRunStatusEnum.NOHANDLE.getIndex());
        // Only case, org and period ids are read here; the case itself is loaded in full per row
        // below.
        List<DynamicObject> pageDims = QueryServiceHelper.query("bcm_invcasepagedim",
                "case,org,period,tarorg,tarperiod", qf.toArray());
        if (pageDims.isEmpty()) {
            return;
        }
        // carry indexes every split result key by positions in this list, so it relies on result
        // keys following this column order.
        List<String> dims = new ArrayList<>();
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq")
                .forEach(d -> dims.add(d.getString("number")));
        for (DynamicObject pageDim : pageDims) {
            // Loaded in full because carry reads the dimension scope entries and the chargeagainst
            // flag from it.
            DynamicObject changeCase = BusinessDataServiceHelper.loadSingle(pageDim.getLong("case"),
                    InvChangeCaseService.ENTITY_NAME);
            // Anything but the string "1", null included, keeps the sign of the copied data.
            boolean reverse = "1".equals(changeCase.getString(InvChangeCaseService.CHARGE_AGAINST));
            // Sorted by sort so mapByLine tries lines in that order and the first match wins.
            DynamicObject[] lines = BusinessDataServiceHelper.load("bcm_invchangecaseentry",
                    "sort,issinglemapentry.dimnumber,issinglemapentry.memnumber,issinglemapentry.issrc",
                    new QFilter("invchangecase.id", "=", changeCase.getLong("id")).toArray(), "sort");
            // Each process is queried and saved on its own, so one page dimension can write into
            // several processes.
            for (String process : processes) {
                carry(modelId, cube, dims, ctx, changeCase, lines, pageDim, process, reverse);
            }
        }
    }

    /**
     * Resolves an id to its number through the thread cache; null for an unknown node, which makes
     * carry skip the process for that page dimension. With parentSon true the parent_son form is
     * returned.
     */
    private static String number(String cube, String dim, long id, boolean parentSon) {
        IDNumberTreeNode node = BcmThreadCache.findNodeById(cube, dim, id);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return parentSon ? node.getParent_SonNumber() : node.getNumber();
    }

    /** Moves the cell to the target members of the first line whose source members it stands on. */
    private static void mapByLine(String[] members, List<String> dims, DynamicObject[] lines) {
        // A cell that matches no line keeps its members unchanged.
        for (DynamicObject line : lines) {
            DynamicObjectCollection rows = line.getDynamicObjectCollection(InvChangeCaseEntryService.IS_SINGLE_MAP_ENTRY);
            // A line matches when every source row (issrc) names the member the cell has in that
            // row's dimension; target rows are not tested, and a line without source rows matches
            // every cell. Every dimnumber must be in dims, since indexOf returns -1 otherwise.
            // Example: source Account=A1, target Account=A2 moves a cell on A1 to A2.
            if (rows.stream().allMatch(r -> !r.getBoolean(InvChangeCaseEntryService.IS_SRC)
                    || r.getString("memnumber").equals(members[dims.indexOf(r.getString("dimnumber"))]))) {
                // Only target rows are written, in place into the caller's array; dimensions no
                // target row names keep the cell's member.
                rows.stream().filter(r -> !r.getBoolean(InvChangeCaseEntryService.IS_SRC))
                        .forEach(r -> members[dims.indexOf(r.getString("dimnumber"))] = r.getString("memnumber"));
                return;
            }
        }
    }

    /**
     * Writes nothing when a member cannot be resolved, the query returns null, or no cell is
     * found.
     */
    private static void carry(long modelId, String cube, List<String> dims, ExecuteContext ctx,
            DynamicObject changeCase, DynamicObject[] lines, DynamicObject pageDim, String process, boolean reverse) {
        // rela decides only the form of the two entity numbers; the periods always use plain
        // numbers.
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(process);
        String srcOrg = number(cube, DimTypesEnum.ENTITY.getNumber(), pageDim.getLong("org"), rela);
        String tarOrg = number(cube, DimTypesEnum.ENTITY.getNumber(), pageDim.getLong("tarorg"), rela);
        String srcPeriod = number(cube, DimTypesEnum.PERIOD.getNumber(), pageDim.getLong("period"), false);
        String tarPeriod = number(cube, DimTypesEnum.PERIOD.getNumber(), pageDim.getLong("tarperiod"), false);
        // One unresolved member skips this process silently, with nothing saved for it.
        if (srcOrg == null || tarOrg == null || srcPeriod == null || tarPeriod == null) {
            return;
        }
        // The fixed filters pin scenario and year to the context and period, entity and process to
        // the source side.
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenario().getNumber());
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), ctx.getFy().getNumber());
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), srcPeriod);
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), srcOrg);
        sql.addFilter(DimTypesEnum.PROCESS.getNumber(), process);
        // Each scope entry narrows its dimension to the members its range yields from the scope
        // member; an entry with no dimension or an unknown member adds no filter.
        for (DynamicObject scope : changeCase.getDynamicObjectCollection(InvChangeCaseService.DIM_SCOPE)) {
            DynamicObject dimension = scope.getDynamicObject(InvChangeCaseService.DIMENSION);
            if (dimension == null) {
                continue;
            }
            String dimNumber = dimension.getString("number");
            IDNumberTreeNode member = BcmThreadCache.findNodeById(cube, dimNumber,
                    scope.getLong(InvChangeCaseService.MEMBER_ID));
            if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // The set drops members the range yields twice and keeps their order.
            Set<String> members = new LinkedHashSet<>();
            new MembRangeItem(dimension.getString("membermodel"), member.getId(), member.getNumber(),
                    scope.getInt(InvChangeCaseService.SCOPE), false, modelId)
                    .matchItems(item -> members.add(item.getNumber()));
            // An empty range adds no filter, which leaves the dimension open to all members rather
            // than to none.
            if (!members.isEmpty()) {
                sql.addFilter(dimNumber, members.toArray(new String[0]));
            }
        }
        // Selecting every dimension makes each result key a full cell address that can be
        // rewritten and saved back.
        String[] dimKeys = dims.toArray(new String[0]);
        sql.addSelectField(dimKeys);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        if (rs == null) {
            return;
        }
        Map<String, Object> cells = rs.asMap();
        if (cells.isEmpty()) {
            return;
        }
        // Both Entity and Period must be in dims, since indexOf gives -1 otherwise and the writes
        // below would fail.
        int entityIndex = dims.indexOf(DimTypesEnum.ENTITY.getNumber());
        int periodIndex = dims.indexOf(DimTypesEnum.PERIOD.getNumber());
        // Only the money measure is written, together with the source measure of type
        // OlapSourceEnum.S2 added to the save command.
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        OlapCommandUtil.addSourceMeasure(cube, info, OlapSourceEnum.S2.getType());
        info.setDimensions(dimKeys);
        CellSet cellSet = new CellSet(dimKeys, new String[]{measure});
        // Several source cells can land on one target address, e.g. two accounts mapped by lines
        // to one account; this map sums them so each address is set once.
        Map<List<String>, Object> merged = new LinkedHashMap<>();
        cells.forEach((key, value) -> {
            String[] members = key.split(KEY_SPLIT);
            mapByLine(members, dims, lines);
            // Set after mapByLine, so a line that names entity or period as a target is overridden
            // by the page dimension's targets.
            members[entityIndex] = tarOrg;
            members[periodIndex] = tarPeriod;
            Object amount = value;
            // Negation goes through the value's string form: 100 becomes -100, and null stays
            // null.
            if (reverse && value != null) {
                amount = new BigDecimal(value.toString()).negate();
            }
            // Arrays.asList compares element by element, so equal member arrays meet on one map
            // key.
            List<String> target = Arrays.asList(members);
            Object prev = merged.get(target);
            // null plus a value keeps the value, two nulls stay null; e.g. 100 and -30 on one
            // address give 70.
            merged.put(target, prev == null ? amount : amount == null ? prev
                    : new BigDecimal(prev.toString()).add(new BigDecimal(amount.toString())));
        });
        merged.forEach((target, amount) -> cellSet.set(target.toArray(new String[0]), measure, amount));
        // The whole CellSet of this page dimension and process is saved in one call.
        OlapServiceHelper.saveData(info, cellSet, cube);
    }
}
