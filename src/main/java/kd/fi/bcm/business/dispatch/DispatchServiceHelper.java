/*
 * Reads the combo-box options of the "type" field in the bcm_dispatchoperator entity metadata. It
 * returns them in metadata order as pairs of stored value and localized display name.
 */
package kd.fi.bcm.business.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.fi.bcm.common.Pair;

public class DispatchServiceHelper {
    public static final String ENTITY_ID = "bcm_dispatchoperator";

    public static List<Pair<String, LocaleString>> getCombItems() {
        // The literal is the same as ENTITY_ID.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_dispatchoperator");
        // A null property passes the cast and falls through to the empty-list branch.
        ComboProp comboProp = (ComboProp)dataEntityType.getProperty("type");
        if (comboProp != null) {
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<Pair<String, LocaleString>> list = new ArrayList(comboItems.size());
            Iterator<ValueMapItem> iterator = comboItems.iterator();

            while(iterator.hasNext()) {
                ValueMapItem comboItem = iterator.next();
                list.add(new Pair(comboItem.getValue(), comboItem.getName()));
            }

            return list;
        } else {
            // The returned empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
    }
}
