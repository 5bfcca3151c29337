/*
 * Holds the model, scenario, fiscal year and period of a piece of business work as ids, and gets
 * each one's number only when it is first asked for. Numbers passed in through SimpleItem
 * constructors are kept as given. The others are looked up through MemberReader and then cached.
 * Changing the scenario, year or period id drops the cached number, so the next getter looks it up
 * again. The scenario, year and period lookups first resolve the model number, because members are
 * found within their model.
 */
package kd.fi.bcm.business;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 业务上下文基类：模型、情景、财年、期间（id 与编码，编码按需从成员缓存解析）
 */
public abstract class AbstractContext {

    private final long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private String modelNum;
    private String scenarioNum;
    private String fyNum;
    private String periodNum;
    /** 上下文附带的对象，子类可按自己的方式存取 */
    private final Map<String, Object> properties = new HashMap<>(8);

    protected AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    /**
     * A null item gives id 0 and a null number, so that number is looked up lazily from id 0. A
     * non-null id that is not a Number fails in toId with a ClassCastException.
     */
    protected AbstractContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        this(toId(model), toId(scenario), toId(fy), toId(period));
        this.modelNum = model == null ? null : model.getNumber();
        this.scenarioNum = scenario == null ? null : scenario.getNumber();
        this.fyNum = fy == null ? null : fy.getNumber();
        this.periodNum = period == null ? null : period.getNumber();
    }

    private static long toId(SimpleItem item) {
        return item == null || item.id == null ? 0L : ((Number) item.id).longValue();
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    /**
     * The number is cleared so that it cannot go stale. The model id is final, so a cached model
     * number never needs clearing.
     */
    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
        this.scenarioNum = null;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
        this.fyNum = null;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
        this.periodNum = null;
    }

    public String getModelNum() {
        if (modelNum == null) {
            modelNum = MemberReader.findModelNumberById(modelId);
        }
        return modelNum;
    }

    /**
     * getModelNum runs first because members are looked up per model. For example, scenario id 5
     * in model "M1" is looked up as findScenaMemberById("M1", 5).
     */
    public String getScenariodNum() {
        if (scenarioNum == null) {
            scenarioNum = MemberReader.findScenaMemberById(getModelNum(), scenarioId).getNumber();
        }
        return scenarioNum;
    }

    public String getFyNum() {
        if (fyNum == null) {
            fyNum = MemberReader.findFyMemberById(getModelNum(), fyId).getNumber();
        }
        return fyNum;
    }

    public String getPeriodNum() {
        if (periodNum == null) {
            periodNum = MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
        }
        return periodNum;
    }

    /**
     * The cast is unchecked. A value of another type fails only where the caller assigns the
     * result to T, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }
}
