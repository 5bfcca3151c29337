/*
 * Stand-in for the serialization helper of the platform's EPM base module (kd.epm.epbs); hands
 * on to the project's own ObjectSerialUtil so that both read the same form.
 */
package kd.epm.epbs.common.util;

public class ObjectSerialUtil {

    public static Object deSerializedBytes(String serialized) {
        return kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(serialized);
    }
}
