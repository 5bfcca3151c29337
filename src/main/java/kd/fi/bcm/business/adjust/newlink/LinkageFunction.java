/*
 * Declares the operations for building linked adjustment entries from adjustment documents of one
 * model, scenario, year and period, and picks which implementation serves a model.
 */
package kd.fi.bcm.business.adjust.newlink;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.adjust.newlink.func.DefaultLinkageFunction;
import kd.fi.bcm.business.adjust.newlink.func.SpiltLinkageFunction;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public interface LinkageFunction {

    /**
     * Returns the split implementation when the model's boolean parameter CM017 is on, otherwise
     * the default one; both receive the same four version ids.
     */
    static LinkageFunction create(long modelId, long scenarioId, long yearId, long periodId) {
        boolean isSplit = ConfigServiceHelper.getBoolParam(modelId, "CM017");
        if (isSplit) {
            return new SpiltLinkageFunction(modelId, scenarioId, yearId, periodId);
        }
        return new DefaultLinkageFunction(modelId, scenarioId, yearId, periodId);
    }

    Map<Long, Long> consolidateHistoryLinkage(Collection<Long> adjustIds);

    /**
     * In the shared implementation, isKeepModified decides whether previously generated link
     * entries that were changed are reused instead of rebuilt.
     */
    LinkageDataCollector2 createLink(Collection<Long> adjustIds, EntrySourceEnum entrySourceEnum, boolean isKeepModified);

    LinkageDataCollector2 createLink(Map<Long, AdjustDataBean<IDynamicObjectModel>> srcBeans, EntrySourceEnum entrySourceEnum, boolean isKeepModified);

    /**
     * get modelId
     */
    long getModelId();

}
