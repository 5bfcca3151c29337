/*
 * Holds one bcm_usertaskinfo record, the per-activity detail of a user task, as a keyed value map.
 * dynToModel loads or receives the stored object, and loadDynaObj2Model copies each property,
 * using a default when it is missing or null. The loader also expands the usertask and activity
 * references into full UserTaskModel and TaskTemplateActModel objects. A separate finishCheck flag
 * lives outside the map, and the loaders do not fill it.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 用户任务活动明细-model
 */
public class UserTaskInfoModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public UserTaskInfoModel() {
        setDataEntityNumber("bcm_usertaskinfo");
    }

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

    public Date getModifyTime() {
        return (Date)get("modifyTime");
    }

    public void setModifyTime( Date modifyTime ) {
        put("modifyTime", modifyTime);
    }

    public long getUsertask() {
        return (Long)get("usertask");
    }

    public void setUsertask( long usertask ) {
        put("usertask", usertask);
    }

    public long getActivity() {
        return (Long)get("activity");
    }

    public void setActivity( long activity ) {
        put("activity", activity);
    }

    public String getStatus() {
        return (String)get("status");
    }

    public void setStatus( String status ) {
        put("status", status);
    }

    /**
     * Unboxes the stored Integer, so executeseq must be set first; the loader sets 0 when the
     * source has none.
     */
    public int getExecuteseq() {
        return (Integer)get("executeseq");
    }

    public void setExecuteseq( int executeseq ) {
        put("executeseq", executeseq);
    }

    public TaskTemplateActModel getActivityModel() {
        return (TaskTemplateActModel)get("activitymodel");
    }

    public void setActivityModel( TaskTemplateActModel activityModel ) {
        put("activitymodel", activityModel);
    }

    public UserTaskModel getUserTaskModel() {
        return (UserTaskModel)get("usertaskmodel");
    }

    public void setUserTaskModel( UserTaskModel userTaskModel ) {
        put("usertaskmodel", userTaskModel);
    }

    public void loadDynaObj2Model( DynamicObject dyna ) {
        try {
            transferDynaObj2Model( dyna );
        } catch ( Throwable t ) {
            // The message names the failing record by its id, read as a string.
            throw new KDBizException( String.format( "load [%s] usertaskinfo to model error!\n %s", dyna.getString("id"), ThrowableHelper.toString(t) ) );
        }
    }

    private void transferDynaObj2Model( DynamicObject dyna ) {
        // Present means the entity type declares the property and its value is not null, the same
        // test the template model uses. For example, a null usertask reference gives id 0 and an
        // empty UserTaskModel.
        Predicate<String> pexist = prop-> dyna.getDataEntityType().getProperties().containsKey(prop)
                && dyna.get(prop) != null;
        setId( dyna.getLong("id") );
        setCreateTime( defaultIfNotExist( pexist, "createtime", null, ()-> dyna.getDate("createtime") ) );
        setCreatorId( defaultIfNotExist( pexist, "creator", 0L, ()-> dyna.getDynamicObject("creator").getLong("id") ) );
        setModifierId( defaultIfNotExist( pexist, "modifier", 0L, ()-> dyna.getDynamicObject("modifier").getLong("id") ) );
        setModifyTime( defaultIfNotExist( pexist, "modifytime", null, ()-> dyna.getDate("modifytime") ) );
        // These reference properties keep only the referenced object's id; the full objects are
        // converted separately below.
        setUsertask( defaultIfNotExist( pexist, "usertask", 0L, ()-> dyna.getDynamicObject("usertask").getLong("id") ) );
        setActivity( defaultIfNotExist( pexist, "activity", 0L, ()-> dyna.getDynamicObject("activity").getLong("id") ) );
        setStatus( defaultIfNotExist(pexist, "status", "", ()-> dyna.getString("status") ) );
        setExecuteseq( defaultIfNotExist( pexist, "executeseq", 0, ()-> dyna.getInt("executeseq") ) );
        // Both default models are built on every call, because the arguments are evaluated before
        // defaultIfNotExist decides. When the reference exists, the converted model is used and
        // the defaults are dropped.
        setActivityModel( defaultIfNotExist( pexist, "activity", new TaskTemplateActModel(null), ()-> TaskTemplateActModel.dynToModel( dyna.getDynamicObject("activity")) ) );
        setUserTaskModel( defaultIfNotExist( pexist, "usertask", new UserTaskModel(), ()-> UserTaskModel.dynToModel( dyna.getDynamicObject("usertask")) ) );
    }


    private <R> R defaultIfNotExist( Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
        if(!p.test(prop)){
            return defaultValue;
        }
        return supplier.get();
    }

    public static UserTaskInfoModel dynToModel( Long usertaskinfoId ) {
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle( usertaskinfoId, "bcm_usertaskinfo" );
        return dynToModel( dyna );
    }

    public static UserTaskInfoModel dynToModel( DynamicObject dyna ) {
        UserTaskInfoModel model = new UserTaskInfoModel();
        model.loadDynaObj2Model( dyna );
        return model;
    }

    /**
     * Converts the array in order into a list of the same size. The first element that fails to
     * convert throws, and no list is returned.
     */
    public static List<UserTaskInfoModel> dynToModel( DynamicObject[] dynas ) {
        List<UserTaskInfoModel> list = new ArrayList<>( dynas.length );
        for( DynamicObject dyna : dynas ){
            list.add( dynToModel( dyna ) );
        }
        return list;
    }

    /**
     * Defaults to true and is kept in a plain field instead of the keyed map, so only
     * setFinishCheck changes it.
     */
    private boolean finishCheck = true; // 是否完成校验

    public boolean isFinishCheck() {
        return finishCheck;
    }

    public void setFinishCheck(boolean finishCheck) {
        this.finishCheck = finishCheck;
    }
}
