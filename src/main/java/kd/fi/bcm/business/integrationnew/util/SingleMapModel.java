/*
 * Builds and caches member-level lookup tables that translate dimension members between a source
 * and a target model, using mapping rows fetched through the integration context and a query
 * helper. The build methods fill the tables per dimension and return early for a dimension that
 * already has rows, so the matching build must run before a getter, which otherwise gives null or
 * an empty row. buildTar and buildEntityTar fill the target-to-source tables, with buildEntityTar
 * sending account-book rows to a separate map, while the two buildSrc overloads fill the
 * source-to-target table. Getters hand out live row views or the internal table itself, not
 * copies.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public class SingleMapModel {
    /**
     * Supplies dimension items, the mapped relation, custom parameters and the current
     * organisation to the build methods.
     */
    protected IIntegrateContext _ctx;

    /**
     * 【源】成员排关系 <源维度，<源成员，对应目标的值>>
     */
    private Table<String, String, Pair<Long, String>> srcMapTargMemb;

    /**
     * 【目标】成员排关系 <目标维度，<目标成员，对应源的值>>
     */
    private Table<String, String, Pair<Long, String>> tarMapsrcMemb;

    /**
     * 账簿专用【目标】成员=》对应源的值
     */
    private Map<String, Pair<Long, String>> tarMapsrcMemb4book;

    /**
     * Filled only by buildEntityTar for AccountBook pairs, keyed by target member number; the
     * internal map itself is returned, so later puts show through it.
     */
    public Map<String, Pair<Long, String>> getTarMapsrcMemb4book() {
        return tarMapsrcMemb4book;
    }

    /**
     * 【目标】成员多排关系
     * <目标维度与【源】模型关联的维度，<目标成员，对应【源】模型的值>>
     */
    private Table<Pair<String, String>, String, Pair<Long, String>> tarMapMultiSrcMemb;

    public SingleMapModel(IIntegrateContext ctx) {
        this._ctx = ctx;
        srcMapTargMemb = HashBasedTable.create();
        tarMapsrcMemb = HashBasedTable.create();
        tarMapsrcMemb4book = new HashMap<>(16);
        tarMapMultiSrcMemb = HashBasedTable.create();
    }

    /**
     * Fills the target-to-source tables for one target dimension, with one query per mapped
     * relation pair; pairs that are null or have mapping id 0 are skipped. It returns at once when
     * tarMapsrcMemb already has a row for the dimension.
     */
    public void buildTar(long dimId) {
        MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);
        if (tarMapsrcMemb.containsRow(dimitem.getNumber())) {
            return;
        }
        List<DimMappedRelation.SingleDimRelationPair> relationPairList = _ctx.getMappedRelation().getTarDim2Pairs().get(dimitem.getNumber());
        relationPairList.forEach(pair -> {
            if (pair == null || pair.getDimMappedId() == 0) {
                return;
            }
            // 目标反查源
            String selector = "targmembnumber,srcmembnumber,targmembid,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid, pubmappingid";
            // Mapping rows for this pair, narrowed by the exAttrMap custom parameter and the
            // target dimension number; the selector names the columns read when the tables are
            // filled.
            List<DynamicObject> ds = IntegrationUtil.queryExMemberMapped(pair.getDimMappedId(), selector, (Map) _ctx.getCustomParam("exAttrMap"), dimitem.getNumber());
            buildTarMapSrcMemb(dimitem, pair.getSourceDimItem().getDimItem().getNumber(), ds);
        });
    }

    /**
     * 实体 反映射单独处理
     */
    public void buildEntityTar(long dimId) {
        MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);
        if (tarMapsrcMemb.containsRow(dimitem.getNumber())) {
            return;
        }
        List<DimMappedRelation.SingleDimRelationPair> relationPairList = _ctx.getMappedRelation().getTarDim2Pairs().get(dimitem.getNumber());
        relationPairList.forEach(pair -> {
            if (pair == null || pair.getDimMappedId() == 0) {
                return;
            }
            // 目标反查源
            String selector = "targmembnumber,srcmembnumber,targmembid,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid, pubmappingid";
            List<DynamicObject> ds = IntegrationUtil.queryExMemberMapped(pair.getDimMappedId(), selector, (Map) _ctx.getCustomParam("exAttrMap"), dimitem.getNumber());
            // Account-book pairs go only into tarMapsrcMemb4book and add no row to tarMapsrcMemb,
            // so the guard above does not stop a later call from querying them again.
            if ("AccountBook".equals(pair.getSourceDimItem().getDimItem().getNumber())) {
                // 账簿维度要特殊处理
                for (DynamicObject obj : ds) {
                    String targmembnumber = obj.getString("targmembnumber");
                    // A wildcard target member also registers the organisation's number, the org
                    // pair's p2, against the book found for it; when no book is found, nothing
                    // extra is stored.
                    if ("*".equals(targmembnumber)) {
                        DynamicObject book = IntergrationUtil.getBook(_ctx.getOrg().p2);
                        if (book != null) {
                            tarMapsrcMemb4book.put(_ctx.getOrg().p2, Pair.onePair(book.getLong("id"), book.getString("number")));
                        }
                    }
                    // Runs for every row, the wildcard included, so the map can hold both the "*"
                    // key and the organisation key; a repeated target number keeps the last row's
                    // source.
                    tarMapsrcMemb4book.put(obj.getString("targmembnumber"), Pair.onePair(obj.getLong("issinglemapentry.srcmembid"), obj.getString("issinglemapentry.srcmemnumber")));
                }
            } else {
                buildTarMapSrcMemb(dimitem, pair.getSourceDimItem().getDimItem().getNumber(), ds);
            }
        });
    }

    /**
     * 源往目标找
     */
    public void buildSrc(long dimId) {
        MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);
        if (srcMapTargMemb.containsRow(dimitem.getNumber())) {
            return;
        }
        QFBuilder qf = new QFBuilder();
        DimMappedRelation.SingleDimRelationPair sdp = _ctx.getMappedRelation().getSingeDimRelationByDimId(dimId);
        // With no single-dimension relation, or with mapping id 0, the dimension stays unloaded,
        // so a later call will try again.
        if (sdp == null || sdp.getDimMappedId() == 0) {
            return;
        }
        qf.add("dimmapid", "=", sdp.getDimMappedId());
        String dimNumber = sdp.getTargetDimItem().getDimItem().getNumber();
        // Rows are fetched by the target dimension number but are stored under the number of the
        // dimension looked up by dimId.
        List<DynamicObject> ds = IntegrationUtil.queryExMemberMapped(sdp.getDimMappedId(), null, null, dimNumber);
        buildSrcMapTargMemb(dimitem, ds);
    }

    /**
     * Keys each row by source member number under the given dimension; a source member that
     * appears twice keeps the target id and number of the last row.
     */
    private void buildSrcMapTargMemb(MappedDimItem dimitem, List<DynamicObject> ds) {
        for (DynamicObject obj : ds) {
            srcMapTargMemb.put(dimitem.getNumber(),
                    obj.getString("issinglemapentry.srcmemnumber"),
                    Pair.onePair(obj.getLong("targmembid"), obj.getString("targmembnumber")));
        }
    }

    /**
     * Unlike buildSrc(long), it has no already-loaded check, so calling it again rewrites the same
     * cells; it stores rows under the pair's source dimension number.
     */
    public void buildSrc(DimMappedRelation.SingleDimRelationPair sdp) {
        QFBuilder qf = new QFBuilder();
        if (sdp == null || sdp.getDimMappedId() == 0) {
            return;
        }
        qf.add("dimmapid", "=", sdp.getDimMappedId());
        // try-with-resources closes the DataSet after every row has been copied into the table.
        try (DataSet ds = IntegrationUtil.queryMemberMapped(qf, null)) {
            buildSrcMapTargMemb(sdp.getSourceDimItem().getDimItem(), ds);
        }
    }

    /**
     * 【源】成员对应的【目标】成员
     *
     * @param dim    源维度
     * @param number 源成员编码
     */
    public Pair<Long, String> getTar(String dim, String number) {
        // Null when the pair is unknown or buildSrc has not yet run for that dimension.
        return srcMapTargMemb.get(dim, number);
    }

    /**
     * 【目标】成员对应的【源】成员
     *
     * @param dim    目标维度
     * @param number 目标成员编码
     */
    public Pair<Long, String> getSrc(String dim, String number) {
        return tarMapsrcMemb.get(dim, number);
    }

    /**
     * 目标维度下全部目标成员对应的【源】成员
     */
    public Map<String, Pair<Long, String>> getAllSrc(String dim) {
        // A live row view of the table: later builds appear in it, and an unknown dimension gives
        // an empty map rather than null.
        return tarMapsrcMemb.row(dim);
    }

    /**
     * 【目标】反映射到【源】的某个维度
     *
     * @param dim      当前的维度-目标
     * @param srcDim   关联【源】的维度
     * @param number   目标成员编码
     */
    public Pair<Long, String> getFromMultiSrc(String dim, String srcDim, String number) {
        // Looks up the same (target dimension, source dimension) pair key that buildTarMapSrcMemb
        // stores, so a target dimension fed by several source dimensions keeps each source's
        // answer apart.
        return tarMapMultiSrcMemb.get(Pair.onePair(dim, srcDim), number);
    }

    /**
     * Same layout as the list overload, but it reads the columns from each Row of the DataSet.
     */
    private void buildSrcMapTargMemb(MappedDimItem dimitem, DataSet ds) {
        while (ds.hasNext()) {
            Row r = ds.next();
            srcMapTargMemb.put(dimitem.getNumber(),
                    r.getString("issinglemapentry.srcmemnumber"),
                    Pair.onePair(r.getLong("targmembid"), r.getString("targmembnumber")));
        }
    }

    /**
     * @param dimitem 目标模型维度
     */
    private void buildTarMapSrcMemb(MappedDimItem dimitem, String srcDimNum, List<DynamicObject> ds) {
        // Writes each row twice. Example: target dimension D is mapped from sources A and B, both
        // mapping target member T1, with A giving S1 id 100 and B giving S2 id 200.
        // tarMapMultiSrcMemb then holds (D,A)/T1 -> (100,S1) and (D,B)/T1 -> (200,S2), while
        // tarMapsrcMemb holds only D/T1 from whichever pair ran last.
        for (DynamicObject obj : ds) {
            tarMapsrcMemb.put(dimitem.getNumber(),
                    obj.getString("targmembnumber"),
                    Pair.onePair(obj.getLong("issinglemapentry.srcmembid"), obj.getString("issinglemapentry.srcmemnumber")));
            tarMapMultiSrcMemb.put(Pair.onePair(dimitem.getNumber(), srcDimNum),
                    obj.getString("targmembnumber"),
                    Pair.onePair(obj.getLong("issinglemapentry.srcmembid"), obj.getString("issinglemapentry.srcmemnumber")));
        }
    }

    public Map<String, Pair<Long, String>> getMapBySor(String dim) {
        // Live row view of the source-to-target table for one source dimension; it is empty, not
        // null, for an unknown dimension.
        return srcMapTargMemb.row(dim);
    }

    /**
     * Returns the internal table itself, so changes made by the caller alter this model's lookups.
     */
    public Table<String, String, Pair<Long, String>> getTarMapsrcMemb() {
        return tarMapsrcMemb;
    }
}
