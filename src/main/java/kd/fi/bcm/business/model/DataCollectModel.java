/*
 * Holds the state of one data collection run. The identifying values are fixed at construction.
 * The three maps start empty, and callers fill them through the getters, which return the live
 * maps. The command map and the cell set map use the same key format, so the save command and the
 * cells of one template and organisation sit under the same key.
 */
package kd.fi.bcm.business.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;

/**
 * State of one data collection run: model (id and number), scenario, year, period and the user,
 * and per template and organisation the fixed members, the save commands and the cell sets
 * collected so far.
 */
public class DataCollectModel {

    private final long modelid;
    private final String modelDy;
    private final long scenarioid;
    private final long fyid;
    private final long periodid;
    private final long userId;
    /** template id + "||" + org number -> dimension number -> member number */
    private final Map<String, Map<String, String>> idMaps = new HashMap<>(16);
    /** template id + "!" + org number -> save command */
    private final Map<String, SaveCommandInfo> temCmdInfos = new HashMap<>(16);
    /** template id + "!" + org number -> collected cells */
    private final Map<String, CellSet> temCellSets = new HashMap<>(16);

    /**
     * All ids are primitive long, so an absent id can only be passed as a number, never as null.
     */
    public DataCollectModel(long modelid, String modelNumber, long scenarioid, long fyid, long periodid, long userId) {
        this.modelid = modelid;
        this.modelDy = modelNumber;
        this.scenarioid = scenarioid;
        this.fyid = fyid;
        this.periodid = periodid;
        this.userId = userId;
    }

    public long getModelid() {
        return modelid;
    }

    /** the model number */
    public String getModelDy() {
        return modelDy;
    }

    public long getScenarioid() {
        return scenarioid;
    }

    public long getFyid() {
        return fyid;
    }

    public long getPeriodid() {
        return periodid;
    }

    public long getUserId() {
        return userId;
    }

    public Map<String, Map<String, String>> getIdMaps() {
        return idMaps;
    }

    public Map<String, SaveCommandInfo> getTemCmdInfos() {
        return temCmdInfos;
    }

    public Map<String, CellSet> getTemCellSets() {
        return temCellSets;
    }
}
