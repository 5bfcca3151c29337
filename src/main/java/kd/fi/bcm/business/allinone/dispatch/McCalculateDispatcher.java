/*
 * Sends one calculate request to the remote service per org: the orgs listed in the context's orgs
 * parameter, or the context's own org alone when that parameter is absent.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public class McCalculateDispatcher extends AbstractMcDispatcher {


    @Override
    public void doDispatchService(ExecuteContext ctx) {
        // 透传外部调度参数
        List<SimpleItem> orgs = parseCustomParams(ctx);
        if (orgs.isEmpty()) {
            orgs.add(ctx.getOrg());
        }
        // The same context is reused: each pass sets org and single-calc, and toString snapshots
        // it for the call, so after the loop ctx holds the last org.
        orgs.forEach(t -> {
            ctx.setOrg(t);
            ctx.setSingleCalc(true);
            MsServiceHelper.invokeMcCalculateService(ctx.toString());
        });
        orgs.clear();
    }

    /**
     * Reads orgs as id,number pairs joined by semicolons; for example 101,A01;102,A02 gives (101,
     * A01) and (102, A02). Each id must parse as a long and each pair must carry a number.
     */
    private List<SimpleItem> parseCustomParams(ExecuteContext ctx) {
        List<SimpleItem> results = new ArrayList<>(10);
        String orgstr = ctx.get("orgs");
        if (orgstr != null) {
            String[] orgsarr = orgstr.split(";");
            for (String org : orgsarr) {
                String[] orgarr = org.split(",");
                results.add(SimpleItem.newOne(Long.parseLong(orgarr[0]), orgarr[1]));
            }
        }
        return results;
    }
}
