/*
 * Copies a bcm_usertask dynamic object into a model holding its id, task record id, member id and
 * status. dynToModel sets each of the three fields only when the object's type declares that
 * property and its value is non-null, so the fields of a partly loaded object stay unset.
 * References are reduced to ids by idOf, whether the field holds an object, a number or text.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 用户任务-model（bcm_usertask）
 */
public class UserTaskModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public UserTaskModel() {
        setDataEntityNumber("bcm_usertask");
    }

    /**
     * The task record the user task belongs to, 0 when not loaded.
     */
    public Long getTaskrecord() {
        return get("taskrecord", 0L);
    }

    public void setTaskrecord(Long taskrecord) {
        put("taskrecord", taskrecord);
    }

    /**
     * The organization (entity member) of the user task, 0 when not loaded.
     */
    public Long getMember() {
        return get("member", 0L);
    }

    public void setMember(Long member) {
        put("member", member);
    }

    public String getStatus() {
        return get("status");
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public static UserTaskModel dynToModel(DynamicObject dyna) {
        UserTaskModel model = new UserTaskModel();
        // The id is always read; only the other three fields are guarded by has.
        model.setId(dyna.getLong("id"));
        if (has(dyna, "taskrecord")) {
            model.setTaskrecord(idOf(dyna.get("taskrecord")));
        }
        if (has(dyna, "member")) {
            model.setMember(idOf(dyna.get("member")));
        }
        if (has(dyna, "status")) {
            model.setStatus(dyna.getString("status"));
        }
        return model;
    }

    /**
     * One model per object, in array order; an empty array gives an empty list.
     */
    public static List<UserTaskModel> dynToModel(DynamicObject[] dynas) {
        List<UserTaskModel> list = new ArrayList<>(dynas.length);
        for (DynamicObject dyna : dynas) {
            list.add(dynToModel(dyna));
        }
        return list;
    }

    private static boolean has(DynamicObject o, String prop) {
        // Both tests must pass, so a declared property whose value is null counts as absent and
        // leaves the model's default in place.
        return o.getDataEntityType().getProperties().containsKey(prop) && o.get(prop) != null;
    }

    private static Long idOf(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        // A Number is narrowed with longValue, and anything else is parsed from its text. For
        // example, "1001" gives 1001, while text that is not a whole number makes Long.valueOf
        // throw NumberFormatException.
        return ref instanceof Number ? ((Number) ref).longValue() : Long.valueOf(ref.toString());
    }
}
