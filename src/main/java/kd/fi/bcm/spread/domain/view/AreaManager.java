/*
 * Keeps a report's data areas in a set that callers fill in place; the linked set keeps layout
 * order and holds each area only once.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The data areas of a report, in the order they were laid out.
 */
public class AreaManager {

    private final Set<PositionInfo> postionInfoSet = new LinkedHashSet<>(4);

    public Set<PositionInfo> getPostionInfoSet() {
        return postionInfoSet;
    }
}
