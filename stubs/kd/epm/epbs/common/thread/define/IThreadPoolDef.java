/*
 * Stand-in for the thread-pool definition contract of the platform's EPM base module
 * (kd.epm.epbs). A definition names its pool through toString() (an enum constant's name).
 */
package kd.epm.epbs.common.thread.define;

public interface IThreadPoolDef {

    Integer getDefaultMaxPoolSize();

    Integer getDefaultCorePoolSize();

    boolean isIgnore();
}
