/*
 * Runs a contribution calculation as a single merge-service call for the context's org, with only
 * its direct children expanded.
 */
package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * 贡献度计算：以折算（合并到上级）上下文对所选组织单独执行一次合并服务
 */
public class McContributionDispatcher extends AbstractMcDispatcher {

    @Override
    protected void doDispatchService(ExecuteContext ctx) {
        // The flags are set before ctx.toString(), so they travel in the text sent to the service.
        ctx.setCsl(true);
        ctx.setSingleCalc(true);
        OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(),
                (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
        OrgNode node = build.genOrgNode((Long) ctx.getOrg().getId());
        build.extendDirectChildren(node);
        MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
    }
}
