/*
 * Keeps the ordered column names of a result set and maps each name to its position. addColumnMeta
 * records an index both in the MDColumn and in a name-to-index map, so getColIndex is a map lookup
 * while getColumnMeta scans the list.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class MDResultSetMetaData implements Serializable{
	private List<MDColumn> colMetaDatas=new ArrayList<>();
	//存放快照，用于获取colName的索引，提升getColIndex的性能
	private Map<String, Integer> snapshot=new HashMap<>();
	
	/**
	 * 添加字段元数据
	 * @param colName 字段名称
	 * @return
	 */
	public boolean addColumnMeta(String colName){
		// Index is the list size before the add; a repeated name points the map at the newest
		// index.
		this.snapshot.put(colName, this.colMetaDatas.size());
		return colMetaDatas.add(new MDColumn(colName, this.colMetaDatas.size()));
	}
	/**
	 * 获取字段元数据信息
	 * @param colName
	 * @return
	 */
	public MDColumn getColumnMeta(String colName){
		for (MDColumn md : colMetaDatas) {
			if(colName.equals(md.getMdName())){
				return md;
			}
		}
		// Unlike getColIndex, which returns -1, a missing name throws here.
		throw new RuntimeException("not found column "+colName);//NOSONAR
	}
	/**
	 * 获取colName在列表中的索引
	 * @param colName
	 * @return
	 */
	public int getColIndex(String colName){
		return this.snapshot.containsKey(colName)?this.snapshot.get(colName):-1;
	}
	/**
	 * 获取字段名称索引
	 * 
	 * @param index
	 * @return
	 */
	@SdkDeprecated
	public String getColName(int index){
		return colMetaDatas.get(index).getMdName();
	}
	/**
	 * 获取所有字段元数据信息
	 * 
	 * @return
	 */
	public List<MDColumn> getMetaDatas(){
		// Returns the live list; adding to it directly bypasses the index map.
		return colMetaDatas;
	}
	/**
	 * 获取字段列表长度
	 * 
	 * @return
	 */
	@SdkDeprecated
	public int getColumCount(){
		return colMetaDatas.size();
	}

	@Override
	public String toString() {
		return Arrays.toString(colMetaDatas.toArray());
	}
	
}
