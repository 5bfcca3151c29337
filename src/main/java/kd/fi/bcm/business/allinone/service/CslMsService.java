/*
 * Decodes an org node and an execution context from JSON text and runs the consolidation service
 * that fits the node. A leaf node goes to the detail-org service and any other node to the
 * unit-org service. Both are driven through IExecuteService.executeService, and the service keeps
 * the node it was built with.
 */
package kd.fi.bcm.business.allinone.service;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;

/**
 * The calculation node's consolidation service (fi/bcm_calcnode CslMsService).
 */
public class CslMsService {

    /** Consolidates the org node (its JSON) in the context (its JSON): a leaf as a detail org, else as a unit org. */
    public void executeCsl(String ctx, String node) {
        OrgNode orgNode = JSON.parseObject(node, OrgNode.class);
        IExecuteService service = orgNode.isLeaf() ? new DetailOrgCslExecuteService(orgNode) : new UnitOrgCslExecuteService(orgNode);
        service.executeService(ExecuteContext.cast2Self(ctx));
    }
}
