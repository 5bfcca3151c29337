/*
 * Validates an external OLAP data request and runs it against a model's cube. queryData checks the
 * fixed Year, Period and Scenario members, the show dimensions and each filter dimension. It
 * expands ranged filter values into member sets, drops or rejects Entity members without
 * permission, and may add parent-prefixed entity keys, then hands the collected member sets to
 * queryOlap. queryOlap builds an SQLBuilder over the money measure and streams rows into lists
 * ordered like the show dimensions, with the value last, under a configurable row cap.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.dimension.api.ApiResultDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapDataDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapScope;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

public class OlapDataQueryHelper {

    /**
     * Watch logger that times queryOlap; startWatch at its start is paired with infoEnd after the
     * rows are read.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, OlapDataQueryHelper.class);

    /**
     * Validation problems return a failure DTO at the first bad input instead of throwing; success
     * wraps the map built by queryOlap. Year, Period and Scenario are only checked for presence,
     * and other fixed-dimension keys are not checked at all.
     */
    public static ApiResultDTO queryData(String modelNum, QueryOlapDataDTO dto) {
        //验证fixDims，显示维度以及轴上维度是否存在；
        //验证Entity是否具备至少读的权限；
        //匹配Entity下级；
        Map<String, String> fixDims = dto.getFixDim();
        if (fixDims == null || fixDims.isEmpty()) {
            return ApiResultDTO.fail("fixDim is required.");
        }
        String year = fixDims.get("Year");
        String period = fixDims.get("Period");
        String scenario = fixDims.get("Scenario");
        if (StringUtils.isEmpty(year) || StringUtils.isEmpty(period) || StringUtils.isEmpty(scenario)) {
            return ApiResultDTO.fail("Year|Period|Scenario is required.");
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        Map<String, String> allDimMap = MemberReader.getDimNumberMapNameById(modelId);
        Set<String> showDims = dto.getShowDims();
        // Blank show-dimension names are dropped first so they don't fail the existence check
        // below.
        showDims.removeIf(k -> StringUtils.trimToNull(k) == null);
        for (String showDim : showDims) {
            if (!allDimMap.containsKey(showDim)) {
                return ApiResultDTO.fail(String.format("showDim:%s is not exists.", showDim));
            }
        }
        // Member numbers per dimension that become query filters; several filters on the same
        // dimension merge into one set.
        Map<String, Set<String>> membersMap = new HashMap<>(16);
        List<QueryOlapScope> filters = dto.getFilters();
        for (QueryOlapScope dim : filters) {
            if (!allDimMap.containsKey(dim.getDim())) {
                return ApiResultDTO.fail(String.format("dim:%s is not exists.", dim.getDim()));
            }
            if (CollectionUtils.isEmpty(dim.getVal())) {
                return ApiResultDTO.fail(String.format("dim:%s val is required.", dim.getDim()));
            }
            // A non-empty scope other than the RangeEnum.VALUE_10 value is treated as a range:
            // each value must exist and is expanded through getMemberIdsByRange4Number with the
            // parsed scope. Otherwise the values are used as given, with no existence check. A
            // non-numeric scope makes Integer.parseInt throw.
            if (!StringUtils.isEmpty(dim.getScope()) && !dim.getScope().equals(String.valueOf(RangeEnum.VALUE_10.getValue()))) {
                String entityName = MemberReader.getEntityNumberByDim(modelNum, dim.getDim());
                for (String val : dim.getVal()) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getDim(), val);
                    if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                        return ApiResultDTO.fail(String.format("dim:%s val:%s is not exists.", dim.getDim(), val));
                    }
                    Set<String> numbers = QueryMemberDetailsHelper.getMemberIdsByRange4Number(entityName, node.getId(), node.getNumber(), Integer.parseInt(dim.getScope()), String.valueOf(modelId));
                    membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(numbers.size()))
                            .addAll(numbers);
                }
            } else {
                membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(16))
                        .addAll(dim.getVal());
            }
        }
        // Entity is mandatory: without at least one Entity member the request fails even when all
        // other filters are valid.
        if (membersMap.containsKey("Entity") && !membersMap.get("Entity").isEmpty()) {
            // Permission filtering is skipped when the request asks for it or the current user is
            // model admin.
            if (!dto.isIgnorePermission() && !MemberPermHelper.isModelAdmin(modelId)) {
                long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
                Set<String> numbers = membersMap.get("Entity");
                // Maps member id back to number so the ids reported as lacking permission can be
                // named in the error and removed by number.
                Map<Long, String> numberIdMap = new HashMap<>(numbers.size());
                numbers.forEach(n -> {
                    IDNumberTreeNode node1 = MemberReader.findMemberByNumber(modelNum, "Entity", n);
                    numberIdMap.put(node1.getId(), node1.getNumber());
                });
                Set<Long> noPermIds = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(dimId, "bcm_entitymembertree", numberIdMap.keySet());
                Set<String> noPermNumbers = noPermIds.stream().map(n -> numberIdMap.get(n)).collect(Collectors.toSet());
                boolean ignorePermCheck = Boolean.parseBoolean(ConfigurationUtil.getString("fi.bcm.queryolapdata.ignorePermCheck", "false"));
                // Missing permission fails the whole request unless the configuration switch or
                // the DTO's ignore flag is set. In those cases the unpermitted numbers are removed
                // from the Entity set and the query continues; the set is not rechecked for
                // emptiness afterwards.
                if (!ignorePermCheck && !dto.isIgnoreNoPermissionMember() && !noPermIds.isEmpty()) {
                    return ApiResultDTO.fail(String.format("Entity:%s don't have read or write permission.", String.join(",", noPermNumbers)));
                }
                if (!noPermNumbers.isEmpty()) {
                    numbers.removeAll(noPermNumbers);
                }
            }
            Set<String> process = membersMap.get("Process");
            // When any Process member belongs to the related-process pool, each entity also gets
            // its parent-prefixed key. For example, entity E1 under G1 adds G1_E1, so the Entity
            // filter carries both forms.
            boolean includeParentChild = process != null && CollectionUtils.containsAny(OrgRelaProcessMembPool.getRelaProcessMembPool(), process);
            if (includeParentChild) {
                Set<String> entity = membersMap.get("Entity");
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and(new QFilter("number", "in", entity));
                // Only entities with status C are read, and the dimension root is excluded so it
                // never gets a prefixed key.
                filter.and(new QFilter("status", "=", "C"));
                filter.and(new QFilter("number", "!=", "Entity"));
                QueryServiceHelper.query("bcm_entitymembertree", "parent.number, number", filter.toArray())
                        .forEach(e -> entity.add(e.getString("parent.number") + "_" + e.getString("number")));
            }
            // With no show dimensions requested, every dimension of the model is returned, in the
            // key order of allDimMap.
            showDims = showDims == null || showDims.isEmpty() ? new LinkedHashSet<>(allDimMap.keySet()) : showDims;
            Map<String, Object> data = queryOlap(modelNum, showDims, membersMap, dto);
            return ApiResultDTO.success(data);
        } else {
            return ApiResultDTO.fail("not found the effective entity.");
        }
    }

    /**
     * Returns a map with "dimension" holding the show dimensions and "datas" holding one list per
     * row. Any failure while reading is logged and rethrown as a RuntimeException.
     */
    public static Map<String, Object> queryOlap(String modelNum, Set<String> showDims, Map<String, Set<String>> members, QueryOlapDataDTO dto) {
        log.startWatch();
        Map<String, Object> result = new HashMap<>(16);
        // Display labels keyed by dimension and member number; each label is number|name, or just
        // the number when the name is empty.
        MultiKeyMap<String, String> nameMap = new MultiKeyMap();
        if (dto.isIncludeName()) {
            // Prefills labels for all filter members; members that only appear in the results are
            // added lazily inside the read loop.
            members.forEach((k, v) -> {
                v.forEach(num -> {
                    String name = MemberReader.findMemberByNumber(modelNum, k, num).getName();
                    name = StringUtils.isNotEmpty(name) ? num + "|" + name : num;
                    nameMap.put(k, num, name);
                });
            });
        }
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(showDims.toArray(new String[0]));
        // Row cap read from configuration, default 200000; it is not passed to the builder but
        // enforced while reading.
        int top = Integer.parseInt(ConfigurationUtil.getString("fi.bcm.queryolapdata.top", "200000"));
        sql.setIncludeNull(dto.isIncludeNull());
        sql.setExcludeDynaData(dto.isExcludeDynaData());
        // Fixed members become single-value filters, then each member set becomes a multi-value
        // filter; a dimension present in both gets both filters.
        dto.getFixDim().forEach((k, v) -> sql.addFilter(k, v));
        members.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
        List<List<Object>> rowList = new ArrayList<>(1024);
        try (MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql)) {
            while (resultSet.next()) {
                List<Object> row = new ArrayList<>(16);
                // Cells follow the iteration order of showDims, the same set returned under
                // "dimension", so column i of a row belongs to the i-th show dimension.
                showDims.forEach(dim -> {
                    String number = resultSet.getString(dim);
                    if (dto.isIncludeName()) {
                        if (!nameMap.containsKey(dim, number)) {
                            String name = MemberReader.findMemberByNumber(modelNum, dim, number).getName();
                            name = StringUtils.isNotEmpty(name) ? number + "|" + name : number;
                            nameMap.put(dim, number, name);
                        }
                        row.add(nameMap.get(dim, resultSet.getString(dim)));
                    } else {
                        row.add(number);
                    }
                });
                // The money value is always the last column, after all dimension cells.
                row.add(resultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                rowList.add(row);
                // Checked after the row is added, so with the default top of 200000 the exception
                // fires when the 200001st row arrives. It is then caught below, logged and wrapped
                // again.
                if (rowList.size() > top) {
                    throw new RuntimeException("olap data is too large,limit:" + top);
                }
            }
        } catch (Exception e) {
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            throw new RuntimeException(e.getMessage(), e);
        }
        result.put("dimension", showDims);
        result.put("datas", rowList);
        log.infoEnd("query olap data end,result size is:" + rowList.size());
        return result;
    }
}
