/*
 * Turns the investment relation records of an investor pair, added in investdate order, into
 * StockInfo rows: one detail row per record, each with its opening, change and closing ratio. The
 * field current carries the holding after the last record and fills in a record's missing
 * sharescale or changescale. getGroupByChangeType then folds the details into one row per change
 * type, in first-seen order. Each added record also logs its closing ratio through the context's
 * debug tag.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个合并节点下一组投资对（股东-被投资单位）的期间内持股变动。
 * 投资关系记录的 sharescale 是变动后的持股比例，changescale 是本次变动；期初为期末减变动。
 */
public class DynamicStockNode {

    /**
     * 一行动态股比：明细为单条变动记录，汇总为同一变动类型的全部记录
     */
    public static class StockInfo {
        public final String changeType;
        public final Object changeTypeId;
        public Date investDate;
        public final BigDecimal openScale;
        public BigDecimal changeScale;
        public BigDecimal shareScale;

        StockInfo(String changeType, Object changeTypeId, Date investDate, BigDecimal openScale,
                BigDecimal changeScale, int scale) {
            this.changeType = changeType;
            this.changeTypeId = changeTypeId;
            this.investDate = investDate;
            // Open and change are each rounded half-up, but shareScale rounds the unrounded sum
            // once. With scale 2, an open of 0.333 and a change of 0.333 give 0.33, 0.33 and 0.67,
            // not 0.66.
            this.openScale = openScale.setScale(scale, RoundingMode.HALF_UP);
            this.changeScale = changeScale.setScale(scale, RoundingMode.HALF_UP);
            this.shareScale = openScale.add(changeScale).setScale(scale, RoundingMode.HALF_UP);
        }
    }

    private final InvStructureContext ctx;
    private final int scale;
    /**
     * Holding after the last added record; it starts at zero for the first record of the pair.
     */
    private BigDecimal current = BigDecimal.ZERO;
    private final List<StockInfo> details = new ArrayList<>();

    public DynamicStockNode(InvStructureContext ctx, int scale) {
        this.ctx = ctx;
        this.scale = scale;
    }

    /**
     * 按投资日期顺序加入一条投资关系记录
     */
    public void addChildDynamicStockInfo(DynamicObject shareRela) {
        BigDecimal share = shareRela.getBigDecimal("sharescale");
        // A missing sharescale means the holding did not move, so the previous holding is taken.
        if (share == null) {
            share = current;
        }
        BigDecimal change = shareRela.getBigDecimal("changescale");
        // A missing changescale is derived from the step in holding: with current 0.3 and
        // sharescale 0.5 the change is 0.2, so the opening ratio below becomes 0.3.
        if (change == null) {
            change = share.subtract(current);
        }
        Object changeTypeId = shareRela.get("invchangetype");
        // The change type may arrive as a loaded reference object or as a raw id; both are reduced
        // to the id.
        if (changeTypeId instanceof DynamicObject) {
            changeTypeId = ((DynamicObject) changeTypeId).getPkValue();
        }
        StockInfo info = new StockInfo(shareRela.getString("invchangetype.number"), changeTypeId,
                shareRela.getDate("investdate"), share.subtract(change), change, scale);
        details.add(info);
        current = share;
        // The supplier is read only when debug logging is on, and then gives this row's closing
        // ratio.
        ctx.addTag(shareRela.getString("shareholder.number") + "->" + shareRela.getString("investeecompany.number"),
                () -> info.shareScale);
    }

    public List<StockInfo> getDetails() {
        return details;
    }

    /**
     * 按变动类型汇总：期初取该类型第一条，变动累加，日期取最后一条
     */
    public List<StockInfo> getGroupByChangeType() {
        Map<String, StockInfo> groups = new LinkedHashMap<>();
        // Two records of type A, open 0.2 change 0.1 and then open 0.3 change 0.2, give one row:
        // open 0.2, change 0.3, share 0.5, with the second record's date.
        for (StockInfo d : details) {
            StockInfo g = groups.get(d.changeType);
            if (g == null) {
                // A new StockInfo is built so that the merging below never alters the detail rows
                // in details.
                groups.put(d.changeType, new StockInfo(d.changeType, d.changeTypeId, d.investDate, d.openScale,
                        d.changeScale, scale));
            } else {
                g.changeScale = g.changeScale.add(d.changeScale);
                g.shareScale = g.openScale.add(g.changeScale);
                g.investDate = d.investDate;
            }
        }
        return new ArrayList<>(groups.values());
    }
}
