/*
 * Static queries about the working paper templates of adjustments, backed by the thread cache.
 * getAssignOrgNumToTempIdCache resolves an org number to its base member and share members, and
 * keeps the templates of one type distributed to any of them. getTemplateListCache loads template
 * models and caches each one by model, scenario and id. getAssignTemplateOrgDataRange filters a
 * template's distributed orgs by long number.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Working paper templates (bcm_papertemplate) of adjustments: which templates are assigned to an
 * org, which orgs below a consolidation unit a template is assigned to, and the templates as
 * models.
 */
public class AdjustTemplateHelper {

    private static final String TEMPLATE = "bcm_papertemplate";

    private AdjustTemplateHelper() {
    }

    /** The orgs a template is assigned to within a unit: the unit itself and the orgs below it. */
    public static Set<Long> getAssignTemplateOrgDataRange(long modelId, long unitOrgId, long templateId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode unit = MemberReader.findEntityMemberById(modelNum, unitOrgId);
        Set<Long> result = new HashSet<>(16);
        // An unknown unit gives an empty set.
        if (unit == IDNumberTreeNode.NotFoundTreeNode) {
            return result;
        }
        // Long numbers join levels with "!", so the prefix only matches members below the unit:
        // unit "A!B" matches "A!B!C" but not "A!BC".
        String prefix = unit.getLongNumber() + "!";
        for (Long orgId : TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(modelId, templateId)) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
            if (org != IDNumberTreeNode.NotFoundTreeNode
                    && (org.getId().equals(unit.getId()) || org.getLongNumber().startsWith(prefix))) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * The templates of a type assigned to an org (by its number, so each place the org is shared
     * to counts), as a new set the caller may change.
     */
    public static Collection<Long> getAssignOrgNumToTempIdCache(long modelId, long scenarioId, String orgNumber,
                                                               String templateType) {
        // The set is computed once per thread for each model, scenario, org number and type.
        Set<Long> assigned = ThreadCache.get("AdjustTemplateHelper|assign|" + modelId + "|" + scenarioId + "|" + orgNumber
                + "|" + templateType, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            Set<Long> orgIds = new HashSet<>(8);
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, orgNumber);
            if (org != IDNumberTreeNode.NotFoundTreeNode) {
                // For a shared member the base member is used, so its own templates and those of
                // all its shares are found alike.
                IDNumberTreeNode base = org.getBaseTreeNode() == null ? org : org.getBaseTreeNode();
                orgIds.add(base.getId());
                base.getShareNodes().forEach(share -> orgIds.add(share.getId()));
            }
            Set<Long> typeTemplates = new HashSet<>(16);
            // All templates of the model with the type, used to keep only templates of that type
            // from each org's distribution.
            QueryServiceHelper.query(TEMPLATE, "id", new QFBuilder("model", "=", modelId)
                    .add("templatetype", "=", templateType).toArray()).forEach(t -> typeTemplates.add(t.getLong("id")));
            // Insertion order is kept, and a template distributed to several of the orgs appears
            // once.
            Set<Long> result = new LinkedHashSet<>(16);
            for (Long orgId : orgIds) {
                for (Long templateId : TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId)) {
                    if (typeTemplates.contains(templateId)) {
                        result.add(templateId);
                    }
                }
            }
            return result;
        });
        // A fresh copy on each call, so callers never change the cached set.
        return new LinkedHashSet<>(assigned);
    }

    /** The templates as models, read once per thread. */
    public static List<CommonAdjustTemplateModel> getTemplateListCache(long modelId, long scenarioId, Collection<Long> templateIds) {
        // Cached models come first in input order, and loaded ones follow in load order.
        List<CommonAdjustTemplateModel> result = new ArrayList<>(templateIds.size());
        List<Long> toLoad = new ArrayList<>(templateIds.size());
        for (Long templateId : templateIds) {
            CommonAdjustTemplateModel cached = ThreadCache.get(cacheKey(modelId, scenarioId, templateId));
            if (cached == null) {
                toLoad.add(templateId);
            } else {
                result.add(cached);
            }
        }
        // Only ids missing from the thread cache are read, in one query.
        if (!toLoad.isEmpty()) {
            DynamicObject[] dys = BusinessDataServiceHelper.load(TEMPLATE,
                    String.join(",", EntityMetadataCache.getDataEntityType(TEMPLATE).getAllFields().keySet()),
                    new QFilter("id", "in", toLoad).toArray());
            // An id with no stored template is neither returned nor cached, so the next call
            // queries it again.
            for (DynamicObject dy : dys) {
                CommonAdjustTemplateModel model = new CommonAdjustTemplateModel();
                model.loadDynaObj2Model(dy);
                // The key uses the loaded id with this call's model and scenario, matching the
                // lookup above.
                ThreadCache.put(cacheKey(modelId, scenarioId, dy.getLong("id")), model);
                result.add(model);
            }
        }
        return result;
    }

    private static String cacheKey(long modelId, long scenarioId, Long templateId) {
        return "AdjustTemplateHelper|template|" + modelId + "|" + scenarioId + "|" + templateId;
    }
}
