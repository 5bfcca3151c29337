/*
 * Form callbacks and view builders that vary by mapping type. DimMappingTypeStrategyFactory holds
 * one static instance per kind and hands it to every caller, so any per-form state must live in
 * the passed view and model, not in the strategy.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * The behaviour of one dimension mapping type (bcm_isdimmap.mappedtype) on the mapping form and
 * in the views built from a mapping.
 */
public interface DimMappingTypeStrategy {

    void dimTypeChanged(IFormView formView, IDataModel model);

    void fillData(IDataModel model, DynamicObject src);

    /**
     * The boolean result is the strategy's verdict on whether the form's data may be saved.
     */
    boolean validateSave(IFormView formView, IDataModel model);

    void closeCallBack(IFormView formView, IDataModel model, ClosedCallBackEvent closedCallBackEvent);

    /**
     * The wildcard return type lets an implementation return a collection of a DefaultMappingVO
     * subtype.
     */
    Collection<? extends DefaultMappingVO> generateVO(DynamicObject dimmapping, Boolean isExtendsTable);

    /**
     * The member-mapping view of the mapping: its id with its source and target member names.
     */
    default MemAndComVO generateMemAndComVO(DynamicObject mappingDyn) {
        // Reads the id, srcmemname and tagmemname fields of the passed object; the new view keeps
        // its S1 type unless the caller calls setType.
        return new MemAndComVO(mappingDyn.getLong("id"), mappingDyn.getString("srcmemname"), mappingDyn.getString("tagmemname"));
    }
}
