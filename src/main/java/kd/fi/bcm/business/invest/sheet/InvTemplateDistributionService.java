/*
 * Finds the investment templates of one organisation in two ways. The first overload narrows
 * template ids through a chain of filters and then loads those templates. The second reads
 * template numbers directly from a caller-named assignment entity.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * The investment templates an organisation uses.
 */
public class InvTemplateDistributionService {

    /**
     * The columns loaded for each template row returned by the first query.
     */
    private static final String PAPER_FIELDS = "id,name,number,status,spreadjson,data,spreadtype,versionnumber,"
            + "templatecatalog,extdimid,process,process.number,floatfieldorder,executeorder,group";

    private InvTemplateDistributionService() {
    }

    /**
     * The investment paper templates distributed to the organisation that apply to the scenario
     * and are in force (effective scheme and version) in the year and period, enabled or not.
     */
    public static DynamicObjectCollection queryTemplateByEntityId(long modelId, long entityId, long fyId,
            long periodId, long sceneId) {
        // The filters run in the order added: organisation assignment, scenario, year and period,
        // then version. The result is the set of template ids that pass all of them; doFilter is
        // started with null.
        Set<Long> ids = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.INVELIM, true)
                .addFilter(new OrgAssignFilter(Collections.singleton(entityId)))
                .addFilter(new SceneFilter(sceneId))
                .addFilter(new YearPeriodFilter(fyId, periodId))
                .addFilter(new VersionFilter(fyId, periodId))
                .doFilter(null);
        // With no ids, an empty collection is returned instead of running an "in" query over an
        // empty set; callers never receive null.
        if (ids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bcm_papertemplate", PAPER_FIELDS, new QFilter("id", "in", ids).toArray());
    }

    /**
     * The numbers of the templates assigned to the organisation in the assignment entity.
     */
    public static Set<String> queryTemplateByEntityId(long modelId, long entityId, String assignEntity) {
        // Matches assignment rows by model and entity only; which entity is searched is chosen by
        // the caller.
        QFilter qf = new QFilter("model", "=", modelId).and("entity", "=", entityId);
        Set<String> numbers = new HashSet<>(16);
        // Template numbers that appear on several rows collapse into one entry, and the result is
        // empty when nothing is assigned.
        for (DynamicObject row : QueryServiceHelper.query(assignEntity, "template.billno", qf.toArray())) {
            numbers.add(row.getString("template.billno"));
        }
        return numbers;
    }
}
