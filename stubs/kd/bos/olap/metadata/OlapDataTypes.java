/*
 * Stand-in for the OLAP server's measure data types (kd.bos.olap). A measure without a data type
 * holds decimals; an int64 measure holds whole numbers.
 */
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    int64
}
