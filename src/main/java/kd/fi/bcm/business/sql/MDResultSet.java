/*
 * Holds the rows of a multidimensional query in memory and walks them with a one-based cursor.
 * populate (one measure) or populates (several) fills the set from a CellSetResultSet reader and
 * drops rows that fail the null, number, validation or lazy-filter checks; makeup instead builds
 * rows from the cartesian product of dimension members with an empty measure. Each Row stores
 * dimension values first and measure values last, resolved by name through the shared
 * MDResultSetMetaData. The map-building and iteration helpers rewind the cursor to zero before and
 * after, so calling one inside a caller's next() loop loses that caller's position.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.sdk.annotation.SdkDeprecated;

public class MDResultSet implements IMDResultSet,Serializable{

	/**回溯当前数据行位置，从0开始，maxrow+1结束
	 * 第一次执行next时，返回第1条数据
	 * 依次递增
	 * cursorPos最大值maxrow+1，超过后不再递增
	 */
	private int cursorPos=0;
	/**
	 * Count of loaded rows; the cursor ranges over 0..numRows+1, and close clears rows without
	 * resetting this count.
	 */
	private int numRows=0;
	private Row[] rows;
	private MDResultSetMetaData metaData;
	/**
	 * Single measure name used by populate, asMap and getValidDim; populates sets only measures,
	 * which asMap(joinSign, selectDims) then falls back on.
	 */
	private String measure;
	private List<String> measures;
	/**
	 * Shared by every Row built here, so dimension values with the same text reuse one MemberMeta
	 * across rows.
	 */
	private Map<MemberMeta,MemberMeta> memberMetaDic = new HashMap<MemberMeta,MemberMeta>();
	
	/**
	 * Rows built before this call keep the old map, so it belongs before any loading.
	 */
	public void initMemberMetaDic(int size){
		memberMetaDic = new HashMap<MemberMeta,MemberMeta>(size);
	}
	


	@SdkDeprecated
	public boolean next(){
		if(cursorPos<0 || cursorPos>numRows+1){
			throw new MDQueryException("Invalid Cursor position");
		}
		return internalNext();
	}
	/**
	 * 迭代数据
	 */
	protected boolean internalNext() {
		boolean flag=false;
		// With numRows=2 the cursor goes 0→1 (true), 1→2 (true), 2→3 (false), then stays at 3 and
		// keeps returning false.
		if(cursorPos<numRows){
			cursorPos++;
			flag=true;
		}else if(cursorPos==numRows){
			cursorPos++;
			flag=false;
		}
		return flag;
	}
	/**
	 * 重置cursorPos
	 */
	public void beforeFirst() {
		cursorPos=0;
	}
	/**
	 * 初始化结果集
	 * @param rs
	 */
	public void populate(CellSetResultSet rs) {
		List<String> list=rs.getMetaData();
		metaData=new MDResultSetMetaData();
		list.forEach(c->metaData.addColumnMeta(c));
		measure=rs.getMeasure();	
		
		List<Row> rows=new ArrayList<>(10);
		// One buffer is reused for every reader row; each Row keeps the elements, not the array,
		// so the next read does not disturb earlier rows.
		Object[] values=new Object[rs.getMetaData().size()];
		final Map<String, Set<ISqlLazyFilter>> lazyFilters = rs.getLazyFilters();
		final boolean isNotEmptyLazyFilter = !lazyFilters.isEmpty();
		final boolean includeNull = rs.isIncludeNull();
		boolean onlyNumber = rs.isOnlyNumber();
		while(rs.getOlapDataReader().next()){
			rs.getOlapDataReader().getValues(values);
			// Reader column 0 is the measure; null measures are kept only when the query asked to
			// include nulls.
			if(values[0]==null && !includeNull){ 
				continue;
			}
			Object v=values[0];
			if(v!=null && onlyNumber && !isNumber(v)){
				continue;
			}
			// Reader columns 1..n-1 become dimension values in order and the measure is appended
			// last, giving the layout dims-then-measure.
			Row row=new Row(metaData,memberMetaDic);
			for(int i=1,size=values.length;i<size;i++){
				row.addColumnValue(values[i]);
			}
			Object value = values[0];
			// Measure strings starting with "/OADate" are turned into a date through DateTimeUtils
			// before being stored.
			if(value instanceof String && String.valueOf(value).startsWith("/OADate")){

				value = DateTimeUtils.formatDateToUTC(String.valueOf(value));

			}
			
			row.addMeasureValue(value);
			
			if(!isValidated(rs.getModelNum(),row,rs.getDataChecker())){
				continue;
			}
			// Filter keys are ANDed and each key's filter set is ORed: with {A:{f1,f2}, B:{f3}} a
			// row passes only if f1 or f2 accepts A and f3 accepts B; a key with an empty set
			// drops every row.
			if(isNotEmptyLazyFilter){
				boolean pass = true;
				for(final Map.Entry<String, Set<ISqlLazyFilter>> entry : lazyFilters.entrySet()){
					boolean matched = false;
					
					for(ISqlLazyFilter filter : entry.getValue()){
						if(filter.filter(row.getString(entry.getKey()))){ 
							matched = true;
							break;
						}
					}
					if(!matched){
						pass = false;
						break;
					}
				}
				if(!pass){ 
					continue;
				}
			}
			
			rows.add(row);
		}
		this.rows=rows.toArray(new Row[0]);
		this.numRows=rows.size();
	}
	
	
	/**
	 * Builds one placeholder row per member combination instead of reading data; columns are the
	 * select fields followed by all measures, and measure is the first of them.
	 */
	public void makeup(SQLBuilder sql, List<String> carsdim) {
		List<String> list=new ArrayList<>();
		List<String> dims = Arrays.asList(sql.getSelectField());
		list.addAll(dims);
		list.addAll(Arrays.asList(sql.getMeasures()));
		metaData=new MDResultSetMetaData();
		list.forEach(c->metaData.addColumnMeta(c));
		this.measure=sql.getMeasures()[0];
		this.measures=Arrays.asList(sql.getMeasures());	
		List<Row> makerows=new ArrayList<>(10);


		// Filtered dimensions listed in carsdim keep every filter member; other filtered
		// dimensions keep only their first member.
		HashMap<String, String[]> map = new HashMap<>();
		sql.getFilters().forEach(f->{
			if(carsdim.contains(f.p1))
				map.put(f.p1, f.p2);
			else
				map.put(f.p1, new String[]{ f.p2[0] });
		});

		// A selected dimension without a filter takes every member number cached for it, in that
		// map's key-set order.
		for(String dim : dims)
			if(!map.containsKey(dim)){
				Map<String, IDNumberTreeNode> number2Node = MemberReader.getAllNodeByNumberFromCache(DimEntityNumEnum.getEntieyNumByNumber(dim), sql.getCubecatalog()).get(dim);
				map.put(dim, number2Node.keySet().toArray(new String[0]));
			}
		List<String[]> mems = new ArrayList<>(dims.size());
		for(String dim : dims)
			mems.add(map.get(dim));
		// For dims [A,B] with A={a1,a2} and B={b1,b2,b3} this yields 6 combinations, each becoming
		// one row.
		List<List<String>> result = CartesianUtil.cartesianProduct(mems.toArray(new String[mems.size()][]));

		
		result.forEach(r->{
			Row row=new Row(metaData,memberMetaDic);
			r.forEach(row::addColumnValue);
			row.addMeasureValue("");
			makerows.add(row);
		});
		
		this.rows=makerows.toArray(new Row[0]);
		this.numRows=makerows.size();
	}
	
	/**
	 * 公司是计量类过滤掉只有主体没有流程或者单体有流程的
	 * @return
	 */
	private boolean isValidated(Row row, int entityIndex, int processIndex) {
		if(entityIndex==-1 || processIndex==-1){
			return true;
		}
		
		String entity = row.getString(PresetConstant.ENTITY_DIM);
		String process = row.getString(PresetConstant.PROCESS_DIM);
		return (OrgRelaProcessMembPool.isRelaProcess(process)&&entity.contains("_"))
				|| (!OrgRelaProcessMembPool.isRelaProcess(process)&&!entity.contains("_"));
	}



	private boolean isNumber(Object v) {
		if(v == null) { return false;}
		return v instanceof Number;
	}



	/**
	 * Appends the other set's Row objects after this set's rows; the other set is rewound and left
	 * past its last row, and this cursor is not moved.
	 */
	public void merger(IMDResultSet rs) {
		if (rs == null || rs.isEmpty()){
			return;
		}else{
			int rsSize=rs.getFetchSize();
			if(this.rows==null){
				this.rows=new Row[0];
			}
			int size=this.rows.length+rsSize;
			Row[] mergerRows=new Row[size];
			System.arraycopy(this.rows, 0, mergerRows, 0, this.rows.length);
			int from=this.rows.length;
			rs.beforeFirst();
			while(rs.next()){
				mergerRows[from++]=rs.getRow();
			}
			this.rows=mergerRows;
			this.numRows=this.rows.length;
		}
	}
	public void mergerReduce(IMDResultSet rs) {
		// Adds only combinations whose asMap key is absent here, e.g. self {"a|x"} and other
		// {"a|x","b|y"} adds one row "b","y" with the other set's measure value.
		Map<String, Object> selfMap=this.asMap();
		Map<String, Object> otherMap=rs.asMap();
		otherMap.keySet().removeAll(selfMap.keySet());
		if(otherMap.isEmpty())return;
		
		int size=this.rows.length+otherMap.size();
		Row[] mergerRows=new Row[size];
		System.arraycopy(this.rows, 0, mergerRows, 0, this.rows.length);
		int from=this.rows.length;
		for(Map.Entry<String, Object> entry:otherMap.entrySet()){
			Row row=new Row(metaData,memberMetaDic);
			// Key parts were built from getString, so the rebuilt dimension values are strings,
			// not the original objects.
			for(String memb:entry.getKey().split("\\|")){
				row.addColumnValue(memb);
			}
			row.addMeasureValue(entry.getValue());
			mergerRows[from++]=row;
		}
		this.rows=mergerRows;
		this.numRows=this.rows.length;
		rs.beforeFirst();
	}

	public Map<String,Set<String>> getValidDim(){
		Map<String,Set<String>> kvMap=new HashMap<>(16);
		beforeFirst();
		while (next()) {
			// 获取该行所有元数据名称及其对应的列值
			metaData.getMetaDatas().forEach(m -> {
				// 过滤度量
				if (!m.getMdName().equals(measure)) {
					if (!kvMap.containsKey(m.getMdName())) {
						kvMap.put(m.getMdName(), new HashSet<>());
					}
					// String.valueOf turns a null value into the text "null".
					kvMap.get(m.getMdName()).add(String.valueOf(getCurrRow().getOriginalValue(m.getMdName())));
				}
			});
		}
		beforeFirst();
		return kvMap;
	}

	/**
	 * 获取度量
	 * @return 度量
	 */
	public String getMeasure(){
		return measure;
	}

	/**
	 * 获取有效的维度组合
	 * 
	 * @param dimensionNubmers
	 * @param shortNumber2Number
	 * @return
	 */
	public Set<List<String>> getValidDimensionComposition(Set<String> dimensionNubmers,
			Map<String, String> shortNumber2Number) {
		// Collects, per row, a list like ["ET.E01"] for each column whose name is the full number
		// mapped from a short number; the set drops repeated combinations and rows with no
		// matching column add an empty list.
		Set<List<String>> dimensionCompositions = new HashSet<>(16);
		// 循环处理
		beforeFirst();
		while (next()) {
			// 单个维度组合
			List<String> singleDimensionComposition = new ArrayList<>();
			// 获取该行所有元数据名称及其对应的列值
			metaData.getMetaDatas().forEach(m -> {
				for (String dim : dimensionNubmers) {
					if (m.getMdName().equals(shortNumber2Number.get(dim))) {
						singleDimensionComposition.add(String.format("%s.%s", dim, getCurrRow().getString(m.getMdName())));
						break;
					}
				}
			});
			dimensionCompositions.add(singleDimensionComposition);
		}
		beforeFirst();
		return dimensionCompositions;
	}

	/**
	 * 数据转换为结果集
	 */
	public Map<String,Object> asMap(){
		// Key is every non-measure column's string value joined by '|' in metadata order; the
		// value is the raw measure.
		Map<String,Object> kvMap=new HashMap<>(16);
		beforeFirst();	
		final int size=metaData.getMetaDatas().size();
		StringBuilder keyBuilder=new StringBuilder();
		while(next()){
			Row currRow=getCurrRow();
			keyBuilder.setLength(0);
			for(int i=0;i<size;i++){
				MDColumn m=metaData.getMetaDatas().get(i);
				if(m.getMdName().equals(measure)){continue;}
				if(i>0){keyBuilder.append('|');}
				keyBuilder.append(currRow.getString(m.getMdName()));
			}	
			// Rows with the same key overwrite earlier ones, so the last row wins.
			kvMap.put(keyBuilder.toString(), currRow.getOriginalValue(measure));
		}
		beforeFirst();
		return kvMap;
	}

	/**
	 * Despite its name this always starts from the first row, not from the current cursor.
	 */
	public void forEachRemaining(Consumer<Row> action){
		Objects.requireNonNull(action);
		beforeFirst();
		while (next()) {
			final Row row = getCurrRow();
			action.accept(row);
		}
		beforeFirst();
	}

	public Map<String,Object> asMap(String joinSign, List<String> selectDims){
		Map<String,Object> kvMap=new HashMap<>(this.numRows);
		beforeFirst();
		StringBuilder sb = new StringBuilder();
		if(measures !=null && measures.size()>0 && this.measure == null){
			this.measure=measures.get(0);
		}
		while(next()){
			sb.setLength(0);
			Row currRow=getCurrRow();
			for(int i = 0 ; i <selectDims.size() ;i ++){
				// With selectDims [Entity, Account] and joinSign "_" a row gives "E01_A1"; no sign
				// follows the last part.
				sb.append(currRow.getString(selectDims.get(i))).append(i==selectDims.size() -1?"":joinSign);
			}
			kvMap.put(sb.toString(), currRow.getOriginalValue(this.measure));
		}
		beforeFirst();
		return kvMap;
	}
	 /**
     * 去掉“_”分割的公司,转为真实公司
     */
    public void transVirtrual2RealEntity(){
    	// Entity values containing "_" keep only the part after the first "_": "P1_E01" becomes
    	// "E01" and "a_b_c" becomes "b".
    	int index=metaData.getColIndex(PresetConstant.ENTITY_DIM);
		if(index == -1){
			return;
		}
		MDColumn colum = metaData.getColumnMeta(PresetConstant.ENTITY_DIM);
		String entity = null;
		for(Row row : this.rows){
			entity = row.getString(colum.getMdName());
			if(entity.contains("_")){
				row.replaceColumnValue(colum.getColIndex(), entity.split("_")[1]);
			}
		}
    }
	    
	public Map<String,List<String>> getRCDimMemberMap(List<String> selectDims){
		Map<String,List<String>> exitDataMap=new HashMap<>(16);
		beforeFirst();
		while(next()){
			selectDims.forEach(s->{
				if(exitDataMap.get(s)==null){
					exitDataMap.put(s, new ArrayList<>(16));
				}
				String memNum=getCurrRow().getString(s);
				// Keeps each member once in first-seen order; the List lookup is linear per row.
				if(!exitDataMap.get(s).contains(memNum)){
					exitDataMap.get(s).add(memNum);
				}
			});
		}
		beforeFirst();
		return exitDataMap;
	}

	public int getFetchSize(){
		// Counts the stored array, so after close this is 0 while getCount still reports numRows.
		return rows==null?0:rows.length;
	}
	/**
	 * 获取当前行字段mdName值
	 */
	@SdkDeprecated
	public String getString(String colName) {
		checkCursor();
		return getCurrRow().getString(colName);
	}
	/**
	 * 获取当前行字段mdName值
	 */
	@SdkDeprecated
	public Object getOriginalValue(String colName) {
		checkCursor();
		return getCurrRow().getOriginalValue(colName);
	}
	/**
	 * 获取当前行字段mdName值
	 */
	public Date getDate(String colName) {
		checkCursor();
		return getCurrRow().getDate(colName);
	}
	/**
	 * 获取当前行字段mdName值
	 */
	public BigDecimal getBigDecimal(String colName) {
		checkCursor();
		return getCurrRow().getBigDecimal(colName);
	}
	/**
	 * 获取当前行字段mdName值
	 */
	public int getInt(String colName) {
		checkCursor();
		return getCurrRow().getInt(colName);
	}
	/**
	 * 验证cursor有效性
	 */
	protected void checkCursor(){
		// Both checks hold only when rows exist, so an empty set is not rejected here.
		if(isAfterLast() || isBeforeFirst()){
			throw new MDQueryException("Invalid cursor position");
		}
	}
	/**
	 * 获得当前cursor位置的一行
	 */
	private Row getCurrRow() {
		// cursorPos is one-based because position 0 means before the first row.
		return rows[cursorPos-1];
	}
	/**
	 * cursorPos是否指向numRows+1的位置
	 */
	private boolean isAfterLast() {
		return cursorPos==numRows+1 && numRows>0;
	}
	/**
	 * cursorPos是否指向0的位置
	 */
	private boolean isBeforeFirst() {
		return cursorPos==0 && numRows>0;
	}
	/**
	 * 获取当前游标的行
	 */
	@SdkDeprecated
	public Row getRow() {
		return getCurrRow();
	}
	/**
	 * 获取结果集数据的数量
	 */
	public int getCount() {
		return numRows;
	}
	/**
	 * 获取元数据信息
	 */
	@SdkDeprecated
	public MDResultSetMetaData getMetaData() {
		return metaData;
	}
	/**
	 * 关闭数据流
	 */
	public void close() {
		rows=null;		
	}

	public boolean isEmpty(){
		return rows==null || rows.length==0;
	}

	/**
	 * 元数据成员对象
	 */
	public static class MemberMeta implements Serializable{
		private Object val;
		
		MemberMeta(Object v){
			this.val=v;
		}
		
		Object get(){ return this.val;}
		
		/**
		 * Equality and hash use the text form, so Integer 1 equals "1" and null equals "".
		 */
		public int hashCode(){
			return this.toString().hashCode();
		}
		
		public boolean equals(Object obj){
			if(obj instanceof MemberMeta){
				MemberMeta oth=(MemberMeta)obj;
				return oth.toString().equals(this.toString());
			}
			// Any non-MemberMeta object falls back to identity and is never equal.
			return super.equals(obj);
		}
		public String toString(){
			return val==null?"":val.toString();
		}
	}
	@SdkDeprecated
	public Row[] getRows(){
		return this.rows;
	}

	/**
	 * Same key as asMap but the value is a list of raw measure values in measures order; needs
	 * measures set by makeup or populates.
	 */
	public Map<String,Object> asMultiMeasureMap(){
		Map<String,Object> kvMap=new HashMap<>(16);
		beforeFirst();	
		List<String> keys=new ArrayList<>(metaData.getMetaDatas().size());
		while(next()){
			keys.clear();
			metaData.getMetaDatas().forEach(m -> {
				if(!measures.contains(m.getMdName())){
					keys.add(getCurrRow().getString(m.getMdName()));
				}
			});	
			List<Object> values=new ArrayList<>(16);
			measures.forEach(m->values.add(getCurrRow().getOriginalValue(m)));
			kvMap.put(String.join("|", keys), values);
		}
		beforeFirst();
		return kvMap;
	}

	/**
	 * Multi-measure form of populate: the first measures.size() reader columns are measures and
	 * the rest are dimensions; the null and number checks look only at column 0.
	 */
	public void populates(CellSetResultSet rs){
		List<String> list=rs.getMetaData();
		metaData=new MDResultSetMetaData();
		list.forEach(c->metaData.addColumnMeta(c));
		measures=rs.getMeasures();
		List<Row> rows=new ArrayList<>(10);
		Object[] values=new Object[rs.getMetaData().size()];
		boolean isNotEmptyLazyFilter = !rs.getLazyFilters().isEmpty();
		while(rs.getOlapDataReader().next()){
			rs.getOlapDataReader().getValues(values);
			if(values[0]==null && !rs.isIncludeNull()){ 
				continue;
			}
			Object v=values[0];
			if(v!=null && rs.isOnlyNumber() && !isNumber(v)){
				continue;
			}
			Row row=new Row(metaData,memberMetaDic);
			// Dimensions are added first and measures after, keeping the dims-then-measures layout
			// the metadata lookup expects.
			for(int i=measures.size(),size=values.length;i<size;i++){
				row.addColumnValue(values[i]);
			}
			for(int k=0;k<measures.size();k++){
				Object value=values[k];
				// The OADate conversion applies only to the measure matching the FIELD_MONEY
				// field.
				if(measures.get(k)==FacTabFieldDefEnum.FIELD_MONEY.getField() && value instanceof String && String.valueOf(value).startsWith("/OADate")){
					value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
				}
				row.addMeasureValue(value);
			}	
			if(!isValidated(rs.getModelNum(),row,rs.getDataChecker())){
				continue;
			}
			if(isNotEmptyLazyFilter){
				// Same rule as populate: every key must be accepted by at least one of its
				// filters.
				if(!rs.getLazyFilters().entrySet().stream()
						.allMatch(entry->entry.getValue().stream()
								.anyMatch(f->f.filter(row.getString(entry.getKey()))))){
					continue;
				}
			}
			rows.add(row);
		}
		this.rows=rows.toArray(new Row[0]);
		this.numRows=rows.size();
		
	}

}
