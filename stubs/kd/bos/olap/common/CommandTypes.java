/*
 * Stand-in for the OLAP server's command actions (kd.bos.olap): what a metadata command does to
 * its target.
 */
package kd.bos.olap.common;

public enum CommandTypes {
    create,
    alter,
    drop,
    repair
}
