/*
 * Holds a bcm_tasktemplate task template as a keyed value map, with enums that turn the stored
 * status, type, split-mode and user-type codes into constants. Loading runs dynToModel, then
 * loadDynaObj2Model, then transferDynaObj2Model. The last copies each header property, using a
 * default when the property is missing or null. It then fills the four child lists through the
 * filter, scene, split-dimension and activity entry loaders, and every loaded entry points back to
 * this model. genActDynamicObject goes the other way, for the activities only.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;

public class TaskTemplateModel extends DynaEntityObject implements ISupportGZip {

    /**
     * Maps the stored enable flag: "1" is ENABLE, and any other value, null included, is DISABLE.
     */
    public enum EnableEnum {
        ENABLE("1"), DISABLE("0");
        private final String statusValue;

        EnableEnum(String statusValue) {
            this.statusValue = statusValue;
        }

        public String getStatusValue() {
            return statusValue;
        }

        public static EnableEnum getStatus( String statusValue ) {
            if("1".equals(statusValue)){
                return ENABLE;
            }
            return DISABLE;
        }
    }

    /**
     * Template type codes. getEnum reads "1" as REPORT and every other code, null included, as
     * MERGE.
     */
    public enum TypeEnum {
        REPORT("1"), MERGE("2");
        private final String code;

        TypeEnum(String code ) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static TypeEnum getEnum( String code ) {
            if("1".equals(code)){
                return REPORT;
            }
            return MERGE;
        }
    }

    /**
     * Split modes. getEnum reads "1" as DEFAULT, "2" as ASSIGN and anything else, null included,
     * as PERMCLASS, so "7" also yields PERMCLASS.
     */
    public enum DismodeEnum {
        DEFAULT("1"), ASSIGN("2"), PERMCLASS("3");
        private final String code;

        DismodeEnum(String code ) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static DismodeEnum getEnum( String code ) {
            if("1".equals(code)){
                return DEFAULT;
            }else if("2".equals(code)){
                return ASSIGN;
            }
            return PERMCLASS;
        }
    }

    /**
     * User kinds keyed by int: 1 is USER, and any other number, such as 0, is GROUP.
     */
    public enum UserTypeEnum {
        USER(1), GROUP(2);
        private final int code;

        UserTypeEnum(int code ) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static UserTypeEnum getEnum( int code ) {
            if(1==code){
                return USER;
            }
            return GROUP;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Seeds the four child keys with empty lists, so a fresh model returns empty lists from the
     * child getters and the loader can append to them with addAll.
     */
    public TaskTemplateModel() {
        setDataEntityNumber("bcm_tasktemplate");
        put( "filterdim", new ArrayList(8));
        put( "scene", new ArrayList(8));
        put( "entryentity_disdim", new ArrayList(8));
        put( "entryentity_act", new ArrayList(8));
    }

    /**
     * The name may be stored as a multilingual OrmLocaleValue or as a plain value. Both are turned
     * into a string with toString, and a missing name gives null.
     */
    @Override
    public String getName() {
        Object value = get("name");
        if( value instanceof OrmLocaleValue){
            OrmLocaleValue localValue = (OrmLocaleValue) value;
            return localValue.toString();
        }
        return value == null? null : value.toString();
    }

    public Object getNameObj() {
        return get("name");
    }

    public void setNameObj( Object name ) {
        put("name", name);
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    /**
     * Unlike the other id getters, this one returns 0 instead of failing when no model has been
     * set.
     */
    public long getModelId() {
        return get("model") == null ? 0L : (Long)get("model");
    }

    /**
     * Unboxes with no null check, so a creator must be set first; the loader sets 0 when the
     * source has none.
     */
    public long getCreatorId() {
        return (Long)get("creator");
    }

    public void setCreatorId( long creatorId ) {
        put("creator", creatorId);
    }

    public Date getCreateTime() {
        return (Date)get("createtime");
    }

    public void setCreateTime( Date createTime ) {
        put("createtime", createTime);
    }

    public long getModifierId() {
        return (Long)get("modifier");
    }

    public void setModifierId( long modifierId ) {
        put("modifier", modifierId);
    }

    /**
     * Uses the key "modifyTime", matching setModifyTime. The loader reads the source property
     * "modifytime" and stores it through that setter.
     */
    public Date getModifyTime() {
        return (Date)get("modifyTime");
    }

    public void setModifyTime( Date modifyTime ) {
        put("modifyTime", modifyTime);
    }

    public long getEnableuserId() {
        return (Long)get("enableuser");
    }

    public void setEnableuserId( long enableuserId ) {
        put("enableuser", enableuserId);
    }

    public Date getEnableTime() {
        return (Date)get("enabletime");
    }

    public void setEnableTime( Date enableTime ) {
        put("enabletime", enableTime);
    }

    /**
     * Decodes the stored string through EnableEnum, so an unset flag reads as DISABLE.
     */
    public EnableEnum getEnable() {
        return EnableEnum.getStatus((String)get("enable"));
    }

    public void setEnable( String enable ) {
        put("enable", enable);
    }

    public TypeEnum getType() {
        return TypeEnum.getEnum( (String)get("type"));
    }

    public void setType( String type ) {
        put("type", type);
    }

    public Object getRemarkObj() {
        return get("remark");
    }

    public void setRemarkObj( Object remark ) {
        put("remark", remark);
    }

    public String getDisdimensionentity() {
        return (String) get("disdimensionentity");
    }

    public void setDisdimensionentity( String disdimensionentity ) {
        put("disdimensionentity", disdimensionentity);
    }
    public Long getComeFrom() {
        return (Long) get("comefrom");
    }

    public void setComeFrom( Long comefrom ) {
        put("comefrom", comefrom);
    }

    public List<TaskTemplateFilterdim> getTaskTemplateFilterdim() {
        return (List<TaskTemplateFilterdim>) get("filterdim");
    }

    public void setTaskTemplateFilterdim( List<TaskTemplateFilterdim> filterdim ) {
        put("filterdim", filterdim);
    }

    public List<TaskTemplateScene> getTaskTemplateScene() {
        return (List<TaskTemplateScene>) get("scene");
    }

    public void setTaskTemplateScene( List<TaskTemplateScene> scene ) {
        put("scene", scene);
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        return (List<TaskTemplateDisdimEntry>) get("entryentity_disdim");
    }

    public void setTaskTemplateDisdim( List<TaskTemplateDisdimEntry> disdim ) {
        put("entryentity_disdim", disdim);
    }

    public List<TaskTemplateActModel> getTaskTemplateAct() {
        return (List<TaskTemplateActModel>) get("entryentity_act");
    }

    public void setTaskTemplateAct( List<TaskTemplateActModel> act ) {
        put("entryentity_act", act);
    }

    /**
     * Wraps any failure in a KDBizException whose message names the template number and carries
     * the full throwable text.
     */
    public void loadDynaObj2Model( DynamicObject dyna ) {
        try {
            transferDynaObj2Model( dyna );
        } catch ( Throwable t ) {
            throw new KDBizException( String.format( "load [%s] template to model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(t) ) );
        }
    }

    private void transferDynaObj2Model( DynamicObject dyna ) {
        // A property counts as present only if the entity type declares it and its value is not
        // null; otherwise defaultIfNotExist returns the default. The suppliers run only after that
        // test, so a reference such as model is read only when it exists. An absent model gives 0,
        // and a present one gives its id.
        Predicate<String> pexist = prop-> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
        setId( dyna.getLong("id") );
        setNameObj( defaultIfNotExist(pexist, "name", "", ()->dyna.get("name")) );
        setNumber( defaultIfNotExist(pexist, "number", "", ()->dyna.getString("number")) );
        setModelId( defaultIfNotExist( pexist, "model", 0L, ()-> dyna.getDynamicObject("model").getLong("id")) );
        setCreateTime( defaultIfNotExist( pexist, "createtime", null, ()-> dyna.getDate("createtime") ) );
        setCreatorId( defaultIfNotExist( pexist, "creator", 0L, ()-> dyna.getDynamicObject("creator").getLong("id") ) );
        setModifierId( defaultIfNotExist( pexist, "modifier", 0L, ()-> dyna.getDynamicObject("modifier").getLong("id") ) );
        setModifyTime( defaultIfNotExist( pexist, "modifytime", null, ()-> dyna.getDate("modifytime") ) );
        setEnableuserId( defaultIfNotExist( pexist, "enableuser", 0L, ()-> dyna.getDynamicObject("enableuser").getLong("id") ) );
        setEnableTime( defaultIfNotExist(pexist, "enabletime", null, ()-> dyna.getDate("enabletime") ) );
        // A missing enable or type falls back to "1", so a source without them loads as an enabled
        // report template.
        setEnable( defaultIfNotExist(pexist, "enable", EnableEnum.ENABLE.statusValue, ()-> dyna.getString("enable") ) );
        setType( defaultIfNotExist(pexist, "type", TypeEnum.REPORT.code, ()-> dyna.getString("type") ) );
        setRemarkObj( defaultIfNotExist(pexist, "remark", "", ()-> dyna.get("remark") ) );
        setDisdimensionentity( defaultIfNotExist( pexist, "disdimensionentity", "",()-> dyna.getString("disdimensionentity")) );
        setComeFrom( defaultIfNotExist( pexist, "comefrom", 0L,()-> dyna.getDynamicObject("comefrom").getLong("id")) );

        // Child rows are appended to the lists the constructor created, so loading into a model
        // that already holds entries keeps the earlier ones too. Each list is filled by a
        // throwaway entry acting as the loader, with this model supplied as the owner of every new
        // entry.
        if(pexist.test("filterdim")){
            getTaskTemplateFilterdim().addAll(
                    new TaskTemplateFilterdim(this)
                        .loadDynaObject( dyna.getDynamicObjectCollection("filterdim"), ()-> this)
            );
        }

        if(pexist.test("scene")){
            getTaskTemplateScene().addAll(
                    new TaskTemplateScene(this)
                            .loadDynaObject( dyna.getDynamicObjectCollection("scene"), ()-> this)
            );
        }

        if(pexist.test("entryentity_disdim")){
            getTaskTemplateDisdim().addAll(
                    new TaskTemplateDisdimEntry(this)
                            .loadDynaObject( dyna.getDynamicObjectCollection("entryentity_disdim"), ()-> this)
            );
        }

        if(pexist.test("entryentity_act")){
            getTaskTemplateAct()
                .addAll( new TaskTemplateActModel(this)
                        .loadDynaObject(dyna.getDynamicObjectCollection("entryentity_act"), ()->this )
            );
        }
    }


    /**
     * Returns the default without calling the supplier when the test fails, so lookups on absent
     * or null references never run.
     */
    private <R> R defaultIfNotExist( Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
        if(!p.test(prop)){
            return defaultValue;
        }
        return supplier.get();
    }


    /**
     * One counter, starting at 1, is shared by every activity in list order. Any numbers the
     * activities take from it therefore run on across the list instead of restarting at 1 for each
     * activity.
     */
    public List<DynamicObject> genActDynamicObject() {
        List<DynamicObject> list = new ArrayList<>( getTaskTemplateAct().size() );
        AtomicInteger incrementer = new AtomicInteger(1);
        for( TaskTemplateActModel actModel : getTaskTemplateAct() ) {
            list.add( actModel.genDynamicObject( incrementer ) );
        }
        return list;
    }

    /**
     * True only for the stored flag "1"; "0" or an unset flag gives false.
     */
    public boolean isEnable(){
        return getEnable() == EnableEnum.ENABLE;
    }

    /**
     * True only for type "1"; type "2" or an unset type counts as a merge task.
     */
    public boolean isReportTask(){
        return getType() == TypeEnum.REPORT;
    }

    /**
     * Loads the full bcm_tasktemplate object by id, then converts it. A failed conversion surfaces
     * as the KDBizException thrown by loadDynaObj2Model.
     */
    public static TaskTemplateModel dynToModel( Long taskTemplateId ) {
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle( taskTemplateId, "bcm_tasktemplate" );
        return dynToModel( dyna );
    }

    public static TaskTemplateModel dynToModel( DynamicObject dyna ) {
        TaskTemplateModel model = new TaskTemplateModel();
        model.loadDynaObj2Model( dyna );
        return model;
    }
}
