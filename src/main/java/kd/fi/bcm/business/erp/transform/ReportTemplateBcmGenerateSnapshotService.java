/*
 * Builds the report template snapshot by wrapping a template's DynamicObject in an
 * RptTemplateDataModel. The constructor only forwards the batch, scheme, strategy, entity and
 * business ids to the abstract base.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.erp.transform.model.BcmSnapshotData;
import kd.fi.bcm.business.erp.transform.model.RptTemplateDataModel;

public class ReportTemplateBcmGenerateSnapshotService extends AbstractBcmGenerateSnapshotService{

	public ReportTemplateBcmGenerateSnapshotService(Long batchId, Long schemeId, String strategyNumber, String entityNumber, List<Long> bizIds) {
		super(batchId, schemeId, strategyNumber, entityNumber, bizIds);
	}

	@Override
	public BcmSnapshotData generateSnapshot(String entityNumber, Map<Long, DynamicObject> dataMap) {
		RptTemplateDataModel tmpModel = null;
		for (Map.Entry<Long, DynamicObject> entry : dataMap.entrySet()) {
			tmpModel = new RptTemplateDataModel(entry.getValue());
		}
		// Null when dataMap is empty; otherwise the model built from the last entry the loop
		// visits.
		return tmpModel;
	}
}
