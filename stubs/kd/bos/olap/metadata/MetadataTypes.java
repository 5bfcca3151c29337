/*
 * Stand-in for the OLAP server's metadata kinds (kd.bos.olap): what a metadata command targets.
 */
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube,
    Dimension,
    Measure,
    Member,
    AggFactor,
    AggShieldRule,
    CubeLockRule,
    CubeDataScope,
    Partition,
    PiecewiseExpression,
    Tag
}
