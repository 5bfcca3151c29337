/*
 * Context for Mc processing built on AbstractContext's model, scenario, year and period. It adds
 * an org collection, the flow step and stage records, and a list and a map for passing data along.
 * Only the second constructor sets the org list, and there is no setter for it, so after the first
 * constructor it stays null.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * <h1> 服务间调用传递实体对象</h1>
 *
 */

public class McContext extends AbstractContext {
    private static final long serialVersionUID = -63454946736628612L;


    private Collection<SimpleItem> orgList;

    /**
     * flowStep, dataList and stage have package access, so classes in this package can read and
     * replace them directly.
     */
    DynamicObject flowStep;

    /**
     * dataList and dataMap start empty, so their getters return non-null unless a setter is given
     * null; the getters return the live objects, not copies.
     */
    List<DynamicObject> dataList = new ArrayList<>();
    private Map<String, Object> dataMap = new HashMap<>();
    DynamicObject stage;

    private boolean isIgnoreOrgEffect = false;

    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        super(model, scenario, fy, period);

    }

    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, Collection<SimpleItem> orgList) {
        super(model, scenario, fy, period);
        this.orgList = orgList;
    }

    public Collection<SimpleItem> getOrgList() {
        return orgList;
    }

    public DynamicObject getFlowStep() {
        return flowStep;
    }

    public void setFlowStep(DynamicObject flowStep) {
        this.flowStep = flowStep;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public DynamicObject getStage() {
        return stage;
    }

    public void setStage(DynamicObject stage) {
        this.stage = stage;
    }

    public boolean isIgnoreOrgEffect() {
        return isIgnoreOrgEffect;
    }

    public void setIgnoreOrgEffect(boolean ignoreOrgEffect) {
        isIgnoreOrgEffect = ignoreOrgEffect;
    }
}
