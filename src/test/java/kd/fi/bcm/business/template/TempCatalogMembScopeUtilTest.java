/*
 * Loads the member-mapping seed, then merges the member scopes of catalog 36700 for a template of
 * model 36001 and checks both the returned map and the caller's map.
 */
package kd.fi.bcm.business.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TempCatalogMembScopeUtilTest {

    /**
     * The member scope of a template's catalog 36700 merged over its member-combination rows, by dimension: Account A36C
     * (row 1) and A36R (row 2), Entity E36A (row 1); the caller's map stays as it was.
     */
    @Test
    public void mergeMembScopesJoinsEveryRow() throws Exception {
        // This run only loads the seed; its output is not checked.
        HostRun.of("--seed", "src/test/resources/seed/member-mapping.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelNumberById", "36001L");
        TemplateCatalog catalog = new TemplateCatalog();
        catalog.setId(36700L);
        TemplateModel template = new TemplateModel();
        template.setModelId(36001L);
        template.setTemplateCatalog(catalog);
        // An empty map is passed in, and afterwards it must still be empty.
        Map<String, Set<String>> scopes = new HashMap<>();
        // The result groups by dimension: Account holds A36C and A36R from two rows, Entity holds
        // E36A.
        assertEquals(Map.of("Account", Set.of("A36C", "A36R"), "Entity", Set.of("E36A")),
                TempCatalogMembScopeUtil.mergeMembScopes(new NoPluginCache(), template, scopes));
        assertTrue(scopes.isEmpty());
    }
}
