/*
 * Wraps a bcm_taskrecord row as a key-value model on DynaEntityObject, filled by the static
 * dynObjToTaskRecordModel factories through loadDynaObj2Model. Loading copies only the properties
 * the given object declares, turns references into ids, and stores the filter members as a
 * dimension-to-member id map and the activity-template rows as entry models. When the model lacks
 * those two parts, getFilterMemberInfo and getTaskRecordModelActTplEntry query bcm_taskrecord by
 * the model's id and cache the result under the same key, so the id must be set first. Member
 * numbers and names are resolved through MemberReader using the model id.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 任务记录-model（bcm_taskrecord）
 */
public class TaskRecordModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "bcm_taskrecord";

    public TaskRecordModel() {
        setDataEntityNumber(ENTITY);
    }

    public Long getModelId() {
        // 0 when the model was never set.
        return get("model", 0L);
    }

    public void setModelId(Long modelId) {
        put("model", modelId);
    }

    public TaskTemplateModel getTaskTemplateModel() {
        // Created empty and stored on first access, so callers always get a template and later
        // calls see the same instance.
        TaskTemplateModel template = get("tasktemplate");
        if (template == null) {
            template = new TaskTemplateModel();
            put("tasktemplate", template);
        }
        return template;
    }

    public String getStatus() {
        return get("status");
    }

    public void setStatus(String status) {
        put("status", status);
    }

    /**
     * The record status by its stored value; null when the value is unknown.
     */
    public TaskReocrdStatusEnum getTaskRecordStatus() {
        // Matches the stored code, e.g. "1" gives RUNNING; a null or unknown code gives null.
        String status = getStatus();
        for (TaskReocrdStatusEnum e : TaskReocrdStatusEnum.values()) {
            if (e.getValue().equals(status)) {
                return e;
            }
        }
        return null;
    }

    public Date getEndTime() {
        return get("endtime");
    }

    /**
     * Activity-template rows of the record. A record loaded without them reads them once from
     * bcm_taskrecord.
     */
    public List<TaskRecordModelActTplEntry> getTaskRecordModelActTplEntry() {
        // Filled either when loading from an object that declared the entry or by the query below;
        // once set, it is never queried again.
        List<TaskRecordModelActTplEntry> entries = get("acttemplateentry");
        if (entries == null) {
            entries = new ArrayList<>(16);
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                    "acttemplateentry.activity,acttemplateentry.template,acttemplateentry.iscycletable",
                    new QFilter("id", "=", getId()).toArray());
            for (DynamicObject row : rows) {
                // Rows where both activity and template are 0 carry no entry and are skipped.
                if (row.getLong("acttemplateentry.activity") == 0L && row.getLong("acttemplateentry.template") == 0L) {
                    continue;
                }
                TaskRecordModelActTplEntry entry = new TaskRecordModelActTplEntry();
                entry.setActivityId(row.getLong("acttemplateentry.activity"));
                entry.setTemplateId(row.getLong("acttemplateentry.template"));
                entry.setCycletable(row.getBoolean("acttemplateentry.iscycletable"));
                entries.add(entry);
            }
            // Cached even when empty, so a record without entries is not queried again.
            put("acttemplateentry", entries);
        }
        return entries;
    }

    /**
     * Filter members of the record: dimension number -> (member id, member number, member name).
     * Number and name are resolved only when withName is true, else they stay null. A record loaded
     * without its filter members reads them from bcm_taskrecord.
     */
    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean withName) {
        // Dimension id to member id, kept in entry order.
        Map<Long, Long> dimToMember = get("filtermemberentry");
        if (dimToMember == null) {
            dimToMember = new LinkedHashMap<>(8);
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                    "filtermemberentry.dimension,filtermemberentry.member",
                    new QFilter("id", "=", getId()).toArray());
            for (DynamicObject row : rows) {
                long dimId = row.getLong("filtermemberentry.dimension");
                // Rows with dimension 0 carry no filter member and are skipped.
                if (dimId != 0L) {
                    dimToMember.put(dimId, row.getLong("filtermemberentry.member"));
                }
            }
            put("filtermemberentry", dimToMember);
        }
        if (dimToMember.isEmpty()) {
            // Callers get an immutable empty map when the record has no filter members.
            return Collections.emptyMap();
        }
        Map<String, Tuple<Long, String, String>> info = new LinkedHashMap<>(dimToMember.size());
        for (Map.Entry<Long, Long> e : dimToMember.entrySet()) {
            String dimNumber = MemberReader.getDimensionNumById(e.getKey());
            // Dimensions whose number cannot be resolved are left out of the result.
            if (dimNumber == null) {
                continue;
            }
            String number = null;
            String name = null;
            if (withName) {
                DynamicObject dim = MemberReader.getDimensionDynById(e.getKey());
                // The member is looked up in its dimension's member model; when it is not found,
                // number and name stay null but the member id is still returned.
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), dim.getString("membermodel"), e.getValue());
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    number = node.getNumber();
                    name = node.getName();
                }
            }
            // Keyed by dimension number: dimension id 11 with number D and member 22 becomes D ->
            // (22, null, null) without names, or D -> (22, its number, its name) with them.
            info.put(dimNumber, Tuple.create(e.getValue(), number, name));
        }
        return info;
    }

    /**
     * Scalar fields and the template are copied only when declared and non-null, so a partly
     * selected object leaves those keys unset. The two entry collections are taken whenever they
     * are declared, even when empty, which stops the lazy getters from querying.
     */
    private void loadDynaObj2Model(DynamicObject dyna) {
        setId(dyna.getLong("id"));
        if (has(dyna, "model")) {
            setModelId(idOf(dyna.get("model")));
        }
        if (has(dyna, "status")) {
            setStatus(dyna.getString("status"));
        }
        if (has(dyna, "begintime")) {
            put("begintime", dyna.getDate("begintime"));
        }
        if (has(dyna, "endtime")) {
            put("endtime", dyna.getDate("endtime"));
        }
        if (has(dyna, "tasktemplate")) {
            // Becomes a TaskTemplateModel holding the id, plus name and number when the referenced
            // object declares them; a bare id gives only the id.
            Object ref = dyna.get("tasktemplate");
            TaskTemplateModel template = new TaskTemplateModel();
            template.setId(idOf(ref));
            if (ref instanceof DynamicObject) {
                DynamicObject t = (DynamicObject) ref;
                if (t.getDataEntityType().getProperties().containsKey("name")) {
                    template.setNameObj(t.get("name"));
                }
                if (t.getDataEntityType().getProperties().containsKey("number")) {
                    template.setNumber(t.getString("number"));
                }
            }
            put("tasktemplate", template);
        }
        if (dyna.getDataEntityType().getProperties().containsKey("filtermemberentry")) {
            Map<Long, Long> dimToMember = new LinkedHashMap<>(8);
            for (DynamicObject row : dyna.getDynamicObjectCollection("filtermemberentry")) {
                // When a dimension repeats, its last member wins.
                dimToMember.put(idOf(row.get("dimension")), idOf(row.get("member")));
            }
            put("filtermemberentry", dimToMember);
        }
        if (dyna.getDataEntityType().getProperties().containsKey("acttemplateentry")) {
            List<TaskRecordModelActTplEntry> entries = new ArrayList<>(16);
            for (DynamicObject row : dyna.getDynamicObjectCollection("acttemplateentry")) {
                TaskRecordModelActTplEntry entry = new TaskRecordModelActTplEntry();
                entry.setId(row.getLong("id"));
                entry.setSeq(row.getInt("seq"));
                entry.setActivityId(idOf(row.get("activity")));
                entry.setTemplateId(idOf(row.get("template")));
                entry.setCycletable(row.getBoolean("iscycletable"));
                entries.add(entry);
            }
            put("acttemplateentry", entries);
        }
    }

    private static boolean has(DynamicObject o, String prop) {
        return o.getDataEntityType().getProperties().containsKey(prop) && o.get(prop) != null;
    }

    /**
     * Accepts a referenced object, a number or numeric text; null gives 0, and other text throws
     * NumberFormatException.
     */
    private static Long idOf(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        if (ref instanceof Number) {
            return ((Number) ref).longValue();
        }
        return ref == null ? 0L : Long.valueOf(ref.toString());
    }

    public static TaskRecordModel dynObjToTaskRecordModel(Long recordId) {
        // Loads the whole record by id, then maps it.
        return dynObjToTaskRecordModel(BusinessDataServiceHelper.loadSingle(recordId, ENTITY));
    }

    public static TaskRecordModel dynObjToTaskRecordModel(DynamicObject dyna) {
        TaskRecordModel model = new TaskRecordModel();
        model.loadDynaObj2Model(dyna);
        return model;
    }

    public static List<TaskRecordModel> dynObjToTaskRecordModel(DynamicObject[] dynas) {
        // One model per object, in the same order.
        List<TaskRecordModel> list = new ArrayList<>(dynas.length);
        for (DynamicObject dyna : dynas) {
            list.add(dynObjToTaskRecordModel(dyna));
        }
        return list;
    }
}
