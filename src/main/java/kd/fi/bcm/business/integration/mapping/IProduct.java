/*
 * MappingContext builds a source and a target IProduct from a scheme's issrc and istarg fields,
 * MappingPropertyFactory picks the pair's MappingProperty from them, and with initPre the source
 * seeds the scheme's dimension list through preOutEntityData. checkEnableMissDim returns a map of
 * the shape getMissDim takes, and getMissDim's rows use the same {number, name, entity} layout as
 * the seeded lists. hasExpr is the only member with a default.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * A system at one end of an integration scheme (its source or target): where its dimensions are
 * kept, which dimensions a scheme must map, and the dimension list it seeds for a new scheme.
 */
public interface IProduct {

    /**
     * The entity that lists the product's dimensions.
     */
    String getDimEntity();

    /**
     * The filter of the dimension list for the scheme on the form.
     */
    QFilter getDimQFilter(IDataModel dataModel, IFormView formView);

    /**
     * Takes the same form model and view as getDimQFilter.
     */
    QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView);

    /**
     * Seeds the scheme's dimension list where the product needs one.
     */
    void preOutEntityData(DynamicObject scheme);

    /**
     * The entity that holds the members of the dimension with this id.
     */
    String getDimEntityName(Long dimId);

    /**
     * Keyed by dimension code, not by the id that getDimEntityName takes.
     */
    boolean isMulti(String dimCode);

    /**
     * True when the product's source values can be formulas.
     */
    default boolean hasExpr() {
        // Products without formula sources keep this false; the EAS ledger, EAS report and
        // general-ledger products override it to true.
        return false;
    }

    /**
     * The dimensions (by number) that a scheme of this product must map.
     */
    Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme);

    /**
     * The enabled dimensions (by number) that get a default mapping when a scheme lacks one.
     */
    Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme);

    /**
     * The default mapping rows ({number, name, entity}) of the missing dimensions.
     */
    String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim);

    /**
     * The "by from" marker written on the product's side of a dimension mapping.
     */
    String byFrom();

    /**
     * The combined mappings ({source dims, target dims}) seeded for a new scheme.
     */
    String[][] getCombineSeq();
}
