/*
 * Collects the business records and name records of one org, and lets callers walk every
 * business/name combination. The getters return the live lists, so records are added through them
 * and are later read by recordForEach.
 */
package kd.fi.bcm.common.cache.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;

/**
 * The version history of an entity member: its business change records and its name records.
 */
public class EntityChangeRecord {

    private final long orgId;
    private final List<EntityBizRecord> bizChangeRecordList = new ArrayList<>();
    private final List<EntityNameRecord> nameRecordList = new ArrayList<>();

    public EntityChangeRecord(long orgId) {
        this.orgId = orgId;
    }

    public List<EntityBizRecord> getBizChangeRecordList() {
        return bizChangeRecordList;
    }

    public List<EntityNameRecord> getNameRecordList() {
        return nameRecordList;
    }

    /** Hands each business record paired with each name record to the action, in list order. */
    public void recordForEach(Consumer<Pair<EntityBizRecord, EntityNameRecord>> action) {
        // The pairs form a cross product: 2 business records and 3 name records give 6 calls, and
        // an empty list on either side gives none.
        for (EntityBizRecord biz : bizChangeRecordList) {
            for (EntityNameRecord name : nameRecordList) {
                action.accept(Pair.onePair(biz, name));
            }
        }
    }

    @Override
    public String toString() {
        return "EntityChangeRecord{" + orgId + ", biz=" + bizChangeRecordList + ", names=" + nameRecordList + "}";
    }
}
