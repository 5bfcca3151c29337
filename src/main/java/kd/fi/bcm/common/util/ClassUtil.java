package kd.fi.bcm.common.util;

/**
 * Whether the OLAP client library on the class path offers features.
 */
public class ClassUtil {

    private ClassUtil() {
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name, false, ClassUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the client can lock data (it has the data lock metadata). */
    public static boolean isDataLockJarVersion() {
        return hasClass("kd.bos.olap.dataSources.AggShieldRuleDataPartitionMetadataItem");
    }

    /** Whether the client keeps slowly changing members (internal company versions). */
    public static boolean isICVersionJarVersion() {
        return hasClass("kd.bos.olap.dataSources.SlowEvolvingProfileMetadataItem");
    }
}
