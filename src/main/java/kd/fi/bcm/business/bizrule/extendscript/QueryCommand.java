/*
 * Extends EdQueryComInfo with four additions: a comparison operator per dimension, the fixed
 * dimension members used on save, a custom filter and the rule's outline. The operators are copied
 * from the constructor's map. getFixDims returns the live map that callers fill in, and
 * ExtendResultSet.save passes it to the SaveCommand.
 */
package kd.fi.bcm.business.bizrule.extendscript;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 业务规则拓展数据查询命令。除查询条件外还带着维度比较符（in、not in、like...）、规则的背景（outline）
 * 以及保存时固定的上下文维度成员。
 */
public class QueryCommand extends EdQueryComInfo {
    private static final long serialVersionUID = 1L;

    /** 维度编码 -> 比较符 */
    private final Map<String, String> dimQcpMap = new HashMap<>(16);
    /** 保存时固定的维度：维度编码 -> 成员编码 */
    private final Map<String, String> fixDims = new HashMap<>(16);
    private final QFilter customFilter;
    /**
     * The outline is transient, so it is dropped when the command is serialised.
     */
    private final transient IOutline outline;

    public QueryCommand(String showNumber, String extGroup, String datamodel, IOutline outline,
                        Map<String, String> dimQcpMap, QFilter customFilter) {
        super(showNumber, extGroup, datamodel);
        this.outline = outline;
        this.customFilter = customFilter;
        // A null operator map leaves the command with an empty one.
        if (dimQcpMap != null) {
            this.dimQcpMap.putAll(dimQcpMap);
        }
    }

    public Map<String, String> getDimQcpMap() {
        return dimQcpMap;
    }

    public Map<String, String> getFixDims() {
        return fixDims;
    }

    public IOutline getOutline() {
        return outline;
    }

    @Override
    public QFilter getCustomFilter() {
        return customFilter;
    }
}
