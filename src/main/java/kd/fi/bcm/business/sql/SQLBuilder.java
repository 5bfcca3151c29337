/*
 * Holds the parameters of one dimensional data query and only stores them for other code to read
 * back. These are the cube catalog given at construction, selected dimension fields, per-dimension
 * member-value filters, predicate filters keyed by dimension, measure fields, a row limit and
 * several boolean switches. addFilter decides where a value filter lives: most go into the ordered
 * pair list read by getFilter and getFilters, but an internal-company filter with more than 5000
 * values becomes a lazy predicate instead. Selected fields and measures reject duplicates with
 * MDQueryException, and checkSelf throws unless the catalog is non-empty and at least one field is
 * selected.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.sdk.annotation.SdkDeprecated;

public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructor; checkSelf rejects an empty value.
     */
    private String _cubecatalog;

    /**
     * Insertion order is kept and becomes the order returned by getSelectField; addSelectField
     * keeps entries unique.
     */
    private List<String> selector = new LinkedList();// 需要查询的维度字段
    /**
     * Pairs of dimension key and member values; addFilter can store several pairs for one key, and
     * getFilter returns only the first of them.
     */
    private List<Pair<String, String[]>> filter = new ArrayList();// 过滤条件
    /**
     * Maps a dimension key to a set of predicate filters, filled by addLazyFilter and by addFilter
     * for large internal-company value sets; reset does not clear it.
     */
    private Map<String, Set<ISqlLazyFilter>> lazyFilter = new HashMap<String, Set<ISqlLazyFilter>>(8);
    private List<String> measures = new LinkedList();// 查询的数值字段
    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int top = -1;
    private boolean isIncludeNull = false;// 是否包含NULL
    private boolean excludeNullData = false;// 排除空值数据
    private boolean isCancel = false;
    private boolean isOnlyNumber = false;
    /**
     * 是否排除动态值数据
     */
    private boolean excludeDynaData = false;

    // 是否排除空值&默认值数据；false:包含
    private boolean excludeNullOrDefault = false;

    // 是否处理父子关系。true处理，false:不处理
    private boolean isCheckPar_Son = true;

    private boolean includeDynamicMemberWhenNullFilter = false;

    @SdkDeprecated
    public SQLBuilder(String cubecatalog) {
        this._cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return this._cubecatalog;
    }

    public boolean isExcludeNullData() {
        return this.excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter(){
        return includeDynamicMemberWhenNullFilter;
    }

    protected final static Log log = LogFactory.getLog(SQLBuilder.class);

    /**
     * 添加查询的维度字段
     *
     * @param dimKeys 查询的维度字段,维度标识
     */
    @SdkDeprecated
    public void addSelectField(String... dimKeys) {
        // Each key is checked against fields already added, including earlier ones from this same
        // call: addSelectField("a", "a") adds "a" and then throws on the second one, leaving the
        // first in place.
        for (String f : dimKeys) {
            if (selector.contains(f)) {
                throw new MDQueryException(
						String.format("set repeated field:%s", f));
			}

			selector.add(f);
		}
	}

	/**
	 * 获取设置的维度标识
	 *
	 * @return dimNum
	 */
	@SdkDeprecated
	public String[] getSelectField() {
		return selector.toArray(new String[0]);
	}

	/**
	 * 添加过滤条件
	 *
	 * @param dimKey 过滤维度
	 * @param values 过滤的维度值数组
	 */
	@SdkDeprecated
	public void addFilter(String dimKey, String... values) {
		// Only the internal-company dimension with more than 5000 values takes the lazy path: 5001
		// values become a predicate, while 5000 stay a pair. A filter routed this way is not seen
		// by getFilter, containFilter or getFilters.
		if (SysDimensionEnum.InternalCompany.getNumber().equals(dimKey)
				&& values.length > 5000) {
			// Copying into a HashSet drops duplicate values and lets the predicate use hash
			// lookups instead of scanning the array.
			Set<String> vs = new HashSet<>(Arrays.asList(values));
			this.addLazyFilter(dimKey, vs::contains);
            String msg = ThrowableHelper.generateThreadStackTraceMessageInfo(12);
            // Logs "big query:" plus the text from ThrowableHelper at info level on every such
            // call.
            log.info("big query:" + msg);
        } else {
            filter.add(Pair.onePair(dimKey, values));
        }
    }

    /**
     * 添加前置过滤组装
     *
     * @param dimKey 过滤维度标识
     * @param filter 过滤函数，使用过程中将对符合条件的数据进行过滤
     */
    public void addLazyFilter(String dimKey, ISqlLazyFilter filter) {
        // compute creates the set for the first filter on a key and adds to it afterwards: two
        // distinct filters for one key give a set of two, while the same instance added twice is
        // kept once.
        lazyFilter.compute(dimKey, (k, v) -> {
            Set<ISqlLazyFilter> set = null;
            if (v == null ){
                set = new HashSet<>();
                set.add(filter);
            } else {
                set = v;
                set.add(filter);
            }
            return set;
        });
    }

    /**
     * Returns the live map, so changes made through it affect this builder.
     */
    public Map<String, Set<ISqlLazyFilter>> getLazyFilter(){
        return lazyFilter;
    }

    /**
     * Looks only at the pair list, so an internal-company filter stored lazily counts as absent.
     */
    public boolean containFilter(String dimKey) {
        return getFilter(dimKey) != null;
    }

    public void replaceOrAddFilter(String dimKey, String... values) {
        boolean isReplace = false;
        // Only the first pair for the key is replaced, keeping its key; any later pairs for the
        // same key stay untouched.
        for (int i = 0; i < filter.size(); i++) {
            if (dimKey.equals(filter.get(i).p1)) {
                filter.set(i, Pair.onePair(filter.get(i).p1, values));
                isReplace = true;
                break;
            }
        }
        // With no match the call goes through addFilter, so a large internal-company set can end
        // up as a lazy filter.
        if (!isReplace) addFilter(dimKey, values);
    }

    public void mergeOrAddFilter(String dimKey, Set<String> values) {
        boolean isReplace = false;
        for (int i = 0; i < filter.size(); i++) {
            if (dimKey.equals(filter.get(i).p1)) {
                // The caller's set receives the old values before conversion, so it holds the
                // union afterwards: old {a, b} merged with {b, c} gives {a, b, c}, in the set's
                // iteration order.
                values.addAll(Arrays.asList(filter.get(i).p2));
                filter.set(i, Pair.onePair(filter.get(i).p1, values.toArray(new String[0])));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) addFilter(dimKey,values.toArray(new String[0]));
    }

    /**
     * 获取设置的过滤条件
     *
     * @return <List<Pair<dimNum, dimMemberValues>>
     */
    @SdkDeprecated
    public List<Pair<String, String[]>> getFilters() {
        // Returns the internal list itself, so callers that change it change this builder.
        return filter;
    }

    public Pair<String,String[]> getFilter(String dimNum) {
        // Returns the first pair whose key equals dimNum, or null when none matches.
        return filter.stream().filter(f -> f.p1.equals(dimNum)).findFirst().orElse(null);
    }

    /**
     * 添加数字类型字段
     *
     * @param measures 指标字段，可设置了自己数据字段也可以使用系统默认如：FIELD_MONEY等
     */
    @SdkDeprecated
    public void addMeasures(String... measures) {

		// Uses the same duplicate rule as addSelectField: a repeated measure throws after the
		// earlier ones are already added.
		for (String m : measures) {
			if (this.measures.contains(m)) {
				throw new MDQueryException(String.format("set repeated measure:%s", m));
			}
			this.measures.add(m);
		}
	}

	/**
	 * 获取数字类型字段
	 *
	 * @return 数字类型字段
	 */
	@SdkDeprecated
	public String[] getMeasures() {
		// With no measures set, the default money field is returned alone, so the result always
		// holds at least one measure.
		return measures.isEmpty() ? new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()} : measures.toArray(new String[0]);
	}

	/**
	 * Clears only fields, filters and measures; lazy filters, the catalog, top and all flags keep
	 * their values.
	 */
	public void reset() {
		selector.clear();
		filter.clear();
		measures.clear();
	}

	public void checkSelf() {
		// Filters and measures are not required here; getMeasures supplies a default for the
		// latter.
		if (StringUtils.isEmpty(this._cubecatalog) || selector.isEmpty()) {
			throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
		}
	}

	public void clearSelectFields() {
		selector.clear();
	}

	public int getTop() {
		return top;
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

	@SdkDeprecated
	public void setTop(int top) {
		this.top = top;
	}

	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	@SdkDeprecated
	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	public void setCancel(boolean cancel) {
		isCancel = cancel;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}

	public boolean isExcludeDynaData() {
		return excludeDynaData;
	}

	public void setExcludeDynaData(boolean excludeDynaData) {
		this.excludeDynaData = excludeDynaData;
	}

	public boolean isCheckPar_Son() {
		return isCheckPar_Son;
	}

	public void setCheckPar_Son(boolean isCheckPar_Son) {
		this.isCheckPar_Son = isCheckPar_Son;
	}

	public boolean isExcludeNullOrDefault() {
		return excludeNullOrDefault;
	}

	public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
		this.excludeNullOrDefault = excludeNullOrDefault;
	}
}
