/*
 * Marks a combination whose organisation is not effective in the consolidation structure of its
 * scenario, year and period. The members are resolved to ids first. The answer from
 * EntityVersioningUtil is cached per thread under a key built from the model and member ids, so
 * repeated checks of the same context make one lookup.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Collections;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * An organisation that is not effective in the consolidation structure of the scenario, year and
 * period takes no input there.
 */
public class ValidEntityAcess extends AbstractBizStatusAccess {

    public ValidEntityAcess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String entity = comb.get(DimTypesEnum.ENTITY.getNumber());
        String scene = comb.get(DimTypesEnum.SCENARIO.getNumber());
        String year = comb.get(DimTypesEnum.YEAR.getNumber());
        String period = comb.get(DimTypesEnum.PERIOD.getNumber());
        // If any of the four dimensions is missing, the combination is not marked and no lookup is
        // made.
        if (entity == null || scene == null || year == null || period == null) {
            return false;
        }
        IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(), entity);
        IDNumberTreeNode sceneNode = getMember(DimTypesEnum.SCENARIO.getNumber(), scene);
        IDNumberTreeNode yearNode = getMember(DimTypesEnum.YEAR.getNumber(), year);
        IDNumberTreeNode periodNode = getMember(DimTypesEnum.PERIOD.getNumber(), period);
        // Unknown members are not marked here; other accesses such as ValidCrossStatusAccess
        // report those.
        if (org == IDNumberTreeNode.NotFoundTreeNode || sceneNode == IDNumberTreeNode.NotFoundTreeNode
                || yearNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        // For example, model 1, organisation 10, scenario 20, year 30 and period 40 give the key
        // "validEntity|1|10|20|30|40".
        String key = String.join("|", "validEntity", String.valueOf(getModelId()), String.valueOf(org.getId()),
                String.valueOf(sceneNode.getId()), String.valueOf(yearNode.getId()), String.valueOf(periodNode.getId()));
        // The filter is asked about this one organisation only, and the organisation is effective
        // when its id is a key of the returned map.
        Boolean effective = ThreadCache.get(key, () -> EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(getModelId(), sceneNode.getId(), yearNode.getId(), periodNode.getId()),
                Collections.singletonList(org.getId())).containsKey(org.getId()));
        return !effective;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ValidEntityControl.getCode();
    }
}
