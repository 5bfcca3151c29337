/*
 * Holds one dimension member selection (its dimension, member number, member id, range scope and
 * apply type) shared by the concrete member kinds, which supply display text and resolve the
 * selection into member numbers or ids. Instances are built either from a stored row or from plain
 * values. toDy writes them back into a row collection using the same column keys the row
 * constructor reads.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;

public abstract class AbstractDimensionMember implements Serializable {
    protected Dimension dimension;
    protected String number;
    protected Long id;
    protected int scope;
    protected int applyType;

    /**
     * Reads from a stored row. applyType is not read here and stays 0.
     */
    public AbstractDimensionMember(Dimension dimension, DynamicObject dy) {
        this.dimension = dimension;
        this.number = dy.getString("dimmembernum");
        this.id = dy.getLong("dimensionmember");
        this.scope = dy.getInt("scope");
    }

    public AbstractDimensionMember(Dimension dimension, String number, Long id, int scope){
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
    }

    public AbstractDimensionMember(Dimension dimension, String number, Long id, int scope, int applyType){
        this.dimension = dimension;
        this.number = number;
        this.id = id;
        this.scope = scope;
        this.applyType = applyType;
    }

    /**
     * Appends a new row and sets only the columns its type declares. This lets one method fill
     * entity types that lack some of these fields, and missing ones are skipped.
     */
    public void toDy(DynamicObjectCollection dys){
        DynamicObject dy = dys.addNew();
        if (dy.getDynamicObjectType().getProperties().containsKey("dimension"))
            dy.set("dimension", this.dimension.getId());
        if (dy.getDynamicObjectType().getProperties().containsKey("dimmembernum"))
            dy.set("dimmembernum", this.number);
        if (dy.getDynamicObjectType().getProperties().containsKey("dimensionmember"))
            dy.set("dimensionmember", this.id);
        if (dy.getDynamicObjectType().getProperties().containsKey("scope"))
            dy.set("scope", this.scope);
        if (dy.getDynamicObjectType().getProperties().containsKey("applytype")) {
            dy.set("applytype", applyType);
        }
    }

    public abstract String toString(Map<String, String> dimensionMemberMap);

    public abstract Set<String> resolveItems(String model, VersionParam versionParam);

    public abstract Set<Long> resolveItemIds(String model, VersionParam versionParam);
    public Dimension getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }
    /**
     * Always returns the raw stored number, even where a subclass overrides getNumber to strip a
     * prefix.
     */
    public String getRealNumber(){
        return number;
    }
    public Long getId() {
        return id;
    }

    public int getScope() {
        return scope;
    }
    public int getApplyType() {
        return applyType;
    }

    /**
     * getId() must be non-null or the toString call throws. applyType is exported under the
     * isexcept key: id 5, scope 10 and applyType 1 give id=5, scope=10, isexcept=1 plus the
     * number.
     */
    public Map<String, String> getDimMember() {
        Map<String, String> map = new HashMap<>();
        map.put("id", this.getId().toString());
        map.put("number", this.getNumber());
        map.put("scope", this.getScope() + "");
        map.put("isexcept", this.getApplyType() + "");
        return map;
    }


}
