/*
 * Checks PermClassEntityHelper.getPermMapBatch on a hand-built row of type bcm_permclass_entity
 * that carries the entity id and, as permclass_id, its class, the field that loaded rows have.
 * After seeding and setting request user 88901, member 88501 comes back grouped under permission
 * key 2.
 */
package kd.fi.bcm.business.permission.permclass;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.bcm.business.HostRun;

public class PermClassEntityHelperTest {

    /** Members whose class the rows carry as permclass_id, as loaded rows do, get the user's permission on that class. */
    @Test
    public void batchPermissionReadsTheClassOfLoadedRows() throws Exception {
        // Only the seed matters here; the called method's result is not read.
        HostRun.of("--seed", "src/test/resources/seed/permclass-batch.sql", "call",
                "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", "88001");
        // The permission is looked up for this request's user, so the context is set before the
        // helper is called.
        RequestContext.set(RequestContext.create("88901", "user88901", "tenant", "account"));
        DynamicObjectType type = new DynamicObjectType("bcm_permclass_entity");
        type.addProperty(new DynamicProperty("entityid", Long.class));
        type.addProperty(new DynamicProperty("permclass_id", Long.class));
        DynamicObject row = new DynamicObject(type);
        row.set("entityid", 88501L);
        row.set("permclass_id", 88101L);
        assertEquals("{2=[88501]}", PermClassEntityHelper.getPermMapBatch(88001L, Collections.singletonList(row), "bcm_entitymembertree").toString());
    }
}
