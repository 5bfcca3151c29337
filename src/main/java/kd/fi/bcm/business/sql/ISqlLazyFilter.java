/*
 * A single test on one column value that returns true to keep the row; CellSetResultSet keeps a
 * set of these per column.
 */
package kd.fi.bcm.business.sql;

/**
 * 多维查询的延迟过滤：结果取回后按列值逐行判断是否保留。
 */
@FunctionalInterface
public interface ISqlLazyFilter {

    boolean filter(String value);
}
