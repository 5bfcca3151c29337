/*
 * Queries user tasks (bcm_usertask), their per-activity detail rows (bcm_usertaskinfo), the parent
 * task records (bcm_taskrecord) and template activities, and turns the results into model objects.
 * Every method is static and keeps no state; each one builds its own QFilter and reads through
 * BusinessDataServiceHelper, QueryServiceHelper or raw SQL via DB.query. To find task records by
 * dimension members, it builds one DataSet of record ids per dimension and inner-joins them on id.
 * The user tasks of the surviving records are then loaded for the requested entity members. Status
 * counts and progress come from SQL aggregates over the status column.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections4.CollectionUtils;

public class UserTaskHelper {

    /**
     * Base filter shared by queryUserTaskList and loadUserTask. It keeps rows of the given model
     * whose task record is not suspended, restricted to the given members and records. The
     * dimensiontype condition limits matches to rows bound to the Entity dimension tree, so orgIds
     * are taken as entity member ids.
     */
    private static QFilter getUserTaskCommonFilter(Long modelId, Set<Long> orgIds,Set<Long> taskrecordIds) {
        QFilter filter = new QFilter("taskrecord.model", "=", modelId);
        filter.and(new QFilter("taskrecord.status","!=",TaskReocrdStatusEnum.SUSPEND.getValue()));
        filter.and("member", "in",orgIds );
        filter.and("taskrecord", "in", taskrecordIds);
        filter.and("dimensiontype","=", SysDimensionEnum.Entity.getMemberTreemodel());
        return filter;
    }

    public static DynamicObjectCollection queryUserTaskList(Long modelId,  Set<Long> orgIds,Set<Long> taskrecordIds,TaskStatusEnum statusEnum,String selectProperties) {
        QFilter filter = getUserTaskCommonFilter(modelId ,orgIds,taskrecordIds);
        // A null statusEnum applies no status restriction, so user tasks in every status are
        // returned.
        if(null!=statusEnum) {
            filter.and("status","=", statusEnum.getCode());
        }
        // No order is passed, so rows come back in whatever order the query yields.
        return queryUserTaskList(filter,selectProperties,null);
    }

    /***
     *
     * @param filter
     * @param selectProperties
     * @param orderBys like id desc
     * @return
     */
    public static DynamicObjectCollection queryUserTaskList(QFilter filter, String selectProperties,String orderBys) {
        // Returns flat rows holding only the fields named in selectProperties. orderBys may be
        // null for no ordering.
        return QueryServiceHelper.query("bcm_usertask", selectProperties, filter.toArray(), orderBys);
    }


    public static List<UserTaskModel> loadUserTask(Long modelId,  Set<Long> orgIds,Set<Long> taskrecordIds) {
        QFilter filter = getUserTaskCommonFilter(modelId ,orgIds,taskrecordIds);
        String selectProperties="id,taskrecord,member";
        // Loads entity objects holding only id, taskrecord and member before converting them to
        // UserTaskModel.
        DynamicObject[] usertaskList = BusinessDataServiceHelper.load("bcm_usertask", selectProperties, filter.toArray());
        return UserTaskModel.dynToModel(usertaskList);
    }

    /**
     * 查询用户任务的主记录
     * @param taskRecordIds
     * @return
     */
    public static Map<Long,TaskRecordModel> loadTaskRecordMap(Set<Long> taskRecordIds) {
        DynamicObject[] taskrecordList = loadTaskRecordList(taskRecordIds);
        // Keyed by record id. Collectors.toMap would throw IllegalStateException if two models
        // shared an id.
        return TaskRecordModel.dynObjToTaskRecordModel(taskrecordList).stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
    }

    public static DynamicObject[] loadTaskRecordList(Set<Long> taskRecordIds) {
        // Filter member entry fields are selected so callers can see which dimension members a
        // record is bound to.
        String selectProperties="id,model,tasktemplate.name,tasktemplate.number,filtermemberentry.dimension,filtermemberentry.member,endtime,status";
        return BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, new QFilter("id","in",taskRecordIds).toArray());
    }

    /**
     * 查询任务执行的详情记录
     * @param usertaskId
     * @param endExecuteseq
     * @return
     */
    public static List<UserTaskInfoModel> loadUserTaskInfo(Long usertaskId, Integer endExecuteseq) {
        // Wraps the single id and delegates without the report-only restriction.
        Set<Long> userTaskIds=new HashSet<>(1);
        userTaskIds.add(usertaskId);
        return loadUserTaskInfo(userTaskIds,endExecuteseq,false);
    }
    /**
     * 查询任务执行的详情记录
     * @param userTaskIds
     * @param endExecuteseq
     *
     * @return
     */
    public static List<UserTaskInfoModel> loadUserTaskInfo(Set<Long> userTaskIds, Integer endExecuteseq,boolean onlyReport) {
    	// Delegates with no extra filter.
    	return loadUserTaskInfo(userTaskIds,endExecuteseq,onlyReport,null);
    }
    
    public static List<UserTaskInfoModel> loadUserTaskInfo(Set<Long> userTaskIds, Integer endExecuteseq,boolean onlyReport, QFilter cfilter) {
        String selectProperties="id,status,executeseq,usertask,activity,activity.type,activity.relevantop,activity.isdependlast";
        QFilter qFilter=new QFilter("usertask","in",userTaskIds);
        // A null endExecuteseq means no upper bound. Otherwise the bound is inclusive: 3 keeps
        // steps with executeseq up to and including 3.
        if(null!=endExecuteseq) {
            qFilter.and("executeseq","<=",endExecuteseq);
        }
        // When onlyReport is true, only steps whose activity is of Report type are kept.
        if(onlyReport) {
            qFilter.and(new QFilter("activity.type","=",TaskActivityTypeEnum.Report.getType()));
        }
        // An optional caller filter is ANDed onto the built conditions.
        if(null!=cfilter) {
            qFilter.and(cfilter);
        }
        // Sorted by user task id and then executeseq, so the steps of one user task are adjacent
        // and in execution order.
        DynamicObject[] usertaskinfoList= BusinessDataServiceHelper.load("bcm_usertaskinfo", selectProperties, qFilter.toArray(),"usertask.id,executeseq");
        return UserTaskInfoModel.dynToModel(usertaskinfoList);
    }

    public static List<UserTaskInfoModel> nextUserTaskInfo(Long userTaskId, Integer startExecuteseq) {
        String selectProperties="id,status,executeseq,usertask,activity,activity.type,activity.relevantop,activity.isdependlast";
        QFilter qFilter=new QFilter("usertask","=",userTaskId);
        // Strictly greater, so the starting step itself is excluded: start 2 returns steps 3, 4
        // and so on of that user task.
        qFilter.and("executeseq",">",startExecuteseq);

        DynamicObject[] usertaskinfoList= BusinessDataServiceHelper.load("bcm_usertaskinfo", selectProperties, qFilter.toArray(),"usertask.id,executeseq");
        return UserTaskInfoModel.dynToModel(usertaskinfoList);
    }

    public static Map<Long,List<Long>> queryUserTaskReportAct(Collection<Long> usertaskIds, Collection<Long> activityIds) {
        // Uses "activity" as the value field, so each user task maps to its report activity ids.
        return queryUserTaskReportAct(usertaskIds,activityIds,"activity");
    }
    /**
     * 查询用户任务的填报活动
     * @param usertaskIds
     * @param activityIds
     * @return
     */
    public static Map<Long,List<Long>> queryUserTaskReportAct(Collection<Long> usertaskIds, Collection<Long> activityIds,String fieldKey) {
        String selectProperties="id,usertask,activity";
        QFilter qFilter=new QFilter("usertask","in",usertaskIds);
        qFilter.and(new QFilter("activity.type", "=", TaskActivityTypeEnum.Report.getType()));
        // An empty or null activityIds adds no activity restriction, so all report steps are
        // returned.
        if(CollectionUtils.isNotEmpty(activityIds)){
            qFilter.and(new QFilter("activity","in",activityIds));
        }

        // A null or empty fieldKey falls back to "id", giving usertaskinfo ids instead. fieldKey
        // must be one of the selected fields id, usertask or activity.
        String finalFieldKey=StringUtils.isNotEmpty(fieldKey)?fieldKey:"id";
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_usertaskinfo", selectProperties, qFilter.toArray());
        // Grouped by user task id. User tasks with no matching report step are absent from the map
        // rather than mapped to an empty list.
        return dyns.stream().collect(Collectors.groupingBy(e->e.getLong("usertask"),Collectors.mapping(v->v.getLong(finalFieldKey),Collectors.toList())));
    }
    /**
     * 查询主任务记录
     * @param taskRecordId
     * @return
     */
    public static TaskRecordModel loadTaskRecord(Long taskRecordId) {
        Set<Long> ids=new HashSet<>(1);
        ids.add(taskRecordId);
        DynamicObject [] list = loadTaskRecordList(ids);
        // When no record matches, an empty TaskRecordModel is returned instead of null.
        if(list.length > 0) {
            return TaskRecordModel.dynObjToTaskRecordModel(list[0]);
        }
        return new TaskRecordModel();
    }

    /**
     * 获取流程节点
     * @return key : id
     */
    public static Map<Long,TaskTemplateActModel> queryActivityMap(Set<Long> activityIdSet){
        String actSelectProperties="id,name,type,relevantop";
        DynamicObjectCollection actList=QueryServiceHelper.query("bcm_tasktplactivity",  actSelectProperties, new QFilter("id","in",activityIdSet).toArray());
        // Keyed by activity id. Ids not found in bcm_tasktplactivity are simply missing from the
        // map.
        return actList.stream().collect(Collectors.toMap(e->e.getLong("id"),e->TaskTemplateActModel.dynToModel(e)));
    }

    /**
     * 查询数据信息表的任务信息
     * @param rows
     * @return  status  key : usertask_id, value : 所关联活动节点的状态
     */
    public static Map<Long, String> queryUserTaskInfoStatus(DynamicObjectCollection rows){
        Map<Long,String> actStatusMap=new HashMap<>(rows.size());
        // Each row must carry the user task "id" and its current "activity". Rows whose activity
        // fails LongUtil.isvalidLong are skipped, and a repeated id would make toMap throw.
        Map<Long,Long> usertaskIdMap=rows.stream().filter(e->LongUtil.isvalidLong(e.getLong("activity"))).collect(Collectors.toMap(e->e.getLong("id"),e->e.getLong("activity")));
        if(!usertaskIdMap.isEmpty()){
            QFilter filter = new QFilter("usertask", "in", usertaskIdMap.keySet());
            // One query fetches the steps of all collected user tasks at once, rather than one
            // query per task.
            DynamicObjectCollection list = QueryServiceHelper.query("bcm_usertaskinfo", "id,usertask,activity,status", filter.toArray());
            Map<Long, List<DynamicObject>> userTaskMap = list.stream().collect(Collectors.groupingBy(s -> s.getLong("usertask")));
            for(Map.Entry<Long,List<DynamicObject>> entry : userTaskMap.entrySet()){
                Long userTaskId = entry.getKey();
                Long activityId = usertaskIdMap.get(userTaskId);
                List<DynamicObject> value = entry.getValue();
                // Assumes each user task has at most one step per activity; Collectors.toMap
                // throws on a duplicate key.
                Map<Long, DynamicObject> activityMap=value.stream().collect(Collectors.toMap(e->e.getLong("activity"),e->e));
                DynamicObject activity=activityMap.get(activityId);
                // A user task whose current activity has no step row gets no entry, so the result
                // can be smaller than the input.
                if(activity!=null){
                    actStatusMap.put(userTaskId, activity.getString("status"));
                }
            }
        }
        return actStatusMap;
    }

    /***
     * 构造用户任务关联的任务详情过滤条件
     * @param usertaskId
     * @return
     */
    public static QFilter getUsertaskinfoFilter(Long usertaskId) {
        return new QFilter ("usertask","=",usertaskId);
    }

    /**
     * 检查任务是否已经执行完整成
     * @param usertaskId
     * @param usertaskinfoList
     * @return
     */
    public static boolean userTaskFinish(Long usertaskId, List<UserTaskInfoModel> usertaskinfoList) {
        QFilter qFilter= getUsertaskinfoFilter(usertaskId);
        // Ordered by executeseq ascending, so the last row is the highest step stored for the user
        // task.
        DynamicObjectCollection all = QueryServiceHelper.query("bcm_usertaskinfo","id,executeseq",qFilter.toArray(),"executeseq");
        // Finished when the caller's last step matches the stored last step on both executeseq and
        // id. For example, stored steps 1..4 and a list ending at step 4 with the same id give
        // true, while a list ending at step 3 gives false. Both the list and the stored rows must
        // be non-empty, or get(size()-1) throws.
        if(all.get(all.size()-1).getInt("executeseq")==usertaskinfoList.get(usertaskinfoList.size()-1).getExecuteseq() && Objects.equals(Long.valueOf(all.get(all.size()-1).getLong("id")),Long.valueOf(usertaskinfoList.get(usertaskinfoList.size()-1).getId()))) {

            return true;
        }
        return false;
    }

    /**
     * True when no other user task of the record is in a status other than FINISH. The given user
     * task's own status is not checked, so callers use this to ask whether it is the last one
     * outstanding.
     */
    public static boolean taskRecordFinish(Long usertaskId, Long recordId) {
        QFilter filter=new QFilter("taskrecord","=",recordId);
        filter.and("id","!=",usertaskId);
        filter.and("status","!=", TaskStatusEnum.FINISH.getCode());
        return !QueryServiceHelper.exists("bcm_usertask", filter.toArray());
    }

    public static Pair<Integer,Integer> getUserTaskFinishProgress(Long usertaskId){
        Pair<Integer,Integer> pair = null;
        StringBuilder sqlBuilder=new StringBuilder();
        // Steps whose fstatus is '2' count as finished; total counts every step of the user task.
        sqlBuilder.append("select sum(case when fstatus='2' then 1 else 0 end) as finish, count(1) as total");
        sqlBuilder.append(" from t_bcm_usertaskinfo");
        sqlBuilder.append(" where fusertaskid = ?");
        // The aggregate yields one row, so the pair holds (finished, total) for that row.
        pair = DB.query(BCMConstant.DBROUTE, sqlBuilder.toString(), new Object[]{usertaskId}, rs ->{
            Pair<Integer,Integer> p = null;
            while(rs.next()){
                int finish = rs.getInt("finish");
                int total = rs.getInt("total");
                p = Pair.onePair( finish, total);
            }
            return p;
        });
        // The (0,0) fallback covers a missing row. With no steps, SUM gives SQL NULL, which getInt
        // reads as 0, so the result is also (0,0).
        return null != pair? pair :Pair.onePair(0,0);
    }
    /**
     * 返回 用户任务 完成状态的数量
     * @param taskRecordId
     * @return
     */
    public static Pair<Integer,Integer> getTaskRecordFinishProgress(Long taskRecordId){
        Map<String,Integer> countMap = getTaskRecordStatusCount(taskRecordId);
        // Only the finished count is filled in; the second element is always null. Use
        // getTaskRecordStatusCount for the other states.
        return Pair.onePair(countMap.get(TaskStatusEnum.FINISH.getCode()), null );
    }

    /**
     * 获取 taskRecord 对应的用户任务的状态数量
     * @param taskRecordId
     * @return map key:status  value:count
     */
    public static Map<String,Integer> getTaskRecordStatusCount(Long taskRecordId){
        // LinkedHashMap keeps the finish, processing, ready insertion order for callers that
        // iterate it.
        Map<String,Integer> countMap = new LinkedHashMap<String,Integer>(3);
        StringBuilder sqlBuilder=new StringBuilder();
        // The status literals '2', '1' and '0' are counted into the FINISH, PROCESSING and READY
        // codes by the put calls below.
        sqlBuilder.append("select sum(case when fstatus='2' then 1 else 0 end) as finish, sum(case when fstatus='1' then 1 else 0 end) as processing, sum(case when fstatus='0' then 1 else 0 end) as ready");
        sqlBuilder.append(" from t_bcm_usertask");
        sqlBuilder.append(" where ftaskrecordid = ?");
        DB.query(BCMConstant.DBROUTE, sqlBuilder.toString(), new Object[]{taskRecordId}, rs -> {
            while(rs.next()){
                int finish = rs.getInt("finish");
                int processing = rs.getInt("processing");
                int ready = rs.getInt("ready");
                countMap.put(TaskStatusEnum.FINISH.getCode(), finish);
                countMap.put(TaskStatusEnum.PROCESSING.getCode(), processing);
                countMap.put(TaskStatusEnum.READY.getCode(), ready);
            }
            return null;
        });
        //移除未执行的状态
        if(countMap.get(TaskStatusEnum.READY.getCode()) == 0) countMap.remove(TaskStatusEnum.READY.getCode());
        // After the zero-ready removal the map holds two or three entries. For example, finish 3,
        // processing 1, ready 0 returns only the finish and processing counts.
        return countMap;
    }
    public static List<TaskRecordModel> loadTaskRecordByDataSet(Long modelId, Map<String,Long> dimMap) {
        // A null or empty dimMap returns an empty list without querying.
        if(null !=  dimMap && !dimMap.isEmpty()) {
            return TaskRecordModel.dynObjToTaskRecordModel(loadTaskRecordList(getTaskRecordIdByDataSet(modelId, dimMap)));
        }
        return Collections.emptyList();
    }
    public static List<TaskRecordModel> getTaskRecordByMerge(Long modelId,Long scenarioId,Long yearId,Long periodId) {
        // Only scenario, year and period are matched. Unlike getTaskRecordIdByDataSet with two
        // arguments, the filter below also requires a MERGE-type template.
        Map<String,Long> dimMap=new HashMap<String,Long>(3);
        dimMap.put(SysDimensionEnum.Scenario.getNumber(), scenarioId);
        dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
        dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);
        QFilter filter=new QFilter("status","!=",TaskReocrdStatusEnum.SUSPEND.getValue());
        filter.and(new QFilter("tasktemplate.type","=",TaskTemplateModel.TypeEnum.MERGE.getCode()));
        return TaskRecordModel.dynObjToTaskRecordModel(loadTaskRecordList(getTaskRecordIdByDataSet(modelId, dimMap, filter)));
    }
    /**
     * 过滤掉暂停的主任务
     * @param modelId
     * @param dimMap key(维度编码), value(成员id)
     * @return
     */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String,Long> dimMap) {
        QFilter filter=new QFilter("status","!=",TaskReocrdStatusEnum.SUSPEND.getValue());
        return getTaskRecordIdByDataSet(modelId, dimMap,filter);
    }

    public static List<UserTaskModel> getTaskRecordList(Long modelId,Long orgId,Long scenarioId,Long yearId,Long periodId) {
        Map<String,Long> dimMap=new HashMap<String,Long>(3);
        dimMap.put(SysDimensionEnum.Scenario.getNumber(), scenarioId);
        dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
        dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);
        // If no record matches the dimensions, the user task query is skipped and an empty mutable
        // list is returned.
        Set<Long> taskRecordIds = getTaskRecordIdByDataSet(modelId, dimMap);
        if(!taskRecordIds.isEmpty()) {
            // The single org id is wrapped so the shared entity-member filter can be reused.
            return loadUserTask(modelId, Collections.singleton(orgId), taskRecordIds);
        }else {
            return new ArrayList<>(10);
        }

    }
    public static List<UserTaskModel> getTaskRecordListByDimMap(Long modelId,Set<Long> orgIds, Map<String,Long> dimMap) {
        // A null or empty dimMap yields an empty id set, and so an empty list.
        Set<Long> taskRecordIds = getTaskRecordIdByDataSet(modelId, dimMap);
        if(!taskRecordIds.isEmpty()) {
            return loadUserTask(modelId, orgIds, taskRecordIds);
        }else {
            return new ArrayList<>(10);
        }

    }
    /**
     * 按维度成员查询符合条件的主任务id
     * @param modelId
     * @param dimMap key(维度编码), value(成员id)
     * @param filter
     * @return
     */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String,Long> dimMap,QFilter filter) {
        // Each dimension entry yields a DataSet of record ids bound to that member, and these are
        // inner-joined on id, so only records matching every entry survive. For example, scenario
        // matching {1,2,3}, year {2,3} and period {3} gives {3}.
        if(null !=  dimMap && !dimMap.isEmpty()) {
            Set<Long> taskRecordIds = new HashSet<>(16);
            List<DataSet> dataSets = new ArrayList<>(dimMap.size());
            try {
                QFilter modelFilter = new QFilter("model", "=", modelId);
                if (null != filter) {
                    modelFilter.and(filter);
                }
                for (Map.Entry<String, Long> e : dimMap.entrySet()) {
                    // The dimension number is resolved to its id within the model, because filter
                    // member entries store dimension ids.
                    Long dimId = MemberReader.getDimensionIdByNum(modelId, e.getKey());
                    // Appending "." plus the dimension number gives each DataSet a distinct algo
                    // key.
                    dataSets.add(getTaskRecordDataSet("." + e.getKey(), modelFilter, e.getValue(), dimId));
                }
                // 以第一个维度 的字段为主
                DataSet dataSet = dataSets.get(0);
                for (int i = 1; i < dataSets.size(); i++) {
                    // Each pass replaces dataSet with the inner join of the running result and the
                    // next dimension, keeping only id.
                    dataSet = dataSet.join(dataSets.get(i)).on("id", "id").select(new String[]{"id"}).finish();
                }
                // Iterating the joined DataSet collects the surviving ids into the set.
                dataSet.forEach(e -> taskRecordIds.add(e.getLong("id")));
            } finally {
                // The per-dimension DataSets are closed in finally, so they are released even when
                // a query or join throws.
                dataSets.forEach(e -> closeDataSet(e));
            }
            return taskRecordIds;
        }else {
            return Collections.emptySet();
        }
    }

    private static DataSet getTaskRecordDataSet(String algoKey, QFilter filter, Long memberId, Long dimId) {
        // Matches records that have a filter member entry with this member on this dimension,
        // combined with the caller's model and status filter.
        QFilter filtermemberFilter = new QFilter("filtermemberentry.member", "=", memberId)
                .and("filtermemberentry.dimension", "=", dimId);
        String algoKeyPrefix = "kd.fi.bcm.business.taskmanage.helper.UserTaskHelper.queryTaskRecordByDataset";
        // The algo key prefix plus the dimension suffix names the query. Only id is selected, and
        // no ordering is applied.
        return QueryServiceHelper.queryDataSet(algoKeyPrefix + algoKey, "bcm_taskrecord", "id", filtermemberFilter.and(filter).toArray(), null);
    }

    /**
     * Tolerates null so cleanup can run over a partly filled list.
     */
    private static void closeDataSet(DataSet dataSet) {
        if (null != dataSet) {
            dataSet.close();
        }
    }
}
