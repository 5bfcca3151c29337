/*
 * Adds an entrybalancemoney column entry to every check-template layout in each consolidation
 * model that lacks one. It groups each layout's existing column numbers and inserts the missing
 * rows through batched SQL.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 为校验模板布局补充 entrybalancemoney 列
 */
public class CheckLayoutBalanceUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        // Model ids are collected into a set so that each model is processed once.
        Set<Long> modelSet =queryBcmModel().stream().map(model-> model.p1).collect(Collectors.toSet());
       for (Long modelId :modelSet){
           updateCheckLayoutBalance(modelId);
       }
        return success();
    }
    public static void updateCheckLayoutBalance(Long modelId){
        String insertSql = "insert into t_bcm_checkrptlotentry(fentryid,fid,fseq,fcolumnnumber,fisshow,fsortorder)  values (?,?,?,?,?,?)";
        List<Object[]> layoutParamList = new ArrayList<>(16);
        // The query returns one row per layout entry, so grouping by layout id below collects all
        // the column numbers of each layout.
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_checktmpllayout", "id,entryentity,entryentity.columnnumber", new QFilter[]{new QFilter("model", "=",modelId)});
        //没有布局配置不处理
        if(dyns ==null || dyns.isEmpty()){
            return ;
        }
        Map<Long, Set<String>> layOutMap =dyns.stream().collect(Collectors.groupingBy(e->e.getLong("id"),Collectors.mapping(e->e.getString("entryentity.columnnumber"), Collectors.toSet())));
        layOutMap.forEach((id,set)->{
            //缺少 entrybalancemoney 列时补充
            if(!set.contains("entrybalancemoney")){
                // The new entry gets a fresh id, seq 0, the column number, isshow '0' and sort
                // order 0.
                layoutParamList.add(new Object[]{GlobalIdUtil.genGlobalLongId(), id,0,"entrybalancemoney", Character.valueOf('0'),0});
            }
            // Each layout adds at most one row, so the list reaches exactly 1000 before it is
            // flushed; any remainder is flushed after the loop.
            if(layoutParamList.size() == 1000){
                DB.executeBatch(DBRoute.of("bcm"), insertSql, layoutParamList);
                layoutParamList.clear();
            }
        });
        if(!layoutParamList.isEmpty()){
            DB.executeBatch(DBRoute.of("bcm"), insertSql, layoutParamList);
        }
    }
}
