/*
 * Stand-in for the platform's state of a tree control: the nodes checked, opened and focused.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TreeState {

    final List<String> checkedNodeIds = new ArrayList<>();
    final Set<String> expandedNodeIds = new LinkedHashSet<>();
    String focusNodeId;

    public List<String> getCheckedNodeIds() {
        return new ArrayList<>(checkedNodeIds);
    }
}
