package kd.fi.bcm.business.integrationnew.cleardata;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.fi.bcm.business.HostRun;

public class IntegrationClearTest {

    /** A property-value scope given by number alone (value PV86 of Account's property P86) is resolved to its id. */
    @Test
    public void resolvesThePropertyValueOfAScopeWithoutId() throws Exception {
        HostRun.of("--seed", "src/test/resources/seed/gl-collect.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"GL86\"");
        HostRun.query("select fid from final table (insert into t_bcm_definedproperty (fid, fmodelid, fdimensionid, fnumber, fpropertyn)"
                + " values (86701, 86001, 86015, 'P86', 'property1'))");
        HostRun.query("select fid from final table (insert into t_bcm_dpropertyvalue (fid, fmodelid, fdimensionid, fpropertyidid, fnumber,"
                + " fname, fparentid, flongnumber, flevel, fdseq, fisleaf) values (86711, 86001, 86015, 86701, 'PV86', 'pv', 0, 'P86!PV86', 2, 1, '1'))");
        MemberScope scope = new MemberScope();
        scope.setNumber("PV86");
        scope.setScope(10);
        scope.setMember(false);
        CleanDataContext context = new CleanDataContext();
        context.setModelId(86001L);
        context.setDimMemScopes(Collections.singletonMap("Account", Collections.singletonList(scope)));
        new IntegrationClear(context).execute();
        assertEquals(86711L, scope.getId().longValue());
    }
}
