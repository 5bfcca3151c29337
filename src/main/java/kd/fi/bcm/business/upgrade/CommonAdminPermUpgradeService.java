/*
 * Syncs an application's admin role with the function permissions in the permission file, where a
 * subclass sets app and appId before calling upgradeStart. The file's entity–permission pairs and
 * the role's stored pairs are keyed as "entity#item". Stored pairs missing from the file are
 * revoked. File pairs not yet stored are granted. Grants and revokes go through
 * PermissionServiceHelper in batches of entities. For the CM app, the same batches are also
 * applied to the RPT admin role.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.AppEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"all"})
public abstract class CommonAdminPermUpgradeService extends CommonPermItemsUpgradeService{

    private static final String FPERMITEMID = "fpermitemid";
    private static final String FENTITYTYPEID = "fentitytypeid";

    // Separator used to build the "entity#item" keys that match file pairs against stored pairs.
    private static final String S_SPLIT = String.valueOf('#');
    /**
     * 按1000条切分
     */
    private static final int SIZE = 1000;

    protected ApplicationTypeEnum app;
    protected String appId;

    protected Map<String,Object> upgradeStart(){
        // 菜单下的所有功能权限
        Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
        // 构建对比结果
        Map<String, Pair<String,String>> file = Maps.newHashMapWithExpectedSize(SIZE);
        map.entrySet().forEach(t -> t.getValue().forEach(v -> file.put(String.join(S_SPLIT,t.getKey(),v), Pair.onePair(t.getKey(),v))));

        // The stored permissions are in a different table layout on the newer platform, so the
        // query is chosen to fit it. Both forms return distinct item/entity pairs for the admin
        // role and app.
        Boolean isNewPlatform = UpgradeServiceHelper.isRolePermTableNew();
        String selectSql;
        if (isNewPlatform) {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fbizappid = ?";
        } else {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_roleperm prp left join t_perm_rolepermdetial prpd on prp.fid = prpd.fid where prp.froleid = ? and fbizappid = ?";
        }

        // 从数据库中获取对应的 管理员角色里面 所有的 应用下的功能权限
        Map<String, Pair<String,String>> dbRes = DB.query(DBRoute.basedata, selectSql,
                new Object[]{BcmFunPermissionHelper.APP2ADMINROLEID.get(app), appId}, rs -> {
                    Map<String, Pair<String,String>> list = Maps.newHashMapWithExpectedSize(SIZE);
                    while (rs.next()){
                        String fpermitemid = rs.getString(FPERMITEMID);
                        String fentitytypeid = rs.getString(FENTITYTYPEID);
                        // Rows with a blank item or entity are dropped, so they are never revoked.
                        if(!StringUtils.isAnyBlank(fpermitemid, fentitytypeid)){
                            list.put(String.join(S_SPLIT,fentitytypeid,fpermitemid), Pair.onePair(fentitytypeid,fpermitemid));
                        }
                    }
                    return list;
                });
        // 删除数据库中存在,但是权限文件不存在的数据
        Map<String, List<String>> assignInfo = Maps.newHashMapWithExpectedSize(map.size());
        // Each stored pair that is also in the file is removed from file, which leaves only pairs
        // still to grant. Example: file {A#p1, A#p2} and stored {A#p1, B#p3} give revoke B:[p3],
        // then grant A:[p2].
        dbRes.entrySet().forEach(t -> {
            if (Objects.isNull(file.get(t.getKey()))){
                assignInfo.computeIfAbsent(t.getValue().p1,k -> Lists.newArrayListWithExpectedSize(16)).add(t.getValue().p2);
            }else{
                file.remove(t.getKey());
            }
        });
        // Revocation runs before assignInfo is cleared and reused for the grants; the call is
        // synchronous and batchData copies the entries into new maps.
        addOrRemoveRolePerm(Boolean.FALSE, assignInfo, app);
        // 给管理员授予权限文件中存在的权限
        assignInfo.clear();
        file.entrySet().forEach(t -> assignInfo.computeIfAbsent(t.getValue().p1,k -> Lists.newArrayListWithExpectedSize(16)).add(t.getValue().p2));
        addOrRemoveRolePerm(Boolean.TRUE, assignInfo, app);
        return success();

    }

    /**
     *  @Description 添加或者删除管理员权限
     *  @param  addOrRemove 添加或者删除
     *  @param  map  实体-权限项
     *  @return void
     */
    private void addOrRemoveRolePerm(boolean addOrRemove,Map<String, List<String>> map, ApplicationTypeEnum appPm) {
        // Each batch is a separate call to roleAssignFuncPerm, which keeps any one call to at most
        // 2000 entities.
        List<Map<String, List<String>>> batchMaps = batchData(map);
        for (Map<String, List<String>> batchMap : batchMaps) {
            Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
            Map<String, Map<String, List<String>>> rptPermItemMap = new HashMap<>(16);
            appEntityPermItemMap.put(appId, batchMap);
            // CM entity permissions are mirrored under the RPT app id onto the RPT admin role, so
            // both admin roles gain or lose the same items.
            if(Objects.equals(appPm, ApplicationTypeEnum.CM)){
                // 定义出所有拥有RPT功能权限的实体
                rptPermItemMap.put(AppEnum.RPT.getId(), batchMap);
            }
            PermissionServiceHelper.roleAssignFuncPerm(BcmFunPermissionHelper.APP2ADMINROLEID.get(appPm), appEntityPermItemMap, addOrRemove,new StringBuilder());
            if(Objects.equals(appPm, ApplicationTypeEnum.CM)){
                PermissionServiceHelper.roleAssignFuncPerm(BcmFunPermissionHelper.APP2ADMINROLEID.get(ApplicationTypeEnum.RPT), rptPermItemMap, addOrRemove,new StringBuilder());
            }
        }
    }

    // Splits an entity-to-items map into maps of at most 2000 entities each. The limit counts
    // entities, not items. Example: 4500 entities give batches of 2000, 2000 and 500. An empty map
    // gives an empty list.
    public List<Map<String, List<String>>> batchData(Map<String, List<String>> map){
        int BATCH_SIZE = 2000;
        // 创建一个用于存储结果的集合
        List<Map<String, List<String>>> batchedMaps = new ArrayList<>(10);

        // 将Map转换为一个List以便使用Guava切割
        List<Map.Entry<String, List<String>>> entries = Lists.newArrayList(map.entrySet());
        // 使用Guava的切割功能将List分割成多个子List
        List<List<Map.Entry<String, List<String>>>> partitionedEntries = Lists.partition(entries, BATCH_SIZE);
        // 遍历每个子List，将其转换为Map<String, List<String>>类型的数据结构
        for (List<Map.Entry<String, List<String>>> partition : partitionedEntries) {
            Map<String, List<String>> batchMap = new HashMap<>(BATCH_SIZE);
            for (Map.Entry<String, List<String>> entry : partition) {
                batchMap.put(entry.getKey(), entry.getValue());
            }
            batchedMaps.add(batchMap);
        }
        return batchedMaps;
    }

}
