/*
 * Holds the working state for one shareholding-ratio calculation and writes its optional detail
 * log. addShareRela stores each direct holder-to-investee ratio in relaMap under a
 * "holder->investee" key, records both companies' ids, and links their ShareNode objects into a
 * graph. addUnitAndHolderRela records each holder of the target unit; getAllWalkPath merges the
 * paths of all holders once. For logging, call beginWriteLog first, then logDetailWalkPath to
 * collect paths per unit, then writeRelaLog to print results, then endWriteLog. Every logging
 * method does nothing when isLogDetailMsg is false.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.model.LogFileManager;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 方案-单位计算逻辑 
 */
public class HoldingCalcContext extends AbstractContext {

	/**
	 * Both sugerKey and writeRelaLog's path splitting use this separator, so it must not appear
	 * inside a company number.
	 */
	public static final String Arrow_Flag = "->"; 
	
	/**
	 * 已经存在的比例关系 <br/>
	 * SUG_Key : ShareRelaNode
	 */
	private Map<String,ShareRelaNode> relaMap = new HashMap<>();

	/**
	 * ShareNode: key=单位编码, value=ShareNode
	 */
	private Map<String,ShareNode> shareNodes = new HashMap<>();	
	
	/**
	 * A单位，B持股后，要形成的数据
	 * 1:n , 1:1:n ,.... 
	 * n: n个B => A 
	 * 
	 * 就本次计算目标来说，本身和这些unit是同一个计算方案
	 */
	private List<UnitHolderRelaInfo> holderList= new ArrayList<>();
	
	/**
	 * Keyed by holder number, so a second holder row for the same number replaces the earlier
	 * entry here, while holderList keeps both rows.
	 */
	private Map<String,UnitHolderRelaInfo> holdingNumMapRelaInfos = new HashMap<>();
		
	/**
	 * 规则没有启用的外部实体
	 */
	private Set<String> outSideCompSet = new HashSet<>();

	/**
	 * Built lazily on the first getAllWalkPath call and never rebuilt, so holders or paths added
	 * afterwards are not included.
	 */
	private Set<WalkPath> allWalkPath;
	
	/** 持股 => 被投  **/
	private Map<String, String> holdMapInvestee = new HashMap<String, String>();
	/** 持股Id **/
	private Map<String, Long> holdCompNum2IdMap = new HashMap<String, Long>();
	/** 被投Id **/
	private Map<String, Long> invteeCompNum2IdMap = new HashMap<String, Long>();
	
	
	/**
	 * 方案 => 组织编码集合
	 */
	private HashMultimap<Long, String> scheme2OrgNums = HashMultimap.create();

	/**
	 * 正在处理的这个组织
	 */
	private String orgUnitNumber;

	/**
	 * writeLog also uses this id as the ThreadCache key for the case name.
	 */
	private Long caseId;

	/**
	 * Created on first use by getLogFileManager.
	 */
	private LogFileManager logFileManager;

	/**
	 * Maps a target unit number to a table of (relation type, relation key) pairs, each holding
	 * the walk paths collected by logDetailWalkPath and read back by writeRelaLog.
	 */
	protected Map<String, Table<String, String, List<WalkPath>>> rela2SrcWalkPathMap = new HashMap<>(16); 

	private boolean isLogDetailMsg = true;


	public HoldingCalcContext(long modelId,long scenarioId,long yearId,long periodId){
		super(modelId, scenarioId, yearId, periodId);
	}

	public void setCaseId(Long caseId) {
		this.caseId = caseId;
	}
	public Long getCaseId() {
		return caseId;
	}

	public void setLogDetailMsg(boolean logDetailMsg) {
		isLogDetailMsg = logDetailMsg;
	}

	/**
	 *
	 * 写入详细信息<br/>
	 * @Param orgUnitNumber  计算写入目标单位<br/> 
	 * @Param cb  回调
	 */
	public void writeLog(String orgUnitNumber, CacheLoader<String> cb) {
		// cb.load() runs only when logging is on, so callers can build costly messages lazily. The
		// case name is loaded once per thread and is "not found" when the record is absent. The
		// "number(caseName)" label is also cached per thread under the unit number, so a later
		// case on the same thread reuses the first label.
		if(isLogDetailMsg){
			String caseName =  ThreadCache.get(getCaseId(), ()->{
				QFBuilder qfBuilder = new QFBuilder("id","=",getCaseId());
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_invsharecase", qfBuilder.toArray());
				return obj==null?"not found":obj.getString("name");
			});
			getLogFileManager().writeLog(ThreadCache.get(orgUnitNumber, ()->String.format("%s(%s)", orgUnitNumber, caseName)), cb.load());
		}
	}

	/**
	 * 记录明细的路径<br/> 
	 * 被计算单位记录下其计算路径 以便写详细log文件时，找到其路径<br/>
	 */
	public void logDetailWalkPath(String orgUnit,String relaType,String rela,WalkPath childPath) {
		if(isLogDetailMsg) {
			// The table and list are created on demand, and duplicates are appended as they come.
			Table<String, String, List<WalkPath>> table = rela2SrcWalkPathMap.computeIfAbsent(orgUnit, key -> HashBasedTable.create());
			List<WalkPath> walkPathList = table.get(relaType, rela);
			if(walkPathList == null) {
				walkPathList = Lists.newArrayList();
				table.put(relaType, rela, walkPathList);
			}
			walkPathList.add(childPath);
		}
	}

	/**
	 * 仅写入比例关系的log<br/>
	 * @Param orgUnitNumber  计算写入目标单位<br/>
	 * @Param relaType  比例关系类型<br/>
	 * @Param relaKey   比例关系key<br/>
	 * @Param newValue  计算结果值<br/>
	 * @Param oldValue  被更改的旧值<br/>
	 * @Param isDelete 是否被移除到删除列表中
	 */
	public void writeRelaLog(String orgUnitNumber, String relaType, String relaKey, BigDecimal newValue, BigDecimal oldValue, boolean isDelete) {
		
		if(isLogDetailMsg) {
			Table<String, String, List<WalkPath>> table = rela2SrcWalkPathMap.computeIfAbsent(orgUnitNumber, key -> HashBasedTable.create());
			// With no recorded paths, only the header and any manual-change lines are written.
			List<WalkPath> walkPathList = table.get(relaType, relaKey) == null ? Collections.emptyList() : table.get(relaType, relaKey);
			writeLog(orgUnitNumber, () -> {
				StringJoiner sb = new StringJoiner("\r\n");
				// The value is divided by 100 before printing, so 62.5 prints as 0.625; a null
				// value prints as 0.
				sb.add(String.format(ResManager.loadKDString("%1$s:%2$s,计算结果为%3$s，详细计算过程如下 :", "HoldingCalcContext_1", "fi-bcm-business", new Object[0]), InvRelaTypeEnum.findEnumByType(relaType).getDesc(), relaKey, newValue == null ? 0 : newValue.divide(new BigDecimal(100)).stripTrailingZeros().toPlainString()));
				for (WalkPath path : walkPathList) {
					// Paths with fewer than three segments are single hops such as "A->B", so only
					// their scale is printed.
					if (path.getScale() != null) { //跳过没有比例的路径
						String[] pathStrs = path.getPath().split(Arrow_Flag);
						if(pathStrs.length < 3) {
							sb.add(String.format("-----%1$s(%2$s) ", path.getPath(), path.getScale().stripTrailingZeros().toPlainString()));
							continue;
						}
						StringJoiner sj = new StringJoiner("*");
						// The loop multiplies through each pair of adjacent segments and looks up
						// their direct ratio, with 0 when it is missing. For example, "A->B->C"
						// with A->B at 0.6 and B->C at 0.5 prints "A->B->C(0.6*0.5=0.3)". Here 0.3
						// is the path's stored scale, not a recomputed value.
						for (int i = 1; i <= pathStrs.length; i++) {
							if (i != pathStrs.length) {
								String sugerKey = sugerKey(pathStrs[i - 1], pathStrs[i]);
								ShareRelaNode shareRelaNode = relaMap.get(sugerKey);
								sj.add((shareRelaNode == null || shareRelaNode.getScale() == null ? BigDecimal.ZERO : shareRelaNode.getScale()).stripTrailingZeros().toPlainString());
							}
						}
						sb.add(String.format("----- %1$s(%2$s=%3$s) ", path.getPath(), sj, path.getScale().stripTrailingZeros().toPlainString()));
					}
				}

				if (null != oldValue) {
					// The division rounds HALF_UP and keeps oldValue's own scale.
					sb.add(String.format(ResManager.loadKDString("-----保留手工修改，值变更为(%1$s) ", "HoldingCalcContext_2", "fi-bcm-business", new Object[0]), oldValue.divide(new BigDecimal(100), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()));
				}
				if (isDelete) {
					sb.add(ResManager.loadKDString("-----保留手工修改，移除到删除列表中。 ", "HoldingCalcContext_3", "fi-bcm-business", new Object[0]));
				}
				return sb.toString();
			});
		}

	}

	/**
	 * Call this before the writeLog calls, and call endWriteLog after them.
	 */
	public void beginWriteLog() {
		if (isLogDetailMsg) {
			getLogFileManager().beginWriteLog();
		}
	}


	public void endWriteLog() {
		if (isLogDetailMsg) {
			getLogFileManager().endWriteLog();
		}
	}

	
	/**
	 * 准备日志文件
	 * /进程id/静态股比计算
	 */
	private LogFileManager getLogFileManager() {
		if (logFileManager == null) {
			// The process id comes from the thread cache and is generated only if it is missing.
			// All contexts on the same thread therefore write under one directory:
			// processId/localized folder name.
			String processId = (String) ThreadCache.get("cache_node_prefix", GlobalIdUtil::genStringId);
			String detailPath = ResManager.loadKDString("静态股比计算", "HoldingCalcContext_4", "fi-bcm-business", new Object[0]);
			logFileManager = new LogFileManager(processId + File.separator + detailPath );
		}
		return logFileManager;
	}

	public Map<String, ShareRelaNode> getRelaMap() {
		return relaMap;
	}
	
	/**
	 * Returns ZERO when the key is unknown or its scale is null.
	 */
	public BigDecimal getRelaScale(String relaKey){
		ShareRelaNode shareRelaNode = getRelaMap().get(relaKey);
		return shareRelaNode == null || shareRelaNode.getScale() == null ? BigDecimal.ZERO : shareRelaNode.getScale();
	}

	/**
	 * Creates one node per number; the id is used only when the node is first created.
	 */
	public ShareNode getOrCreateShareNode(long id,String number){
		return shareNodes.computeIfAbsent(number, k -> new ShareNode(id,number));
	}
	
	public Map<String, ShareNode> getShareNodes() {
		return shareNodes;
	}

	/**
	 * 记录持股比例关系，并建立持股与被投的节点关系
	 */
	public void addShareRela(String holdNumber,long hId,String invNumber,long invId,ShareRelaNode shareNode,boolean isOut){
			// Repeating the same pair overwrites its ratio, and the holder's out flag takes the
			// value from the latest call.
			relaMap.put(sugerKey(holdNumber,invNumber), shareNode);
			holdCompNum2IdMap.put(holdNumber, hId);	
			invteeCompNum2IdMap.put(invNumber, invId);		
			ShareNode holdNode = getOrCreateShareNode(hId,holdNumber);
			holdNode.setOut(isOut);
			ShareNode InvteeNode = getOrCreateShareNode(invId,invNumber);
			holdNode.addInvestee(InvteeNode);
	}


	/**
	 * A holder that is not yet known gets its id from the InternalCompany dimension; if that
	 * member is not found, no id is recorded.
	 */
	public UnitHolderRelaInfo addUnitAndHolderRela(long id,String unitNum,String holderNumber){
		UnitHolderRelaInfo relaInfo = new UnitHolderRelaInfo(id,unitNum, holderNumber);
		// 非被投 , 非持股公司也要生成 , 可能是 20 => 21 => 非被投
		if(!holdCompNum2IdMap.containsKey(holderNumber)){
			IDNumberTreeNode icEntityNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), "InternalCompany", holderNumber);
			if(icEntityNode!=IDNumberTreeNode.NotFoundTreeNode){
				holdCompNum2IdMap.put(holderNumber, icEntityNode.getId());	
			}
		}
		holderList.add(relaInfo);
		holdingNumMapRelaInfos.put(holderNumber, relaInfo);
		return relaInfo;
	}

	public List<UnitHolderRelaInfo> getHolderList() {
		return holderList;
	}



	public Set<String> getOutSideCompSet() {
		return outSideCompSet;
	}

	public void setOutSideCompSet(Set<String> outSideCompSet) {
		this.outSideCompSet = outSideCompSet;
	}

	/** 持股 => 被投  **/
	public  Map<String, String> getHoldMapInvestee() {
		return holdMapInvestee;
	}
	/** 持股Id **/
	public Map<String, Long> getHoldCompNum2IdMap() {
		return holdCompNum2IdMap;
	}

	public Map<String, Long> getInvteeCompNum2IdMap() {
		return invteeCompNum2IdMap;
	}

	public Set<WalkPath> getAllWalkPath() {
		// Walk paths are deduplicated by path string across all holders.
		if(allWalkPath==null){
			this.allWalkPath = new HashSet<>();
			getHolderList().forEach(e->{
				allWalkPath.addAll(e.walkPath);
			});
		}
		return this.allWalkPath;
	}

	/**
	 * 持股->被投 的关系key
	 */
	public String sugerKey(String k1,String k2){
		return k1+Arrow_Flag+k2;
	}



	/**
	 * Describes one holder's stake in the unit being calculated, together with its walk paths and
	 * the companies reached through it.
	 */
	public static class UnitHolderRelaInfo {

		/** 被投单位id **/
		private long unitId;
		private String unitNum;
		private String unitLongNum;
		/** 持股单位**/
		private String holderNumber;
		/** 可能有多条路径 **/
		private Set<WalkPath> walkPath = new LinkedHashSet<>();
		/** 这个unit直接影响的公司 **/
		private Set<String> directChildren = new HashSet<>();

		private Set<String> realDirectChildren = new HashSet<>();
		/** 这个unit最终会影响的公司 **/
		private Set<String> allChildren = new HashSet<>();

		private Set<String> cachePath = new HashSet<>();

		public Map<String, Long> getAllCompanyNum2IdMap() {
			return allCompanyNum2IdMap;
		}

		public Map<String, String> getAllCompanyNum2LongMap() {
			return allCompanyNum2LongMap;
		}

		//公司编码 => 公司id
		private Map<String, Long> allCompanyNum2IdMap = new HashMap<>();

		private Map<String, String> allCompanyNum2LongMap = new HashMap<>();

		/**
		 * Stays 0 until setCslscheme is called.
		 */
		private long cslscheme = 0L;

		public long getCslscheme() {
			return cslscheme;
		}

		public void setCslscheme(long cslscheme) {
			this.cslscheme = cslscheme;
		}

		/** 被投单位id **/
		public long getUnitId() {
			return unitId;
		}

		public void setUnitNum(String unitNum) {
			this.unitNum = unitNum;
		}

		/** 被投单位编码 **/
		public String getUnitNum() {
			return unitNum;
		}

		public String getUnitLongNum() {
			return unitLongNum;
		}

		public void setUnitLongNum(String unitLongNum) {
			this.unitLongNum = unitLongNum;
		}

		/** 持股单位**/
		public String getHolderNumber() {
			return holderNumber;
		}

		/** 可能有多条路径 **/
		public Set<WalkPath> getWalkPath() {
			return walkPath;
		}

		/** 这个公司直接影响的公司 **/
		public Set<String> getDirectChildren() {
			return directChildren;
		}

		public Set<String> getAllChildren() {
			return allChildren;
		}

		public Set<String> getRealDirectChildren() {
			return realDirectChildren;
		}

		public Set<String> getCachePath() {
			return cachePath;
		}

		public UnitHolderRelaInfo
				(long unitId,String unitNum, String holderNumber) {
			super();

			this.holderNumber=holderNumber;
			this.unitNum=unitNum;
			this.unitId = unitId;
		}

		/**
		 * Because equality uses only the path string, adding an existing path is ignored and the
		 * first scale and cycle flag are kept.
		 */
		public void addWalkPath(String path,BigDecimal scale,boolean isCyclePath){
			walkPath.add( new WalkPath(path,scale,isCyclePath));
		}

		@Override
		public String toString() {
			return ToStringHelper.deepToString(this);
		}
	}
	
	public Map<String, UnitHolderRelaInfo> getHoldingNumMapRelaInfos() {
		return holdingNumMapRelaInfos;
	}

	public static class WalkPath{
		/** 路径**/
		private String path;
		/** 最终对大单位的比率**/
		private BigDecimal scale;
		
		/** 是否有环路 **/
		private boolean isCyclePath=false;
		
		
		public String getPath() {
			return path;
		}
		public BigDecimal getScale() {
			return scale;
		}
		public boolean isCyclePath() {
			return isCyclePath;
		}
		
		WalkPath(String path, BigDecimal scale,boolean isCyclePath) {
			super();
			this.path = path;
			this.scale = scale;
			this.isCyclePath = isCyclePath;
		}	
		
		@Override
		public String toString() {
			return ToStringHelper.deepToString(this);
		}
		
		/**
		 * Only the path is hashed and compared, so two walks with the same path but different
		 * scale or cycle flag count as equal.
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(path).toHashCode();
		}
		@Override
		public boolean equals(Object other) {
			if(other==this){
				return true;
			}
			if(other instanceof WalkPath){
				WalkPath o = (WalkPath)other;
				return this.path.equals(o.path);
			}
			return false;
		}
		
	}

	public HashMultimap<Long, String> getScheme2OrgNums() {
		return scheme2OrgNums;
	}

	public void setScheme2OrgNums(HashMultimap<Long, String> scheme2OrgNums) {
		this.scheme2OrgNums = scheme2OrgNums;
	}

	public String getOrgUnitNumber() {
		return orgUnitNumber;
	}

	public void setOrgUnitNumber(String orgUnitNumber) {
		this.orgUnitNumber = orgUnitNumber;
	}
}
