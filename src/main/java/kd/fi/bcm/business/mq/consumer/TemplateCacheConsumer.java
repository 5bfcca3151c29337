/*
 * Invalidates cached templates for a list of template ids. The first id finds the owning model,
 * and the model's "queryTemplateList" cache is invalidated. Then each id is invalidated and
 * removed from the cached list map, and finally the Template2AcctModel cache is cleared.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class TemplateCacheConsumer implements IConsumer {
	@Override
	public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
		List<String> templateIds = message.getSendMessageValue("templateIds", null);
		if (templateIds != null) {
			// A null or empty list leaves every cache untouched.
			if (templateIds.isEmpty()) {
				return;
			}
			// Only the first id is used to find the model, so all ids are treated as belonging to
			// that one model; a non-numeric first id throws NumberFormatException.
			long tempId = Long.parseLong(templateIds.get(0));
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFilter("id", "=", tempId).toArray());
			if (dy == null) {
				return;
			}
			GlobalCacheServiceHelper.invalidateTemplateModel("queryTemplateList" + dy.getLong("model"));
			// If the list map is still cached, entries are removed by their Long key, so ids
			// ["101","102"] remove keys 101L and 102L.
			Map<Long, TemplateModel> queryTemplateCache = (Map<Long, TemplateModel>) GlobalCacheServiceHelper.getCommonCache().getIfPresent("queryTemplateList" + dy.getLong("model"));
			for (String id : templateIds) {
				GlobalCacheServiceHelper.invalidateTemplateModel(id);
				if(queryTemplateCache != null) {
					queryTemplateCache.remove(Long.valueOf(id));
				}
			}
			// Runs after every template id has been processed, once per message.
			GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel");
		}
	}
}
