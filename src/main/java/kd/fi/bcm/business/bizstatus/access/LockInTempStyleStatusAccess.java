/*
 * Reads the query's report template once during preparation and turns each locked data cell of its
 * first sheet into a map from dimension number to member number. A checked combination is marked
 * when it contains every pair of some locked cell. If there is no template, no report data or no
 * sheet, lockedCells stays empty and nothing is marked.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Cells locked in the template's style take no input: a combination is marked when it holds all
 * the members of a locked data cell of the template.
 */
public class LockInTempStyleStatusAccess extends AbstractBizStatusAccess {

    /**
     * Holds one map per locked cell. It is filled during preparation and only read by
     * doCheckSingle.
     */
    private final List<Map<String, String>> lockedCells = new ArrayList<>(16);

    public LockInTempStyleStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        long templateId = _ctx.getQueryCommandInfo().getTemplateId();
        // A template id of 0 means no template is involved, so nothing is loaded.
        if (templateId == 0L) {
            return;
        }
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        if (template == null || template.getRptData() == null) {
            return;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
        if (sm == null || sm.getBook() == null || sm.getBook().getSheets().isEmpty()) {
            return;
        }
        // Only the first sheet is read, so locks on other sheets do not count.
        Sheet sheet = sm.getBook().getSheet(0);
        for (List<Cell> row : sheet.getTable()) {
            for (Cell cell : row) {
                // Empty positions, cells outside the multidimensional data area and unlocked cells
                // are skipped.
                if (cell == null || !cell.isMdDataDomain() || !cell.isLock()) {
                    continue;
                }
                Map<String, String> members = new HashMap<>(8);
                for (IDimMember member : cell.getNotNullMemberUserObject()) {
                    // If two members of a cell share a dimension number, the later one overwrites
                    // the earlier one.
                    members.put(member.getDimension().getNumber(), member.getNumber());
                }
                // A locked cell with no members would match every combination, so it is not kept.
                if (!members.isEmpty()) {
                    lockedCells.add(members);
                }
            }
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // A combination matches when it has every dimension of a locked cell with the same member;
        // extra dimensions do not matter. For example, {Account:A1, Entity:E1} matches
        // {Account:A1, Entity:E1, Year:Y1}, but matches neither {Account:A1} nor {Account:A1,
        // Entity:E2}.
        for (Map<String, String> locked : lockedCells) {
            boolean all = true;
            for (Map.Entry<String, String> e : locked.entrySet()) {
                // comb.get may return null, and comparing from the locked value turns that into a
                // mismatch.
                if (!e.getValue().equals(comb.get(e.getKey()))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode();
    }
}
