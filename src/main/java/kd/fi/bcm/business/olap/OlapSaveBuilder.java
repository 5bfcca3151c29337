/*
 * Collects the parts of an OLAP save request and writes them through OlapServiceHelper.saveData.
 * Callers set the model in the constructor, add fixed dimension members, and set cross dimensions,
 * optional measures and source, and the cell values. They then call doSave, which builds a
 * SaveCommandInfo and a CellSet from this state. Cross dimensions must be set before doSave
 * whenever values are present.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * OLAP 存储构建
 *
 */
public class OlapSaveBuilder {
	
	private String modelNum;
	/**
	 * Dimension/member pairs applied to every saved cell, kept in insertion order.
	 */
	private List<Pair<String, String>> fixDimensions = new ArrayList<>();
	private String[] crossDimensions;
	private String[] measures;
	/**
	 * Each pair holds member numbers in crossDimensions order plus the value to store.
	 */
	private Collection<Pair<String[], Object>> values;
	/**
	 * Passed to saveData; defaults to true and is exposed through the NeedMonitorDataStatus
	 * accessors.
	 */
	private boolean isNeedUpdateDataStatus = true;
	private OlapSourceEnum sourceEnum;

	
	
	@SdkDeprecated
    public OlapSaveBuilder(String modelNum) {
		this.modelNum = modelNum;
	}
	
	public void setSourceEnum(OlapSourceEnum sourceEnum) {
		this.sourceEnum = sourceEnum;
	}
	
	public void addFixedDimension(String dimNum, String dimMemNum){
		fixDimensions.add(Pair.onePair(dimNum, dimMemNum));
	}
	
	@SdkDeprecated
    public void setCrossDimensions(String... dimNums){
		this.crossDimensions = dimNums;
	}
	
	@SdkDeprecated
    public void setMeasures(String... measures){
		this.measures = measures;
	}
	
	@SdkDeprecated
    public void setCellSet(Collection<Pair<String[], Object>> values){
		this.values = values;
	}
	
	@SdkDeprecated
    public void doSave(){
		// Null values mean nothing to save, so this returns before checkCondition; an empty
		// collection still goes on to saveData.
		if(values == null){
			return;
		}
		checkCondition();
		SaveCommandInfo info = new SaveCommandInfo();
		fixDimensions.forEach(e -> info.addfixedDimension(new String[] { e.p1, e.p2 }));
		// Defaults to the money measure when none was set, and stores that default back in the
		// field.
		measures = measures == null ? new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() } : measures;
		info.setMeasures(measures);
		info.addDimensions(crossDimensions);

        // 根据sourceEnum补充来源度量
        if (sourceEnum != null) {
            OlapCommandUtil.addSourceMeasure(modelNum, info, sourceEnum);
        }
		// Only the first measure receives values; any extra measures are declared but no cell sets
		// them.
		CellSet cellSets = new CellSet( crossDimensions, measures );
		cellSets.setFromQuery(false);
		// Drops cells with any null member number. This removes them from the collection given to
		// setCellSet itself, so that collection must be mutable.
		values.removeIf(p -> Arrays.stream(p.p1).anyMatch(dim -> dim == null));
		values.iterator().forEachRemaining(v -> cellSets.set(v.p1, measures[0], v.p2));
		OlapServiceHelper.saveData(info, cellSets, modelNum, isNeedUpdateDataStatus);
	}

    private void checkCondition() {
		if(crossDimensions == null){
            throw new RuntimeException(ResManager.loadKDString("交叉维度组合未设置。", "OlapSaveBuilder_0", "fi-bcm-business", new Object[0]));
		}
	}

	public boolean isNeedMonitorDataStatus() {
		return isNeedUpdateDataStatus;
	}

	public void setNeedMonitorDataStatus(boolean isNeedUpdateDataStatus) {
		this.isNeedUpdateDataStatus = isNeedUpdateDataStatus;
	}
}
