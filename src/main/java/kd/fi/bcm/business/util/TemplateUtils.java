/*
 * Resolves template ids across versions of the same template group and formats display strings for
 * dimension members. A template's group ties its versions together. getTemplateFirstVersionId
 * picks the earliest version in the group and caches the answer per thread.
 * getAllVersionTemplateIds widens a set of ids to every version in their groups.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class TemplateUtils {


    public static long getTemplateFirstVersionId(Long templateId, String form) {
        // The lookup is cached under a key built only from the template id. Repeated calls for the
        // same template on one thread skip both queries.
        return (Long) ThreadCache.get("getTemplateFirstVersionId" + templateId, () -> {
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity"
                    , "number,group", new QFilter[]{new QFilter("id", "=", templateId)});
            if (template == null) {
                throw new KDBizException(String.format("template id = %s not exist", templateId));
            }
            // Ordering by sequence and then versionnumber ascending, with a limit of 1, returns
            // the primary key of the lowest version in the group.
            List<Object> templateArray = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", new QFBuilder("group", "=", template.getLong("group")).toArray(), "sequence,versionnumber asc", 1);
            if (!templateArray.isEmpty()) {
                return (Long) templateArray.get(0);
            }
            throw new KDBizException(String.format("template number %s not min version", template.getString("number")));
        });
    }


    /**
     * Runs two queries. The first collects the group of each given id, and the second returns
     * every template id in those groups. For example, ids {5} in group 9 holding versions 5, 6 and
     * 7 give {5, 6, 7}.
     */
    public static Collection<Long> getAllVersionTemplateIds(Collection<Long> templateIds){
        Set<Long> result = Sets.newHashSet();
        try (DataSet dateSet = QueryServiceHelper.queryDataSet(TemplateUtils.class.getName()+".getTemplateIds(Collection<Long>).one"
                , "bcm_templateentity", "group", new QFilter("id", "in",templateIds).toArray(), null);){
            propertyValue2Collection(dateSet, result, "group");
            try (DataSet allDataSet = QueryServiceHelper.queryDataSet(TemplateUtils.class.getName()+".getTemplateIds(Collection<Long>).two"
                    , "bcm_templateentity", "id", new QFilter("group", "in", result).toArray(), null);){
                // The set held group ids until now. It is emptied so the same set can be returned
                // holding template ids.
                result.clear();
                propertyValue2Collection(allDataSet, result, "id");
            }
        }
        return result;
    }


    /**
     * Adds the Long value of the named column for each row, so duplicate values collapse in the
     * set.
     */
    private static void propertyValue2Collection(DataSet dateSet, Set<Long> groupIds, String property) {
        dateSet.forEach(row -> groupIds.add(row.getLong(property)));
    }


    public static Map<Long,Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds){
        return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
    }


    /**
     * Writes one "dimension|member!" segment. For example, "ENT" and "A01" append "ENT|A01!".
     */
    public static void appendShowNum(StringBuilder saveNumber, String shortDimNum, String memNum) {
        saveNumber.append(shortDimNum).append("|").append(memNum).append("!");
    }

    public static void appendShowName(StringBuilder showName, String name, String showDim) {
        showName.append(showDim).append("|").append(name).append("!");
    }
}
