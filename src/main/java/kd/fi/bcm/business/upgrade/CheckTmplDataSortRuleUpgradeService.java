/*
 * Adds datasort and multigaap scope details to check template entries, and matching columns to
 * check template layouts, for every model where either of those dimensions exists. upgrade
 * collects the distinct model ids and, for each one, runs updateCheckTmplDataSortRule and then
 * updateCheckTmplLayoutForRule. The two methods are independent: each looks up the model number
 * and tests both dimensions itself. Both write through batch inserts on the bcm route and share no
 * state.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

@SuppressWarnings({"all"})
public class CheckTmplDataSortRuleUpgradeService  extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        // Collecting into a set means each model id is upgraded once, even if queryBcmModel
        // returns it more than once.
        Set<Long> modelSet = queryBcmModel().stream().map(model -> model.p1).collect(Collectors.toSet());
        for (Long modelId : modelSet) {
            updateCheckTmplDataSortRule(modelId);
            updateCheckTmplLayoutForRule(modelId);
        }
        return success();
    }

    // Reads each entry's own fdatasortid and fmultigaapid values. It turns each non-zero value
    // into a row in t_bcm_checktmpl_detail and a twin row in t_bcm_checktmpl_eldetail, with the
    // "elim" prefix on the elimination sign. If neither dimension exists in the model, nothing is
    // queried or written.
    public static void updateCheckTmplDataSortRule(Long modelId){
        String modelNum = MemberReader.findModelNumberById(modelId);
        boolean isExistDataSort = MemberReader.isExistDimension(modelNum, DimTypesEnum.DATASORT.getNumber());
        boolean isExistRule = MemberReader.isExistDimension(modelNum, DimTypesEnum.MULTIGAAP.getNumber());

        if (isExistDataSort || isExistRule){
            // Both ids are looked up whenever either dimension exists; each one is used only under
            // its own isExist flag below.
            Long dataSortDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.DATASORT.getNumber());
            Long ruleDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.MULTIGAAP.getNumber());

            List<Object[]> checkParamList = new ArrayList<>(16);
            List<Object[]> elimParamList = new ArrayList<>(16);

            // The NOT IN subquery skips any entry that already has a datasorttree or multigaaptree
            // detail row, so a second run adds nothing. An entry that has either sign is skipped
            // whole.
            try (DataSet ds = DB.queryDataSet("updatechecktmpldatasortrule", DBRoute.of("bcm"),
                    "select e.fentryid fentryid, e.fdatasortid fdatasortid, e.fmultigaapid fmultigaapid " +
                            "from t_bcm_checktmplentry e " +
                            "join   t_bcm_checktmpl t on e.fid = t.fid " +
                            "where t.fmodelid = ? and   e.fentryid not in ( " +
                            "select d.fentryid  from t_bcm_checktmpl_detail d " +
                            "where d.fentryid = e.fentryid and d.fsign " +
                            "in ('datasorttree', 'multigaaptree'))", new Object[]{modelId})) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();

                    // LongUtil.toLong lets a null column count as 0, so entries with no data sort
                    // member get no detail rows.
                    if (isExistDataSort && LongUtil.toLong(row.getLong("fdatasortid")) != 0){
                        // Fields follow the insert column order: entry id, a fresh global detail
                        // id, seq 0, dimension id, scope 10, member id, sign. Each row draws its
                        // own id, so the check row and the elim row never share a detail id.
                        checkParamList.add(new Object[]{
                                row.getLong("fentryid"),
                                GlobalIdUtil.genGlobalLongId(),
                                0,
                                dataSortDimId,
                                10,
                                row.getLong("fdatasortid"),
                                "datasorttree"
                        });

                        elimParamList.add(new Object[]{
                                row.getLong("fentryid"),
                                GlobalIdUtil.genGlobalLongId(),
                                0,
                                dataSortDimId,
                                10,
                                row.getLong("fdatasortid"),
                                "elimdatasorttree"
                        });
                    }

                    // Worked case: an entry with fdatasortid 5 and fmultigaapid 0, in a model with
                    // both dimensions, gets one datasorttree row and one elimdatasorttree row, and
                    // no multigaap rows.
                    if (isExistRule && LongUtil.toLong(row.getLong("fmultigaapid")) != 0){
                        checkParamList.add(new Object[]{
                                row.getLong("fentryid"),
                                GlobalIdUtil.genGlobalLongId(),
                                0,
                                ruleDimId,
                                10,
                                row.getLong("fmultigaapid"),
                                "multigaaptree"
                        });
                        elimParamList.add(new Object[]{
                                row.getLong("fentryid"),
                                GlobalIdUtil.genGlobalLongId(),
                                0,
                                ruleDimId,
                                10,
                                row.getLong("fmultigaapid"),
                                "elimmultigaaptree"
                        });
                    }

                }
            }

            // The two batches are written separately and only when they hold rows, which spares an
            // empty executeBatch call.
            if (!checkParamList.isEmpty()){
                final String insertSql = "INSERT INTO t_bcm_checktmpl_detail (fentryid,fdetailid,fseq,fdimension,fscope,fmemberid,fsign) VALUES (?,?,?,?,?,?,?);";
                DB.executeBatch(DBRoute.of("bcm"), insertSql, checkParamList);
            }

            if (!elimParamList.isEmpty()){
                final String insertSql = "INSERT INTO t_bcm_checktmpl_eldetail (fentryid,fdetailid,fseq,fdimension,fscope,fmemberid,fsign) VALUES (?,?,?,?,?,?,?)";
                DB.executeBatch(DBRoute.of("bcm"), insertSql, elimParamList);
            }
        }


    }

    // Makes sure each layout of the model has a column row for each dimension that exists, and
    // inserts only the columns it is missing.
    public static void updateCheckTmplLayoutForRule(Long modelId){
        String modelNum = MemberReader.findModelNumberById(modelId);
        boolean isExistDataSort = MemberReader.isExistDimension(modelNum, DimTypesEnum.DATASORT.getNumber());
        boolean isExistRule = MemberReader.isExistDimension(modelNum, DimTypesEnum.MULTIGAAP.getNumber());

        if (isExistDataSort || isExistRule){
            final String insertSql = "insert into t_bcm_checkrptlotentry(fentryid,fid,fseq,fcolumnnumber,fisshow,fsortorder)  values (?,?,?,?,?,?)";
            List<Object[]> layoutParamList = new ArrayList<>(16);

            // Returns one row per layout entry, so a layout with three columns appears three
            // times, each time with the same id.
            DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_checktmpllayout",
                    "id,entryentity,entryentity.columnnumber",
                    new QFilter[]{new QFilter("model", "=", modelId)});

            if (dyns == null || dyns.isEmpty()){
                return;
            }

            // Folds the entry rows into a map from layout id to the set of column numbers it
            // already has. Example: rows (9, "a") and (9, "entrydatasort") give 9 -> {a,
            // entrydatasort}.
            Map<Long, Set<String>> layOutMap = dyns.stream().collect(Collectors.groupingBy(e -> e.getLong("id"),
                    Collectors.mapping(e -> e.getString("entryentity.columnnumber"), Collectors.toSet())));


            layOutMap.forEach((id, set) -> {
                // With both dimensions present, layout 9 from the example above gets only an
                // entrymultigaap row, because entrydatasort is already in its set.
                if (isExistDataSort && !set.contains("entrydatasort")){
                    // Values follow the column order: new entry id, layout id as fid, seq 0,
                    // column number, fisshow as the char '0', and sortorder 0.
                    layoutParamList.add(new Object[]{
                            GlobalIdUtil.genGlobalLongId(),
                            id,
                            0,
                            "entrydatasort",
                            '0',
                            0
                    });
                }

                if (isExistRule && !set.contains("entrymultigaap")) {
                    layoutParamList.add(new Object[]{
                            GlobalIdUtil.genGlobalLongId(),
                            id,
                            0,
                            "entrymultigaap",
                            '0',
                            0
                    });
                }
            });
            if (!layoutParamList.isEmpty()){
                DB.executeBatch(DBRoute.of("bcm"), insertSql, layoutParamList);
            }

        }
    }

}
