/*
 * Checks how getExtCellDimMemberMap resolves the members of a cell in an extended area whose rows
 * float the entity. The page says entity A70 and currency EC, and one row of the area holds entity
 * B70. The value cell on that row must report B70 together with USD, B70's own currency. It must
 * not report A70's CNY.
 */
package kd.fi.bcm.spread.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** The members of a report cell, in model CM70 (calc-model.sql): P70 (CNY) > A70 (CNY), B70 (USD). */
public class SpreadMemberUtilTest {

    /**
     * Each call makes a new dimension that holds only this member, so getDimension on the result
     * returns that dimension with the member already in it.
     */
    private static DimMember member(String dim, String number) {
        Dimension d = new Dimension(dim, dim, null);
        DimMember m = new DimMember(number, number, number, d);
        d.getMembers().add(m);
        return m;
    }

    /** A row of an extended area that floats the entity takes its entity's own currency for EC, not the page entity's. */
    @Test
    public void anExtendedRowTurnsTheCurrencyWithItsOwnEntity() throws Exception {
        // Seeds model CM70 so that the entities and their currencies are there; the call's result
        // is not checked here.
        HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CM70\"");
        RequestContext.set(RequestContext.create("1", "user1", "tenant", "account"));
        SpreadManager sm = new SpreadManager();
        // With the page entity A70, an EC that followed the page would give CNY, which is the
        // wrong answer this test guards against.
        for (String[] page : new String[][]{{"Entity", "A70"}, {"Currency", "EC"}, {"Process", "IRpt"}}) {
            sm.getFilter().getPageDomain().getDimensions().add((Dimension) member(page[0], page[1]).getDimension());
        }
        Sheet sheet = new Sheet("sheet1");
        sm.getBook().addSheet(sheet);
        PositionInfo area = new PositionInfo("B2:C9", "B2");
        // The area's columns are Entity and F1, and Entity is listed as its float dimension, so
        // each row of the area carries its own entity.
        area.setExtendInfo(new ExtendInfo("EM70", "IG70"));
        area.getExtendInfo().getCols().addAll(Arrays.asList("Entity", "F1"));
        area.getExtendInfo().getFloatDimNums().add("Entity");
        sm.getAreaManager().getPostionInfoSet().add(area);
        Cell entity = new Cell(3, 1);
        // The entity cell and the value cell share the first coordinate, 3, so the value cell lies
        // on the row that floats B70.
        entity.setMemberToUserObject(Collections.singletonList(member("Entity", "B70")));
        sheet.putCell(entity);
        Cell cell = new Cell(3, 2);
        sheet.putCell(cell);
        Map<String, String> members = SpreadMemberUtil.getExtCellDimMemberMap(sm, new HashMap<>(), cell, 70001L, false);
        // Passes only when both the entity and its currency come from the row, giving "B70 USD"
        // rather than "A70 CNY" or "B70 CNY".
        assertEquals("B70 USD", members.get("Entity") + " " + members.get("Currency"));
    }
}
