/*
 * Narrows the templates to those whose group is set up for the scenario. One query reads each
 * template's group, then the scenario settings of that group are looked up row by row with the
 * chain's model and type.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;

/**
 * Keeps the templates whose group applies to the scenario (a group without scenario settings
 * applies to all).
 */
public class SceneFilter implements IPaperTmplFilter {

    private final long sceneId;

    public SceneFilter(long sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> templateIds) {
        Set<Long> result = new HashSet<>(templateIds.size());
        // Ids absent from bcm_papertemplate return no row and so drop out of the result.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new QFilter("id", "in", templateIds).toArray())) {
            Set<Long> scenes = PaperTemplateHelper.findTmplScene4Setting(chain.getModelId(), chain.getType(),
                    row.getLong("group"));
            // Example: a group set to scenarios {3, 4} keeps its templates for sceneId 4 and drops
            // them for sceneId 7.
            if (scenes.isEmpty() || scenes.contains(sceneId)) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }
}
