/*
 * Strategy for single-dimension mappings. Switching to this type shows both default-value fields,
 * saving always passes, and fillData and closeCallBack do nothing. generateVO turns one dimension
 * mapping into a single DefaultMappingVO that names the first source and first target dimension
 * and joins their default member numbers with commas.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Single-dimension (and target-default) mapping: one default-value row per source and target
 * dimension pair, with the default members of each side joined by commas.
 */
class SingleMapping implements DimMappingTypeStrategy {

    @Override
    public void dimTypeChanged(IFormView formView, IDataModel model) {
        formView.setVisible(true, "tagdimdefvalue", "srcdimdefvalue");
    }

    @Override
    public void fillData(IDataModel model, DynamicObject src) {
    }

    @Override
    public boolean validateSave(IFormView formView, IDataModel model) {
        return true;
    }

    @Override
    public void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public List<DefaultMappingVO> generateVO(DynamicObject dimmapping, Boolean isExtendsTable) {
        DynamicObjectCollection srcs = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tars = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
        // Exactly one view object is produced per mapping.
        List<DefaultMappingVO> result = new ArrayList<>(1);
        DefaultMappingVO vo = new DefaultMappingVO();
        vo.setMappingid(dimmapping.getLong("id"));
        // Only the first entry of each side is read. A missing or empty side yields empty strings
        // for both its name and its defaults.
        vo.setSourceName(srcs == null || srcs.isEmpty() ? "" : name(srcs.get(0), "srcdimension"));
        vo.setTargetName(tars == null || tars.isEmpty() ? "" : name(tars.get(0), "tagdimension"));
        vo.setSourceDef(srcs == null || srcs.isEmpty() ? "" : defVals(srcs.get(0), "isdimmapsrcdefval", "soucememnum"));
        vo.setTargetDef(tars == null || tars.isEmpty() ? "" : defVals(tars.get(0), "isdimmaptargdefval", "targetmemnum"));
        result.add(vo);
        return result;
    }

    private static String name(DynamicObject entry, String field) {
        DynamicObject dim = entry.getDynamicObject(field);
        // An entry with no dimension set gives an empty name rather than null.
        return dim == null ? "" : dim.getString("name");
    }

    private static String defVals(DynamicObject entry, String collection, String field) {
        List<String> values = new ArrayList<>(2);
        for (DynamicObject def : entry.getDynamicObjectCollection(collection)) {
            values.add(def.getString(field));
        }
        // Defaults A01 and B02 give "A01,B02", and no defaults give an empty string. String.join
        // writes a null member number as the text null.
        return String.join(",", values);
    }
}
