/*
 * Declares a cursor over multidimensional query rows, with access to values by column name,
 * merging of another result, and a default row check driven by CellSetResultSet.DataChecker.
 */
package kd.fi.bcm.business.sql;

import java.util.Map;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;

/**
 * 多维数据结果集：游标式逐行读取，关闭时释放资源。
 */
public interface IMDResultSet extends AutoCloseable {

    boolean next();

    void beforeFirst();

    int getFetchSize();

    boolean isEmpty();

    Row getRow();

    String getString(String colName);

    Object getOriginalValue(String colName);

    MDResultSetMetaData getMetaData();

    Map<String, Object> asMap();

    void merger(IMDResultSet rs);

    @Override
    void close();

    /**
     * 行是否有效。要求校验父子组织时，关联流程的数据只能在“上级_下级”组织上，其余流程只能在普通组织上。
     */
    default boolean isValidated(String modelNum, Row row, CellSetResultSet.DataChecker checker) {
        // A missing checker or a disabled check accepts every row.
        if (checker == null || !checker.isCheckPar_Son()) {
            return true;
        }
        // A row without an entity or a process column cannot be checked and passes.
        if (row.getColIndex(PresetConstant.ENTITY_DIM) == -1 || row.getColIndex(PresetConstant.PROCESS_DIM) == -1) {
            return true;
        }
        String entity = row.getString(PresetConstant.ENTITY_DIM);
        String process = row.getString(PresetConstant.PROCESS_DIM);
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(process);
        // An entity number containing an underscore counts as a parent_son organisation.
        boolean parSon = entity != null && entity.contains("_");
        // The row is valid when both agree: a relation process on A_B passes but on A fails, and a
        // non-relation process on A passes but on A_B fails.
        return rela == parSon;
    }
}
