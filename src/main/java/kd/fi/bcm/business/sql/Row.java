/*
 * Stores one result row as a list of values whose positions follow the shared MDResultSetMetaData
 * columns. Dimension values are wrapped in MemberMeta and interned through the map supplied by
 * MDResultSet, while measure values are stored raw; getValue unwraps and the typed getters convert
 * through TypeConversionUtils.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.sql.MDResultSet.MemberMeta;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 行对象封装
 */
public class Row implements Serializable,Cloneable{
	private List<Object> values=new ArrayList<>();
	private MDResultSetMetaData metaData=new MDResultSetMetaData();
	/**
	 * 元数据对象缓存
	 */
	private Map<MemberMeta,MemberMeta> memberMetaDic;
	public Row(MDResultSetMetaData metaData,Map<MemberMeta,MemberMeta> memberMetaDic){
		this.metaData=metaData;
		this.memberMetaDic=memberMetaDic;
	}
	/**
	 * 追加维度行值 
	 *
	 * @param val
	 * @return
	 */
	public boolean addColumnValue(Object val){
		// Goes through the shared cache so rows holding the same text reuse one MemberMeta.
		return values.add(packMemberMeta(val));
	}
	/**
	 * 替换指定索引维度行值 
	 *
	 * @param index
	 * @param val
	 */
	public void replaceColumnValue(int index,Object val){
		values.set(index, packMemberMeta(val));
	}
	/**
	 * 维度成员缓存
	 *
	 * @param val 当前值
	 * @return 缓存中值
	 */
	private MemberMeta packMemberMeta(Object val){
		MemberMeta key=new MemberMeta(val);
		// Lookup is by text, so the first value stored for a text is the one every later row gets
		// back.
		MemberMeta exitMeta=memberMetaDic.get(key);
		if(exitMeta!=null) {
			return exitMeta;
		}
		memberMetaDic.put(key, key);
		return key;
	}
	/**
	 * 追加度量值
	 *
	 * @param val
	 * @return
	 */
	public boolean addMeasureValue(Object val){
		return values.add(val);
	}
	/**
	 * 替换指定索引的度量
	 *
	 * @param index
	 * @param val
	 */
	public void replaceMeasureValue(int index,Object val){
		// Not wrapped, unlike replaceColumnValue, so measures stay raw objects.
		values.set(index, val);
	}
	/**
	 * 获取指定字段索引的值
	 * @Deprecated 请使用getString
	 * 
	 * @param index
	 * @return
	 */
	@SdkDeprecated
	public Object getValue(int index){
		// Unknown column names reach here as -1 from getColIndex and yield null.
		if(index<0) {return null;}
		Object v= values.get(index);
		return v instanceof MemberMeta?MemberMeta.class.cast(v).get():v;
	}
	/**
	 * 获取指定字段
	 *
	 * @param colName
	 * @return
	 */
	@SdkDeprecated
	public String getString(String colName){
		Object obj=getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToString(obj);
	}
	/**
	 * 获取指定字段
	 *
	 * @param colName
	 * @return
	 */
	@SdkDeprecated
	public Date getDate(String colName){
		Object obj=getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToDate(obj);
	}
	/**
	 * 获取指定字段
	 *
	 * @param colName
	 * @return
	 */
	@SdkDeprecated
	public BigDecimal getBigDecimal(String colName){
		Object obj=getValue(metaData.getColIndex(colName));
		return TypeConversionUtils.objToBigDecimal(obj);
	}
	/**
	 * 获取指定字段
	 *
	 * @param colName
	 * @return
	 */
	@SdkDeprecated
	public int getInt(String colName){
		Object obj=getValue(metaData.getColIndex(colName));
		return  TypeConversionUtils.objToInt(obj);
	}
	/**
	 * 获取指定字段
	 *
	 * @param colName
	 * @return
	 */
	@SdkDeprecated
	public Object getOriginalValue(String colName){
		return getValue(metaData.getColIndex(colName));
	}

	public int getColIndex(String colName){
		return this.metaData.getColIndex(colName);
	}
	
	
	@Override
	public String toString(){
		return Arrays.toString(values.toArray());
	}

	
	public List<String> getStrValues(){
		return this.values.stream().map(s->{
			Object data = s instanceof MemberMeta?MemberMeta.class.cast(s).get():s;
			return TypeConversionUtils.objToString(data);
		}).collect(Collectors.toList());
	}
	
	public Object clone() throws CloneNotSupportedException
    {
        Row row = (Row)super.clone();
        // Only the value list is copied; metadata and the member cache stay shared with the source
        // row.
        row.values = new ArrayList<>(values);
        return row;
    }

}
