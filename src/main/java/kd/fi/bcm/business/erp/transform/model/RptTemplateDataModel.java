/*
 * Wraps one report template record as snapshot data, with the record serialized into data and a
 * JSON remark keeping its id, number, localized name and modify time. A model can be built from a
 * live record or rebuilt from a stored McToDoListBean. genDynamicObject_New turns the serialized
 * data back into a template object.
 */
package kd.fi.bcm.business.erp.transform.model;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.OrmUtils;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class RptTemplateDataModel extends BcmSnapshotData {
    private static final long serialVersionUID = -6895213525542296111L;

    private String number;

    private Map<String, String> name;

    public RptTemplateDataModel() {
    }

    public RptTemplateDataModel(DynamicObject tmpDy) {
        this.setId(tmpDy.getLong("id"));
        this.setData(ObjectSerialUtil.toSerializedToDynaObj_SimpleProp(tmpDy));
        Map<String, Object> remarkMap = new HashMap<>(16);
        remarkMap.put("id", tmpDy.getLong("id"));
        remarkMap.put("number", tmpDy.getString("number"));
        Map<String, String> nameMap = this.localeString2Map(tmpDy.get("name"));
        remarkMap.put("name", nameMap);
        remarkMap.put("modifytime", tmpDy.getDate("modifytime"));
        // The remark is JSON such as
        // {"id":1,"number":"T01","name":{"GLang":"Balance"},"modifytime":...}; it is built from a
        // HashMap, so key order is not fixed.
        this.setRemark(JSONObject.toJSONString(remarkMap));
        this.setEntityNumber("bcm_templateentity");
        this.number = tmpDy.getString("number");
        this.name = nameMap;
    }

    public static RptTemplateDataModel genRptTemplateDataModelBySnapshotDy(McToDoListBean mcSnapshotData) {
        RptTemplateDataModel model = new RptTemplateDataModel();
        // Number, name and entity number are not restored here, so getNumber and getName return
        // null on a model built this way.
        model.setId(mcSnapshotData.getBizId());
        model.setData(mcSnapshotData.getData());
        model.setRemark(mcSnapshotData.getRemark());
        return model;
    }

    public DynamicObject genDynamicObject_New() {
        DynamicObject oldDy = ObjectSerialUtil.deSerializedToDynaObj("bcm_templateentity", this.getData());
        // Returns a clone rather than the freshly deserialized object.
        return (DynamicObject) OrmUtils.clone(oldDy, false, true);
    }

    @Override
    public String getNumber() {
        return number;
    }


    public Map<String, String> getName() {
        return name;
    }

    private Map<String, String> localeString2Map(Object value) {
        // A localized value is returned as is. Anything else becomes a one-entry map under key
        // GLang, so "Sales" gives {GLang=Sales} and null gives {GLang=}.
        Object o = new HashMap<>(16);
        if (value instanceof OrmLocaleValue) {
            o = (OrmLocaleValue) value;
        } else {
            ((Map) o).put("GLang", value == null ? "" : value.toString());
        }
        return (Map<String, String>) o;
    }

}
