/*
 * Insertion-ordered collection of dimensions for a float-scope input, plus a shared empty
 * instance; null adds are ignored and duplicates collapse by Dimension equality.
 */
package kd.fi.bcm.business.adjust.inputReader;

import com.google.common.base.Joiner;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * @Description 多维度节点
 *
 */
public class MutiDimensionNode {

    /**
     * Shared instance: a dimension added to it through addDimension is seen by every caller of
     * getEmptyNode.
     */
    private static final MutiDimensionNode EMPTY_NODE = new MutiDimensionNode();
    private final Set<Dimension> mutiDimensionSet = new LinkedHashSet<>(16);

    public static MutiDimensionNode getEmptyNode() {
        return EMPTY_NODE;
    }


    public void addDimension(Dimension dimension) {
        if (dimension == null) return;
        this.mutiDimensionSet.add(dimension);
    }

    public Set<Dimension> getMutiDimensionSet() {
        return mutiDimensionSet;
    }


    @Override
    public String toString() {
        // Numbers pass through a plain set, so the text need not follow insertion order and
        // repeated numbers show once; dimensions A and B may give "A,B" or "B,A".
        return Joiner.on(",").join(mutiDimensionSet.stream().map(Dimension::getNumber).collect(Collectors.toSet()));
    }
}
