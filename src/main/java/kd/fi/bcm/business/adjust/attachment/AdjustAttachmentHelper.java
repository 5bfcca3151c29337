/*
 * Copies and removes the attachment records of adjustments. copyAttachment loads every attachment
 * of the source adjustments in one query. It makes a new record with a fresh id for each
 * attachment, pointing at the target adjustment and keeping the name, url, size and creation time,
 * and saves all the copies at once. The file behind the url is not duplicated: the copy points to
 * the same url. clearAttachment deletes every attachment of the given adjustments.
 */
package kd.fi.bcm.business.adjust.attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The files attached to adjustments (bcm_adjustattachment: the adjustment, name, url, size). */
public class AdjustAttachmentHelper {

    public static final String ATTACHMENT_ENTITY = "bcm_adjustattachment";
    private static final String FIELDS = "id,adjust,name,url,size,createtime";

    private AdjustAttachmentHelper() {
    }

    /** Gives each target adjustment copies of the attachments of its source (source id -> target id). */
    public static void copyAttachment(Map<Long, Long> src2tarAdjustIdMap) {
        // An empty map returns early, so no query with an empty "in" filter is run.
        if (src2tarAdjustIdMap == null || src2tarAdjustIdMap.isEmpty()) {
            return;
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(ATTACHMENT_ENTITY, FIELDS,
                new QFilter("adjust", "in", src2tarAdjustIdMap.keySet()).toArray());
        List<DynamicObject> copies = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            Long target = src2tarAdjustIdMap.get(source.getLong("adjust"));
            // Skips attachments whose adjustment id has no entry in the map.
            if (target == null) {
                continue;
            }
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            copy.set("id", DBServiceHelper.genGlobalLongId());
            copy.set("adjust", target);
            copy.set("name", source.get("name"));
            copy.set("url", source.get("url"));
            copy.set("size", source.get("size"));
            copy.set("createtime", source.get("createtime"));
            copies.add(copy);
        }
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    /** Removes the attachments of deleted adjustments. */
    public static void clearAttachment(Collection<Long> adjustIds) {
        // Returns early on empty input, so the delete always has a non-empty id list.
        if (adjustIds == null || adjustIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ATTACHMENT_ENTITY, new QFilter("adjust", "in", adjustIds).toArray());
    }
}
