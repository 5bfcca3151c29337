/*
 * Indexes a scheme's single-dimension mappings two ways: a Guava table by source and target
 * dimension item, and lists by target dimension number in the order added. addSingleRelation fills
 * both indexes, and the lookups read the table. The nested classes carry the dimensions, default
 * members and per-mapping data. The combined-mapping dimension maps are returned live for callers
 * to fill.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

/**
 * The dimension mappings of a scheme: the single-dimension mappings (one source dimension to one
 * target dimension, by row source and column target), and the source and target dimensions that
 * the combined mappings use.
 */
public class DimMappedRelation {

    /**
     * Row and column keys compare by MappedDimItem.equals, that is by id and number only.
     */
    private final Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> singleMappedRelationPair =
            HashBasedTable.create();
    /**
     * The LinkedHashMap keeps target dimensions in the order their first mapping was added.
     */
    private final Map<String, List<SingleDimRelationPair>> tarDim2Pairs = new LinkedHashMap<>(16);
    private final MultiDimRelaionPair multiDimRelaionPair = new MultiDimRelaionPair();

    public void addSingleRelation(SingleDimRelationPair pair) {
        // A pair with the same source and target items replaces the earlier one in the table,
        // while the target list keeps both.
        singleMappedRelationPair.put(pair.getSourceDimItem().getDimItem(), pair.getTargetDimItem().getDimItem(), pair);
        tarDim2Pairs.computeIfAbsent(pair.getTargetDimItem().getDimItem().getNumber(), k -> new ArrayList<>(2)).add(pair);
    }

    public Table<MappedDimItem, MappedDimItem, SingleDimRelationPair> getSingleMappedRelationPair() {
        return singleMappedRelationPair;
    }

    /**
     * Single-dimension mappings by target dimension number, in mapping sequence.
     */
    public Map<String, List<SingleDimRelationPair>> getTarDim2Pairs() {
        return tarDim2Pairs;
    }

    public MultiDimRelaionPair getMultiDimRelaionPair() {
        return multiDimRelaionPair;
    }

    /**
     * The single-dimension mapping whose source dimension has this id; the first in sequence when
     * there are several, null when there is none.
     */
    public SingleDimRelationPair getSingeDimRelationByDimId(long dimId) {
        // Only the first source row with a matching id is examined; rows whose id is null are
        // skipped.
        for (Map.Entry<MappedDimItem, Map<MappedDimItem, SingleDimRelationPair>> row : singleMappedRelationPair.rowMap().entrySet()) {
            if (row.getKey().getId() != null && row.getKey().getId() == dimId) {
                SingleDimRelationPair first = null;
                for (SingleDimRelationPair p : row.getValue().values()) {
                    // Strict less-than keeps the first pair met when two seqs tie. For targets
                    // with seqs 3 and 1, the pair with seq 1 is returned.
                    if (first == null || p.getSeq() < first.getSeq()) {
                        first = p;
                    }
                }
                return first;
            }
        }
        return null;
    }

    /**
     * The single-dimension mapping from the source dimension number to the target dimension
     * number, or null.
     */
    public SingleDimRelationPair getSingleDimRelaBySrcAndTargDim(String srcDim, String targDim) {
        // Compares by dimension numbers, not ids, and returns the first match met while iterating
        // the table.
        for (SingleDimRelationPair p : singleMappedRelationPair.values()) {
            if (p.getSourceDimItem().getDimItem().getNumber().equals(srcDim)
                    && p.getTargetDimItem().getDimItem().getNumber().equals(targDim)) {
                return p;
            }
        }
        return null;
    }

    /**
     * A mapped dimension with its default members.
     */
    public static class DimAndDefValRela {

        private final MappedDimItem dimItem;
        /**
         * Handed out as the live list, so addDefVal and callers of getDefVals change the same
         * list.
         */
        private final List<MappedDefaultVal> defVals = new ArrayList<>(2);

        public DimAndDefValRela(MappedDimItem dimItem) {
            this.dimItem = dimItem;
        }

        public MappedDimItem getDimItem() {
            return dimItem;
        }

        public List<MappedDefaultVal> getDefVals() {
            return defVals;
        }

        public void addDefVal(MappedDefaultVal val) {
            defVals.add(val);
        }
    }

    /**
     * One single-dimension mapping (a bcm_isdimmap row of the simple type).
     */
    public static class SingleDimRelationPair {

        /**
         * All fields are final, so a pair can't change after construction.
         */
        private final long dimMappedId;
        private final int mappedType;
        private final int seq;
        private final DimAndDefValRela sourceDimItem;
        private final DimAndDefValRela targetDimItem;

        public SingleDimRelationPair(long dimMappedId, int mappedType, int seq, DimAndDefValRela sourceDimItem,
                DimAndDefValRela targetDimItem) {
            this.dimMappedId = dimMappedId;
            this.mappedType = mappedType;
            this.seq = seq;
            this.sourceDimItem = sourceDimItem;
            this.targetDimItem = targetDimItem;
        }

        public long getDimMappedId() {
            return dimMappedId;
        }

        /**
         * The mapping type code of the dimension mapping (DimMappTypeEnum).
         */
        public int getMappedType() {
            return mappedType;
        }

        public int getSeq() {
            return seq;
        }

        public DimAndDefValRela getSourceDimItem() {
            return sourceDimItem;
        }

        public DimAndDefValRela getTargetDimItem() {
            return targetDimItem;
        }
    }

    /**
     * The source and target dimensions of the combined mappings, by dimension id.
     */
    public static class MultiDimRelaionPair {

        /**
         * Both maps are handed out live and are filled by callers; nothing in this class adds to
         * them.
         */
        private final Map<Long, MappedDimItem> sourceDimMap = new HashMap<>(16);
        private final Map<Long, MappedDimItem> targetDimMap = new HashMap<>(16);

        public Map<Long, MappedDimItem> getSourceDimMap() {
            return sourceDimMap;
        }

        public Map<Long, MappedDimItem> getTargetDimMap() {
            return targetDimMap;
        }
    }
}
