/*
 * Collects log entries for changes to investment paper data as an operation runs: removals from
 * whole papers or pages, copies, and cell saves. The last two methods end the operation with its
 * outcome.
 */
package kd.fi.bcm.business.invest.sheet.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.spread.domain.Cell;

/**
 * Log of the changes an operation makes to investment paper data; the logs are written when the
 * operation ends, as success or failure.
 */
public interface IInvLimSheetLogServer {

    /** a value removed with a paper */
    void logSheetDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey);

    /** a value removed from a paper page */
    void logPageDataRemove(String templateNumber, String dataModel, ExtendExtUniqueKey uniqueKey);

    /** a value copied, from its extension data row */
    void logSheetDataCopy(DynamicObject data);

    /** a value saved from a paper cell */
    void logSheetDataSave(InvEDSaveComInfo edSaveComInfo, EDColumn saveComInfo, Cell cell);

    /**
     * One of these two is called when the operation ends, depending on its outcome; the recording
     * methods above only add entries.
     */
    void successLogAsync();

    void failLogAsync();
}
