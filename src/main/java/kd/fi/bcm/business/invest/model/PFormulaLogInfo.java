/*
 * Builds a per-thread tree of P-formula trace nodes. createLogPoint pushes a new node whose parent
 * is the current node, and removeLogPoint pops back to that parent and returns the finished node.
 * Each node records child formulas per period under its key. toString renders the node first and
 * then its nested nodes recursively.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.util.CollectionUtil;

public class PFormulaLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<PFormulaLogInfo> tl = new ThreadLocal<>();

    /**
     * Defaults to 1, so the key is p1 until setIndex changes it.
     */
    private int index = 1;

    private String key;

    private String uuid;

    private PFormulaLogInfo parent;

    private final Map<String, PChildFormulaLogInfo> childExpressMap = new LinkedHashMap<>();

    private final Set<PFormulaLogInfo> childPFormulaLogList = new LinkedHashSet<>();

    /**
     * Registers itself with the parent so that the parent's toString includes this node.
     */
    PFormulaLogInfo(PFormulaLogInfo parent) {
        if (parent != null) {
            this.parent = parent;
            this.parent.childPFormulaLogList.add(this);
        }
    }

    public static PFormulaLogInfo get() {
        return tl.get();
    }

    public static void createLogPoint() {
        // Each call must be paired with removeLogPoint on the same thread to restore the previous
        // node.
        tl.set(new PFormulaLogInfo(tl.get()));
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public static PFormulaLogInfo removeLogPoint() {
        // Needs a current node created by createLogPoint on this thread.
        PFormulaLogInfo curLogInfo = tl.get();
        // Popping the outermost node sets the thread value to null.
        tl.set(curLogInfo.getParent());
        return curLogInfo;
    }

    public void addChildFormulaLog(String periodNum, String childFormula) {
        // The entry key combines this node's key and the period, e.g. key p2 with period M01 gives
        // p2(M01). Because the key is fixed when the entry is added, a later setIndex does not
        // rename it.
        getChildExpressMap().put(
                String.format("%s(%s)", this.getKey(), periodNum),
                new PChildFormulaLogInfo().setFormula(childFormula)
        );
    }

    public Map<String, PChildFormulaLogInfo> getChildExpressMap() {
        return childExpressMap;
    }

    public PFormulaLogInfo getParent() {
        return parent;
    }

    /**
     * Acts on the current thread's node and does nothing when there is none.
     */
    public static void setIndex(int index) {
        if (PFormulaLogInfo.get() != null) {
            PFormulaLogInfo.get().index = index;
            // Clearing key forces getKey to rebuild it from the new index.
            PFormulaLogInfo.get().key = null;
        }
    }

    public String getKey() {
        if (this.key == null) {
            this.key = "p" + index;
        }
        return this.key;
    }

    @Override
    public String toString() {
        final StringBuilder sj = new StringBuilder();
        sj.append(
                String.format(ResManager.loadKDString("%s分段因子", "PFormulaLogInfo_2", "fi-bcm-business"), getKey())
        ).append("\n");
        this.childExpressMap.forEach((k, childLogInfo) -> {
            sj.append("=").append(Optional.ofNullable(k).orElseGet(() -> "null")).append("\n");
            sj.append("=").append(Optional.ofNullable(childLogInfo.getFormula()).orElseGet(() -> "null")).append("\n");
            sj.append("=").append(
                    Optional.ofNullable(childLogInfo.getEvalExpress()).orElseGet(() -> "null")
            ).append("=").append(
                    Optional.ofNullable(childLogInfo.getVal()).orElseGet(() -> "null")
            ).append("\n");
        });
        // Nested nodes follow this node's own entries, and each is followed by a blank line.
        if (!CollectionUtil.isEmpty(childPFormulaLogList)) {
            for (PFormulaLogInfo pFormulaLogInfo : childPFormulaLogList) {
                sj.append(pFormulaLogInfo.toString()).append("\n");
            }
        }
        return sj.toString();
    }
}
