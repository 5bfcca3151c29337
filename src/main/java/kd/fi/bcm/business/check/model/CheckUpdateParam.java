/*
 * Carries the arguments of a check update as one serializable value. The entity pair and the
 * template pair are fixed at construction. The sets of EntityKey pairs and record ids are optional
 * and are filled later through setters.
 */
package kd.fi.bcm.business.check.model;

import java.io.Serializable;
import java.util.Set;

import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;

public class CheckUpdateParam implements Serializable {

    private static final long serialVersionUID = 4909870353643285601L;

    private Pair<Long, String> entity;

    private Pair<Long, String> CheckTempl;

    private Set<EntityKey> entityKeys;

    private Set<Long> checkRecordIds;

    /**
     * Only the two pairs are set here. The entity key set and the record id set stay null until
     * their setters run, so readers must handle null.
     */
    public CheckUpdateParam(Pair<Long, String> entity, Pair<Long, String> templ) {
        this.entity = entity;
        this.CheckTempl = templ;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getCheckTempl() {
        return CheckTempl;
    }

    public void setCheckTempl(Pair<Long, String> checkTempl) {
        this.CheckTempl = checkTempl;
    }

    public Set<EntityKey> getEntityKeys() {
        return entityKeys;
    }

    public void setEntityKeys(Set<EntityKey> entityKeys) {
        this.entityKeys = entityKeys;
    }

    public Set<Long> getCheckRecordIds() {
        return checkRecordIds;
    }

    public void setCheckRecordIds(Set<Long> checkRecordIds) {
        this.checkRecordIds = checkRecordIds;
    }
}
