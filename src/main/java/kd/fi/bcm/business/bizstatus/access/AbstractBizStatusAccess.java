/*
 * Gives status accessors a shared base that records which cell member combinations they flag. A
 * combination is a map from dimension number to member number, packed into a string key by the key
 * packer held in the context's query info. checkSingle runs the subclass test in doCheckSingle
 * and, on true, records the key in the match list; colors and second-pass keys go into their own
 * collections, each created on first use. perPareData is the entry point for the doPrePareData
 * hook, and the lookup helpers resolve members of the query's fixed dimensions within the query's
 * model. Every method that reads _ctx needs it set, which the no-argument constructor leaves
 * undone.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractBizStatusAccess implements IBizStatusAccess {
	
	/**
	 * Shared with the other accessors built for the same query; stopPreData writes into it.
	 */
	protected BizStatusContext _ctx;
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

	/**
	 * Packed keys in the order they were marked; being a list, marking the same combination twice
	 * stores the key twice.
	 */
	private List<String> matchKey;
	private List<String> twiceMatchKey;
	/**
	 * Color per packed key; a later put for the same key replaces the earlier color.
	 */
	private Map<String, String> specialColor;
	
	public AbstractBizStatusAccess(BizStatusContext ctx) {
		_ctx = ctx;
	}
	
	public AbstractBizStatusAccess(){
	}

	public void mark(Map<String, String> membs, String color) {
		String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
		getMatchKey().add(key);
		// A null color leaves any color already stored for this key in place.
		if(color != null)
			getSpecialColor().put(key, color);
	}
	/**
	 * Records the key only in the second list; the first list and the colors are untouched.
	 */
	public void twiceMark(Map<String, String> membs) {
		String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
		getTwiceMatchKey().add(key);
	}
	
	public void mark(Map<String, String> membs) {
		mark(membs, null);
	}
	
	/**
	 * Colors a combination without marking it, so the key may be absent from the match list.
	 */
	public void setColor(Map<String, String> membs, String color) {
		String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
		getSpecialColor().put(key, color);
	}

	@Override
	public List<String> getMatchKey() {
		// Returns the live list, so additions made through mark are seen by every later caller.
		if (matchKey == null) {
			matchKey = new ArrayList<String>(10);
		}
		return matchKey;
	}
	
	public List<String> getTwiceMatchKey() {
		if (twiceMatchKey == null) {
			twiceMatchKey = new ArrayList<String>(10);
		}
		return twiceMatchKey;
	}
	
	@Override
	public Map<String, String> getSpecialColor() {
		if (specialColor == null) {
			specialColor = new HashMap<String, String>(16);
		}
		return specialColor;
	}


	@Override
	public void perPareData() {
		// 关于这里，是否还是需要两个状态
		// 一个是，进入之前后是否需要处理数据
		// 二是否需要添加一个map字段，来避免多个访问器之间数据错乱的问题。
		// 是否需要在AbstractBizStatusAccess来实现一些数据的存放处理
		doPrePareData();

	}

	/**
	 * Does nothing by default; subclasses override it to load what their checks need.
	 */
	protected void doPrePareData() {
	}

	@Override
	public boolean checkSingle(Map<String, String> comb) {
		// Marks with no color, so only the key is recorded.
		boolean mark = doCheckSingle(comb);
		if (mark) {
			mark(comb);
		}
		return mark;

	}

	/**
	 * 执行单个检查。
	 * 
	 * @param comb
	 * @return true - 添加标签
	 */
	protected boolean doCheckSingle(Map<String, String> comb) {
		// Default answer, under which the accessor marks nothing.
		return false;
	}

	@Override
	public void beforeCheckSingle(Map<String, String> comb) {
	}
	
	public Map<String, String> getFixDimension() {
		return _ctx.getQueryCommandInfo().getFixDimension();
	}
	
	/**
	 * Yields null, not an error, when the dimension is not fixed in the query.
	 */
	protected String getMemberNumber(String dimNumber) {
		if (getFixDimension().containsKey(dimNumber)) {
			return getFixDimension().get(dimNumber);
		}
		return null;
	}

	/**
	 * Yields 0 when the dimension is not fixed.
	 */
	protected long getMemberId(String dimNumber) {
		if (getFixDimension().containsKey(dimNumber)) {
			return getMemberId(dimNumber, getFixDimension().get(dimNumber));
		}
		return 0;
	}

	protected long getMemberId(String dimNumber, String memNum) {
		return this.getMember(dimNumber, memNum).getId();
	}

	protected IDNumberTreeNode findNodeById(String dimnum, long id) {
		return BcmThreadCache.findNodeById(_ctx.getQueryCommandInfo().getModelNumber(), dimnum, id);
	}

	protected IDNumberTreeNode getMemberFromFixDim(String dimNumber) {

		if (getFixDimension().containsKey(dimNumber)) {
			return getMember(dimNumber, getFixDimension().get(dimNumber));
		}
		return null;

	}
	
	protected IDNumberTreeNode getMember(String dimNumber, String memNum) {
		return BcmThreadCache.findMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), dimNumber, memNum);
	}
	
	protected long getModelId() {
		return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
	}

	/**
	 * Memoized per thread under the "on" prefix plus the given number, so one thread resolves each
	 * entity number once; the result is the number of the member found in the entity dimension.
	 */
	public String getOrgRealNum(String par_sonNum) {
		return ThreadCache.get("on" + par_sonNum, () -> {
			return MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(),
					DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber();
		});
	}

	/**
	 * Flags the context to stop preparation and records this accessor's status code as the cause.
	 */
	public void stopPreData(){
		_ctx.setStopPreData(true);
		_ctx.setStopBizCode(this.getStatusCode());
	}

}
