/*
 * Stand-in for the thread pools that the platform's EPM base module (kd.epm.epbs) defines.
 */
package kd.epm.epbs.common.thread.define;

public enum EpbsThreadPoolDefEnum implements IThreadPoolDef {
    EPBS_COMMON(16, 16);

    private final Integer defaultCorePoolSize;
    private final Integer defaultMaxPoolSize;

    EpbsThreadPoolDefEnum(int defaultCorePoolSize, int defaultMaxPoolSize) {
        this.defaultCorePoolSize = defaultCorePoolSize;
        this.defaultMaxPoolSize = defaultMaxPoolSize;
    }

    @Override
    public Integer getDefaultMaxPoolSize() {
        return defaultMaxPoolSize;
    }

    @Override
    public Integer getDefaultCorePoolSize() {
        return defaultCorePoolSize;
    }

    @Override
    public boolean isIgnore() {
        return false;
    }
}
