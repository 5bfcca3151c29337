/*
 * Carries the inputs of one check run: model, scene, year, period, entity and currency as
 * id/number pairs, template ids with a number, a flag for including adjustments, a flag for
 * generating eliminations, and settings that can be filled in later. The constructor fixes the
 * core dimensions and creates the property map. Entity, templates, ic numbers, merge entity ids,
 * scheme id, diff pair, auto flag and execute type can be changed afterwards through setters.
 * Callers can attach extra values by key through put and get, and getCheckUpdateParam reads one of
 * them back.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.model.CheckUpdateParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 检查构造参数
 */
public class CheckParam implements Serializable {

	private static final long serialVersionUID = -7249420468980083313L;
	private Pair<Long, String> model;
	private Pair<Long, String> entity;
	private Pair<Long, String> scene;
	private Pair<Long, String> year;
	private Pair<Long, String> period;
	private Pair<Long, String> currency;
	private Pair<Long[], String> checkTmpl;// id+number
	private String[] icNumbers;
	private String elimType;
	private boolean isIncludeAdj;
	private boolean isGenerateElim;
	/**
	 * Holds extension values by string key. The constructor creates it empty, so put and get never
	 * meet a null map. Because the class is Serializable, every value stored here must itself be
	 * serializable for the object to serialize.
	 */
	private Map<String, Object> property;
	private CheckCreateTypeEnum createTypeEnum;
	private List<Long> mergeEntityIds;
	// 是否自动对账
	private String isAutoElim;
	private Long cslschemeId;

	// 差异类型和差异方式
	private Pair<DiffModeEnum, DiffMethodEnum> diffPair;

	/**
	 * Defaults to "0" and changes only through its setter. cslschemeId, mergeEntityIds and
	 * diffPair have no default and stay null until set.
	 */
	private String checkExecuteType = "0";

	/**
	 * The argument order differs from the field order: scene, year and period come before entity
	 * and currency. Since all of these are Pair<Long, String>, swapped arguments still compile.
	 */
	public CheckParam(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year,
			Pair<Long, String> period, Pair<Long, String> entity, Pair<Long, String> currency, boolean isIncludeAdj,
			boolean isGenerateElim, String[] icNumbers, String elimType, Pair<Long[], String> checkTmpl,
			CheckCreateTypeEnum createTypeEnum) {
		this.model = model;
		this.scene = scene;
		this.year = year;
		this.period = period;
		this.entity = entity;
		this.currency = currency;
		this.isIncludeAdj = isIncludeAdj;
		this.isGenerateElim = isGenerateElim;
		this.icNumbers = icNumbers;
		this.elimType = elimType;
		this.checkTmpl = checkTmpl;
		this.property = new HashMap<String, Object>();
		this.createTypeEnum = createTypeEnum;
		this.isAutoElim = "1"; //默认自动对账
	}

	public boolean isIncludeAdj() {
		return isIncludeAdj;
	}

	public Pair<Long, String> getEntity() {
		return entity;
	}

	public void setEntity(Pair<Long, String> entity) {
		this.entity = entity;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public Pair<Long, String> getScene() {
		return scene;
	}

	public Pair<Long, String> getYear() {
		return year;
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	public Pair<Long, String> getCurrency() {
		return currency;
	}

	public Pair<Long[], String> getCheckTmpl() {
		return checkTmpl;
	}

	public void setCheckTmpl(Pair<Long[], String> checkTmpl) {
		this.checkTmpl = checkTmpl;
	}

	public String getElimType() {
		return elimType;
	}

	public boolean isGenerateElim() {
		return isGenerateElim;
	}

	public void put(String key, Object value) {
		this.property.put(key, value);
	}

	/**
	 * The cast is unchecked and the type is inferred at the call site. A stored value of another
	 * type throws ClassCastException there, and a missing key returns null.
	 */
	public <T> T get(String key) {
		return (T) this.property.get(key);
	}

	public String[] getIcNumbers() {
		return this.icNumbers;
	}

	public void setIcNumbers(String[] icNumbers) {
		this.icNumbers = icNumbers;
	}

	public CheckCreateTypeEnum getCreateTypeEnum() {
		return createTypeEnum;
	}

    public List<Long> getMergeEntityIds() {
        return mergeEntityIds;
    }

    public void setMergeEntityIds(List<Long> mergeEntityIds) {
        this.mergeEntityIds = mergeEntityIds;
    }

	public String getIsAutoElim() {
		return isAutoElim;
	}

	public void setIsAutoElim(String isAutoElim) {
		this.isAutoElim = isAutoElim;
	}

	public Long getCslschemeId() {
		return cslschemeId;
	}

	public void setCslschemeId(Long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}

	public Pair<DiffModeEnum, DiffMethodEnum> getDiffPair() {
		return diffPair;
	}

	public void setDiffPair(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
		this.diffPair = diffPair;
	}

	/**
	 * Returns null unless a caller has first used put to store a CheckUpdateParam under the key
	 * updateParam. A value of another type stored there fails with ClassCastException on return.
	 */
	public CheckUpdateParam getCheckUpdateParam() {
		return get("updateParam");
	}

    public String getCheckExecuteType() {
        return checkExecuteType;
    }

    public void setCheckExecuteType(String checkExecuteType) {
        this.checkExecuteType = checkExecuteType;
    }

}
