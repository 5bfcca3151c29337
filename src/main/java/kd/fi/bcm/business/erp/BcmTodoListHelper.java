/*
 * Reads the to-do items stored for a tenant and batch through ErpMcToDoListHepler and turns each
 * item's JSON remark into receive models. Every method follows the same path: it queries the items
 * by strategy number (plus entity number for properties and members), parses the remark into a
 * snapshot DTO, picks the name for the current language, copies ids, numbers and the item's entity
 * number onto a model, and collects the models. The member queries can produce several models from
 * one to-do item, because that item's remark holds a JSON array.
 */
package kd.fi.bcm.business.erp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.lang.Lang;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.business.erp.transform.dto.CheckSettingSnapshot;
import kd.fi.bcm.business.erp.transform.dto.DimensionRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.dto.MemberRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.dto.PropertyRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;

public class BcmTodoListHelper {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DSEQ = "dseq";
    public static final String SHORTNUM = "shortNumber";

    /**
     * For dimension items, the model id is the to-do item's biz id rather than an id taken from
     * the remark, and the result is ordered by dseq ascending.
     */
    public static List<DimReceiveModel> queryDimensionToDoList(String tenantId, Long batchId) {
        List<McToDoListBean> mcToDoListBeans = ErpMcToDoListHepler.queryMcToDoList(tenantId, batchId, DisSnapshotHandlerEnum.DIMENSION.getNumber());
        List<DimReceiveModel> res = new ArrayList<>(10);
        for (McToDoListBean mcToDoListBean : mcToDoListBeans) {
            DimensionRemarkSnapshot info = JSON.parseObject(mcToDoListBean.getRemark(), DimensionRemarkSnapshot.class);
            String number = info.getNumber();
            // The name comes from the remark's name lookup, keyed by the string form of the
            // session's current Lang.
            DimReceiveModel receiveModel = new DimReceiveModel(mcToDoListBean.getBizId(),number
                    , info.getName().get(Lang.get().toString()), info.getDseq(),info.getShortNumber());
            receiveModel.setEntityNum(mcToDoListBean.getEntityNumber());
            res.add(receiveModel);
        }
        // The sort runs after every item is built, so the order the query returned is not kept.
        res.sort(Comparator.comparing(DimReceiveModel::getDseq));
        return res;
    }

    /**
     * Loads custom-attribute items for one entity number; besides id, number and name, each model
     * carries the parent id and the source modify time from the remark.
     */
    public static List<TreeReceiveModel> queryDimPropertyToDoList(String tenantId, Long batchId, String entityNum) {
        List<McToDoListBean> mcToDoListBeans = ErpMcToDoListHepler.queryMcToDoList(tenantId, batchId,
                DisSnapshotHandlerEnum.CUSTOM_ATTRIBUTES.getNumber(),entityNum);
        List<TreeReceiveModel> res = new ArrayList<>(10);
        for (McToDoListBean mcToDoListBean : mcToDoListBeans) {
            PropertyRemarkSnapshot info = JSON.parseObject(mcToDoListBean.getRemark(), PropertyRemarkSnapshot.class);
            String number = info.getNumber();
            TreeReceiveModel receiveModel = new TreeReceiveModel(mcToDoListBean.getBizId(),number
                    , info.getName().get(Lang.get().toString()));
            receiveModel.setEntityNum(mcToDoListBean.getEntityNumber());
            receiveModel.setParentId(info.getParentId());
            receiveModel.setSourceModifyTime(info.getModifyTime());
            res.add(receiveModel);
        }
        // Properties are ordered by number, not by dseq as dimensions and members are.
        res.sort(Comparator.comparing(ReceiveModel::getNumber));
        return res;
    }

    /**
     * Each to-do item's remark is a JSON array, so one item can add several models. Unlike the
     * dimension list, each model id comes from the member's own id in the remark, not from the
     * item's biz id.
     */
    public static List<TreeReceiveModel> queryDimMemToDoList(String tenantId, Long batchId, String entityNum) {
        List<McToDoListBean> mcToDoListBeans = ErpMcToDoListHepler.queryMcToDoList(tenantId, batchId,
                DisSnapshotHandlerEnum.MEMBER.getNumber(),entityNum);
        List<TreeReceiveModel> res = new ArrayList<>(10);
        for (McToDoListBean mcToDoListBean : mcToDoListBeans) {
            List<MemberRemarkSnapshot> info = JSON.parseArray(mcToDoListBean.getRemark(), MemberRemarkSnapshot.class);
            for (MemberRemarkSnapshot memberRemarkSnapshot : info) {
                TreeReceiveModel dimMemberModel = new TreeReceiveModel(Long.valueOf(memberRemarkSnapshot.getId()),
                        memberRemarkSnapshot.getNumber(),  memberRemarkSnapshot.getName().get(Lang.get().toString()));
                dimMemberModel.setParentId(memberRemarkSnapshot.getParentId());
                dimMemberModel.setDseq(memberRemarkSnapshot.getDseq());
                dimMemberModel.setCslSchemeId(memberRemarkSnapshot.getCslSchemeId());
                dimMemberModel.setEntityNum(mcToDoListBean.getEntityNumber());
                dimMemberModel.setSourceModifyTime(memberRemarkSnapshot.getModifyTime());
                res.add(dimMemberModel);
            }
        }
        // The dseq sort runs over the flattened list, so members from different to-do items end up
        // interleaved by sequence.
        res.sort(Comparator.comparing(TreeReceiveModel::getDseq));
        return res;
    }

    /**
     * Works for any strategy number passed in and parses each remark as a single
     * CheckSettingSnapshot. The result keeps the order the items were returned in, with no sort.
     */
    public static List<ListReceiveModel> queryListToDoList(String tenantId, Long batchId, String strategy) {
        List<McToDoListBean> mcToDoListBeans = ErpMcToDoListHepler.queryMcToDoList(tenantId, batchId, strategy);
        List<ListReceiveModel> res = new ArrayList<>(10);
        for (McToDoListBean mcToDoListBean : mcToDoListBeans) {
            CheckSettingSnapshot info = JSON.parseObject(mcToDoListBean.getRemark(), CheckSettingSnapshot.class);
            ListReceiveModel dimMemberModel = new ListReceiveModel(Long.valueOf(info.getId()),
                    info.getNumber(),  info.getName().get(Lang.get().toString()));
            dimMemberModel.setSourceModifyTime(info.getModifyTime());
            dimMemberModel.setEntityNum(mcToDoListBean.getEntityNumber());
            res.add(dimMemberModel);
        }
        return res;
    }

    /**
     * Fills only id, number and name. The strategy decides the shape of the remark: the member
     * strategy of BcmERPMappingViewEnum means a JSON array of members, and any other strategy
     * means one CheckSettingSnapshot object.
     */
    public static List<ReceiveModel> queryToDoList(String tenantId, Long batchId, String strategy){
        List<McToDoListBean> mcToDoListBeans = ErpMcToDoListHepler.queryMcToDoList(tenantId, batchId, strategy);
        List<ReceiveModel> res = new ArrayList<>(10);
        for (McToDoListBean mcToDoListBean : mcToDoListBeans) {
            // The check does not depend on the item, so every item in one call takes the same
            // branch. A null strategy throws here as soon as any item exists.
            if(strategy.equals(BcmERPMappingViewEnum.MEMBER.getStrategyNumber())){
                List<MemberRemarkSnapshot> infos = JSON.parseArray(mcToDoListBean.getRemark(), MemberRemarkSnapshot.class);
                for (MemberRemarkSnapshot info : infos) {
                    ReceiveModel dimMemberModel = new ReceiveModel(Long.valueOf(info.getId()), info.getNumber(), info.getName().get(Lang.get().toString()));
                    res.add(dimMemberModel);
                }
            }else{
                CheckSettingSnapshot info = JSON.parseObject(mcToDoListBean.getRemark(), CheckSettingSnapshot.class);
                ReceiveModel dimMemberModel = new ReceiveModel(Long.valueOf(info.getId()), info.getNumber(), info.getName().get(Lang.get().toString()));
                res.add(dimMemberModel);
            }
        }
        return res;
    }

}
