/*
 * Stand-in for the platform's metadata base: anything that has a name.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
