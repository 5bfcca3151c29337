/*
 * Reads investment relation types from bcm_invrelatype and walks the relation type rows of a paper
 * template, handing each result to the caller's consumer instead of building a collection.
 * consumeStaticRelationsType queries only the relation category of one model. findUnitNumber
 * translates a stored kind through a map the caller supplies. foreachRelationType reads the number
 * of the referenced type from each template row.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.Consumer3;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Investment relation types (bcm_invrelatype): the relation category holds the static share
 * ratio kinds, the change-type category the dynamic ones.
 */
public class InvRelationTypeHelper {

    private InvRelationTypeHelper() {
    }

    /**
     * Hands over number, name and whether it is in use of each static relation type of the model.
     */
    public static void consumeStaticRelationsType(long modelId, Consumer3<String, ILocaleString, Boolean> consumer) {
        QFilter qf = new QFilter("model", "=", modelId).and("categorized", "=",
                InvRelationTypeConstant.CatalogEnum.relation.getCode());
        // No sort order is given, so types reach the consumer in the order the query returns them.
        for (DynamicObject type : QueryServiceHelper.query("bcm_invrelatype", "number,name,isuse", qf.toArray())) {
            consumer.accept(type.getString("number"), type.getLocaleString("name"), type.getBoolean("isuse"));
        }
    }

    /**
     * The relation type number of a stored ratio kind: a preset kind's type (its bcm_invrelatype
     * number) where the kind is stored by its code, else what is stored.
     */
    public static String findUnitNumber(String invRelaType, Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum) {
        InvRelaTypeEnum type = code2InvRelaTypeEnum.get(invRelaType);
        // A code missing from the map is returned unchanged; e.g. a map without X gives back X.
        return type == null ? invRelaType : type.getType();
    }

    /**
     * Hands over the number of each relation type row of a paper template, in order.
     */
    public static void foreachRelationType(List<DynamicObject> relationTypes, Consumer<String> consumer) {
        for (DynamicObject row : relationTypes) {
            String number = row.getString("fbasedataid.number");
            // Rows whose referenced type has no number are skipped, so the consumer never gets
            // null.
            if (number != null) {
                consumer.accept(number);
            }
        }
    }
}
