/*
 * Stand-in for the OLAP server's command base (kd.bos.olap): the properties a command carries beside its own settings.
 */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public abstract class CommandInfo {

    private final PropertyBag properties = new PropertyBag();

    public PropertyBag getProperties() {
        return properties;
    }
}
