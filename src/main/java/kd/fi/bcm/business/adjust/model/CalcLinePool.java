/*
 * Cache of calculation lines keyed by line id and also grouped by a long group id (the template
 * id), both kept in insertion order. add ignores a line whose id is already present, so the first
 * line with a given id wins and lines are not calculated twice.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.business.adjust.formula.model.ICalcLine;

/**
 * @describe 存储调整单模版列表达式对象实例，减少重复计算
 */
public class CalcLinePool<T extends ICalcLine> {
	/*
	 * 分录公式Id为key
	 */
	private final Map<String, T> calcLine = new LinkedHashMap<>(16);
	/*
	 * 模版Id为key
	 */
	private final Map<Long, List<T>> groupCalcLineMap = new LinkedHashMap<>(16);

	public void add(T line) {
		// Lines added without a group go under group 0.
		this.add(0L, line);
	}

	public void add(Long groupId, T line) {
		if (!contains(line)) {
			calcLine.put(line.getLineId(), line);
			groupCalcLineMap.computeIfAbsent(groupId, a -> Lists.newArrayList()).add(line);
		}
	}

	public boolean contains(T line) {
		return calcLine.containsKey(line.getLineId());
	}

	public T searchById(String lineId) {
		return calcLine.get(lineId);
	}

	public List<T> searchByTmpId(Long tmpId) {
		// Returns the live list, or null for an unknown group.
		return groupCalcLineMap.get(tmpId);
	}

	public void clear() {
		// Empties only the id map. The group lists stay, so searchByTmpId still returns old lines
		// and re-adding the same ids appends duplicates to those lists.
		calcLine.clear();
	}

	public void forEach(Consumer<T> lineFunc) {
		calcLine.values().forEach(lineFunc);
	}

	public boolean isEmpty() {
		return calcLine.isEmpty();
	}
}
