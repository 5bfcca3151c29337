/*
 * Subclass of DataTrace2FromService that builds trace search keys from a fixed list of five system
 * dimensions plus the row, col and tmp entries, and leaves out every user-defined dimension. It
 * overrides only key building and saveCellDataTemp. Buffering, merging, flushing and querying
 * still come from the base class, so keys made here match only records stored by this subclass.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class DataTrace2FromNoDimService extends DataTrace2FromService{
	/**
	 * Key order for getPreSb. Reordering it changes every search key, so stored records would no
	 * longer match.
	 */
	private static final LinkedList<String> fixedDimensionList = new LinkedList<String>();
	static {
		fixedDimensionList.add(SysDimensionEnum.Entity.getNumber());
		fixedDimensionList.add(SysDimensionEnum.Scenario.getNumber());
		fixedDimensionList.add(SysDimensionEnum.Year.getNumber());
		fixedDimensionList.add(SysDimensionEnum.Period.getNumber());
		fixedDimensionList.add(SysDimensionEnum.Currency.getNumber());
		fixedDimensionList.add("row");
		fixedDimensionList.add("col");
		fixedDimensionList.add("tmp");
	}
	
	public DataTrace2FromNoDimService(Long modelId, Long saveId) {
		super(modelId, saveId);
	}

	/**
	 * Same flow as the base method, without the null check on pair. It relies on the constructor
	 * having loaded pair.
	 */
	@Override
	public boolean saveCellDataTemp(Map<String, String> dimension, DataTraceFrom dataFrom, int type) {
		
		dealDataFormFormula(dimension, dataFrom);
		
		// 1、生成索引
		Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
		DataTraceInfo dti = null;
		if (type == 1) {
			dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
		} else if (type == 2) {
			dti = getMergeDataTraceInfo(searchKeyPair, dataFrom);
		}
		if (dti != null) {
			dti.setSaveId(this.saveId);
			dataFromMap.put(searchKeyPair.p1, dti);
		}
		
		if (getDataTraceMapSize() >= save_size) {
			saveCellDataPremanent(FROMTYPE_INNER);
		}
		return true;
	}
	
	@Override
	protected Pair<String, String> getPreSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension){
		String number = null;
		String year = null;
		String period = null;
		for (int i = 0; i < fixedDimensionList.size(); i++) {
			number = fixedDimensionList.get(i);
			// Only dimensions defined in the model must be supplied. Other entries, such as row or
			// col when absent, are appended by StringBuilder as the text "null".
			if (pair.p1.contains(number) && !dimension.containsKey(number)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("维度%s缺失参数。",
								"DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
			}
			sb.append(dimension.get(number));
			if (SysDimensionEnum.Year.getNumber().equals(number)) {
				year = dimension.get(number);
			}
			if (SysDimensionEnum.Period.getNumber().equals(number)) {
				period = dimension.get(number);
			}
		}
		return Pair.onePair(year, period);
	}
	
	/**
	 * An empty body keeps the dim1 to dim6 user dimensions out of the search key.
	 */
	@Override
	protected void getUserSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension){
		return;
	}
}
