/*
 * Stand-in for the platform's cache of data objects of one entity. The stand-in reads every object
 * from the store and keeps no such cache, so there is nothing to evict.
 */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    private final String entityName;

    public DataEntityCacheManager(String entityName) {
        this.entityName = entityName;
    }

    public void removeByPrimaryKey(Object[] pks) {
    }

    @Override
    public String toString() {
        return entityName;
    }
}
