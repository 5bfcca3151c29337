/*
 * Validates and rewrites an OLAP save request, which is the fixed dimensions in SaveCommandInfo
 * plus a cell set of money values keyed by the cross dimensions. handleCellSetAndCheck first maps
 * process members through SysMembConstant.ProcessMap and rejects currency-variable members, in the
 * fixed dimensions and then in the cells. verifyDataFlowControl gathers every
 * entity/year/period/scenario/currency combination, checks each with verifyCanExecute, and then
 * either deletes the blocked cells or throws when the set came from a query.
 * checkCrossMembEffective asks the business status service about each cell and drops the cells it
 * returns. Member-id lookups and verifyCanExecute results are memoized in the per-thread
 * ThreadCache.
 */
package kd.fi.bcm.business.olap.verify;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import kotlin.Pair;

/**
 * <p>数据保存校验辅助类</p>
 */
public class OlapDataVerifyServiceHelper {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, OlapDataVerifyServiceHelper.class);

    /**
     * The five dimensions whose combined members decide whether a save is allowed;
     * verifyDataFlowControl compares the fixed-dimension count against this size to skip scanning
     * cells.
     */
    private static Set<String> VERIFY_DIM = Collections.unmodifiableSet(Sets.newHashSet(PresetConstant.ENTITY_DIM ,PresetConstant.FY_DIM,PresetConstant.PERIOD_DIM,
            PresetConstant.SCENE_DIM,PresetConstant.CURRENCY_DIM));



    /**
     * The fixed dimensions are checked first, so a currency-variable member there throws before
     * any cell is rewritten.
     */
    public static void handleCellSetAndCheck(SaveCommandInfo info,CellSet cs){
        //1,bp 映射到Fdm
        //2,check Currency
        adjustAndCheckSaveCommandInfo(info);
        adjustAndCheckCellSet(info,cs);
    }


    /**
     * Returns one message line per blocked combination; blocked money cells are removed from cs,
     * or a KDBizException is thrown when cs comes from a query. An empty cell set returns an empty
     * result at once.
     */
    public static VerifyResult verifyDataFlowControl(SaveCommandInfo info, CellSet cs,String cubecatalog){
        VerifyResult vr = new VerifyResult();
        if (cs.getCount() <=0) {
            return vr;
        }

        // 需要验证的维度成员
        List<Map<String,String>> fixDims = fetchVerifyDimsFromFixDimInfo(info);
        List<Map<String,String>> crossDims = new ArrayList<>(0);
        // Cells are scanned only when the fixed dimensions do not already supply all five verify
        // dimensions.
        if(fixDims.size() != VERIFY_DIM.size())  crossDims =  fetchVerifyDimsFromCellSet(info,cs);

        HashMultimap<String, String> dimMembMap = HashMultimap.create();

        fixDims.forEach(f->f.entrySet().forEach(e->dimMembMap.put(e.getKey(),e.getValue())));

        crossDims.forEach(f->f.entrySet().forEach(e->dimMembMap.put(e.getKey(),e.getValue())));


        // Entity numbers from both sources, which may be virtual-entity numbers containing "_".
        Collection<String> entities =  dimMembMap.asMap().get(PresetConstant.ENTITY_DIM);

        // 影子组织寻址
        Map<String,IDNumberTreeNode> entityNum2IDMap = new HashMap<>(entities.size());

        // Scans every entity member of the model: a base match needs a non-shared member with that
        // number, a virtual match uses getVirtualEntityForSearch; with no match at all the empty
        // result is returned.
        MemberReader.findMemberByConsumer(cubecatalog,PresetConstant.ENTITY_DIM,m->{
            boolean isEqualsBase = entities.contains(m.getNumber()) && !m.isShare();
            boolean isEqualsVir = entities.contains(m.getVirtualEntityForSearch());
            if(isEqualsBase || isEqualsVir) {
                entityNum2IDMap.put(isEqualsBase ? m.getNumber():m.getVirtualEntityForSearch(),m);
            }
        });


        if(entityNum2IDMap.isEmpty()) return vr;

        // With both sides present each group is a two-element [fixed, cross] pair; otherwise the
        // non-empty list's maps each form a one-element group.
        List<List<Map<String, String>>> carst = ((!fixDims.isEmpty() && !crossDims.isEmpty())
                ? Lists.cartesianProduct(fixDims, crossDims)
                : Lists.cartesianProduct(fixDims.isEmpty() ? crossDims : fixDims));

        // Declared outside the loop, so each group overwrites only the dimensions it carries; the
        // others keep their values from earlier groups.
        long entityId = 0L, scenarioId = 0L, yearId = 0L, periodId = 0L;
        String entityNum = null,storageCurrencyNum = null,scenarioNum = null,fyNum = null,periodNum = null;

        List<Map<String,String>> invalidateCrossMap = new ArrayList<>(4);
        for (List<Map<String,String>> cross : carst) {
            if(cross.isEmpty()) continue;

            // The maps of one group are merged by reading them in turn into the same variables.
            for (Map<String,String> one : cross) {
                for (Map.Entry<String, String> e : one.entrySet()) {
                    if (e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog,PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                        continue;
                    }
                    if (e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog,PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum =  e.getValue();
                        continue;
                    }
                    if (e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog,PresetConstant.FY_DIM, e.getValue());
                        fyNum =  e.getValue();
                        continue;
                    }
                    if (e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog,PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum =  e.getValue();
                        continue;
                    }
                    // Only the number is kept for currency, because verifyCanExecute compares
                    // currency numbers, not ids.
                    if(e.getKey().equals(PresetConstant.CURRENCY_DIM)){
                        storageCurrencyNum = e.getValue();
                    }
                }
            }


            if(!verifyCanExecute(cubecatalog,entityId,scenarioId,yearId,periodId,storageCurrencyNum)){
                vr.addVerifyMsgWithLineBreak(String.format(ResManager.loadKDString("本位币流程已提交或归档，或期间未开启，相关数据不能保存。（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。",
                        "OlapDataVerifyServiceHelper_0", "fi-bcm-business", new Object[0]), entityNum, fyNum, periodNum, scenarioNum));
                // The blocked combination is recorded with all five keys so that matching cells
                // can be found below.
                Map<String,String> map = new HashMap<>(5);
                map.put(PresetConstant.ENTITY_DIM,entityNum);
                map.put(PresetConstant.SCENE_DIM,scenarioNum);
                map.put(PresetConstant.FY_DIM,fyNum);
                map.put(PresetConstant.PERIOD_DIM,periodNum);
                map.put(PresetConstant.CURRENCY_DIM,storageCurrencyNum);
                invalidateCrossMap.add(map);
            }
        }

        if(!invalidateCrossMap.isEmpty() && !cs.isFromQuery()){
            // Fixed dimension names are removed from every blocked map, leaving only the
            // cross-dimension members that identify cells.
            for(FixedDimension d :info.getFixedDimensions()){
                invalidateCrossMap.forEach(m->m.remove(d.getName()));
            }
            // Every map holds the same keys, so an empty first map means all verify dimensions
            // were fixed and the whole save is blocked: every money cell is deleted.
            if(invalidateCrossMap.get(0).size() <=0 ){
                //removeFullSet
                Iterator<Pair<MembersKey, Object>> it = cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
                while(it.hasNext()){
                    it.next();
                    it.remove();
                }
                return vr;
            }
            Map<String,Integer> sortMap =  new LinkedHashMap<>(5);
            int index = 0;
            for(String dim : info.getDimensions()){
                if(VERIFY_DIM.contains(dim)) {
                    sortMap.put(dim,index);
                }
                index ++;
            }

            Set<String> compareKeys= new HashSet<>(2);
            List<String> keyLine = new ArrayList<>(5);

            // Each blocked map becomes a "member|member" string in sortMap order, e.g. entity E1
            // and period P3 give "E1|P3".
            invalidateCrossMap.forEach(c->{
                keyLine.clear();
                sortMap.entrySet().forEach(s->keyLine.add(c.get(s.getKey())));
                compareKeys.add(Joiner.on('|').join(keyLine));
            });

            String[] csKeys = new String[sortMap.size()];
            Integer[] dimSort = sortMap.values().toArray(new Integer[0]);
            // Each cell's members at the sortMap positions are joined the same way; a cell keyed
            // (E1, A100, P3) yields "E1|P3" and is removed.
            Iterator<Pair<MembersKey, Object>> it = cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            while(it.hasNext()){
                Pair<MembersKey, Object> vp = it.next();
                for(int idx = 0; idx < dimSort.length;idx++){
                    csKeys[idx] = vp.getFirst().getKey(dimSort[idx]);
                }
                if(compareKeys.contains(Joiner.on('|').join(csKeys))){
                    it.remove();
                }
            }
        }

        // For a query-sourced set no cells were removed above; the blocked combinations are raised
        // as an exception instead.
        if(!vr.isEmpty() && cs.isFromQuery()){
            throw new KDBizException(invalidateCrossMap.toString());
        }

        if(!vr.isEmpty()){
            log.error("don't save olap-data because:" + vr.toString());
        }

        return vr;
    }


    /**
     * Memoized per thread under the six arguments joined with '|'. Returns true when the entity
     * has no base currency. Saving the base currency is refused when its flow is submitted or
     * archived; saving another currency is refused when the non-base flow is submitted. E.g. base
     * CNY, execCurrency CNY, flow submitted gives false. Otherwise the period-open check decides.
     */
    public static boolean verifyCanExecute(String modelNum,long entityId,long scenarioId,long fyId,long periodId,String execCurrency){
        return (Boolean)ThreadCache.get(Joiner.on('|').join(modelNum,entityId,scenarioId,fyId,periodId,execCurrency),()->{

            // The entity id is resolved to its base tree node, whose id, currency, model and
            // number drive the remaining checks.
            IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(modelNum,entityId).getBaseTreeNode();

            McStatus mc = McStatus.getMcStatusByCurrencyNumber(MemberReader.findModelIdByNum(modelNum),baseTreeNode.getId(),scenarioId,fyId,periodId,execCurrency);

            //获取本位币
            String ec = baseTreeNode.getCurrency();
            //判断流程和归档：本位币流程处于提交或者归档 且保存的是本位币，不能保存；非本位币流程处于提交 且保存的不是本位币，不能保存；
            if (ec == null) {
                return true;
            }

            // 本位币流程归档或提交，且保存的是本位币，不能保存;
            if ((mc.getArchive().isArchive() || mc.getFlow().isSubmit()) && ec.equals(execCurrency)) return false;

            // 非本位币流程提交，且保存的非本位币，不能保存;
            if(mc.getPcFlow().isSubmit() && ! ec.equals(execCurrency)) return false;

            // 对所有开启的期间控制
            return checkPeriodOpenStatus(baseTreeNode.getModelId(),modelNum,baseTreeNode.getNumber(),scenarioId,fyId,periodId);
        });
    }

    /**
     * Period status is enforced only when the model parameter CM012 is on; otherwise every period
     * counts as open.
     */
    @SDKMark
    public static boolean checkPeriodOpenStatus(long modelId,String modelNum,String orgNum,long scenarioId,long fyId,long periodId){
        if(ConfigServiceHelper.getBoolParam(modelNum, "CM012")){
            return PeriodSettingHelper.checkPeriodStatus(modelId,orgNum,scenarioId,fyId,periodId,"datastatus");
        }
        return true;
    }





    /**
     * 查询维度成员ID
     *
     * @param dim        维度
     * @param member    成员
     * @return id
     */
    private static long findMemberIdByNumber(String modelNumber,String dim, String member) {
        // Cached per thread under "model|dim|member", so repeated members in one save resolve
        // once.
        return (Long)ThreadCache.get(modelNumber + "|" + dim + "|" +  member, () -> {
            IDNumberTreeNode node = null;
            String tempMemb = member;
            // 组织移位
            if (PresetConstant.ENTITY_DIM.equals(dim)){
                // For a virtual entity the part before the first "_" is looked up, e.g. "E01_X"
                // resolves as "E01".
                tempMemb = isVirtualEntity(tempMemb) ? tempMemb.split("_")[0] : tempMemb;
            }
            node  = MemberReader.findMemberByNumber(modelNumber,dim, tempMemb);
            return node.getId() ;
        });
    }


    /**
     * 是否影子组织
     * @param entityNum 组织
     * @return bool
     */
    public static boolean isVirtualEntity(String entityNum) {
        // Any non-null number containing an underscore counts; null gives false.
        return entityNum != null && entityNum.contains("_");
    }



    /**
     * Returns an empty list or a single map holding the fixed values of the verify dimensions.
     */
    private static List<Map<String,String>> fetchVerifyDimsFromFixDimInfo(SaveCommandInfo info){
        List<Map<String,String>> dimMembMap = new ArrayList<>(4);
        Map<String,String> item = new HashMap<>(5);
        info.getFixedDimensions().forEach(f->{if(VERIFY_DIM.contains(f.getName())) item.put(f.getName(),f.getValue());});
        if(!item.isEmpty()) dimMembMap.add(item);
        return dimMembMap;
    }

    /**
     * Returns one map per distinct combination of verify-dimension members found among the money
     * cells.
     */
    private static List<Map<String,String>> fetchVerifyDimsFromCellSet(SaveCommandInfo info,CellSet cs){
        Map<String, Map<String,String>> csDims =  new HashMap<>(8);
        int index = 0;
        Map<String,Integer> dimMap = new HashMap<>(4);

        for(String dim : info.getDimensions()){
            if(VERIFY_DIM.contains(dim)){
                dimMap.put(dim,index);
            }
            index ++;
        }

        // No verify dimension among the cross dimensions means nothing to collect.
        if(dimMap.size() == 0) return new ArrayList<>(0);

        Set<Map.Entry<String, Integer>> entries = dimMap.entrySet();
        String[] membKeys = new String[entries.size()];
        Map<String,String> mapItem = new HashMap<>(16);

        cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp->{
            int idx = 0;
            mapItem.clear();
            for(Map.Entry<String,Integer> entry : entries){
                membKeys[idx++] =  vp.getFirst().getKey(entry.getValue());
                mapItem.put(entry.getKey(),vp.getFirst().getKey(entry.getValue()));
            }
            // Duplicate combinations collapse onto the same joined key, e.g. "E1|P3", and are
            // stored once.
            String key = Joiner.on("|").join(membKeys);
            if(!csDims.containsKey(key)){
                csDims.put(key,new HashMap<>(mapItem));
            }
        });
        return new ArrayList<>(csDims.values());
    }


    /**
     * Locates the currency and process positions among the cross dimensions; with neither present
     * the cells are left untouched.
     */
    private static void adjustAndCheckCellSet(SaveCommandInfo info, CellSet cs){

        int bp_index = -1,c_index = -1,index = 0;
        for(String dim : info.getDimensions()){
            if(PresetConstant.CURRENCY_DIM.equals(dim)) {
                c_index = index;
            } else if(PresetConstant.PROCESS_DIM.equals(dim)) {
                bp_index = index;
            }
            index++;
        }

        if(bp_index == -1 && c_index == -1) return ;

        int bpIndex = bp_index,cIndex = c_index;

        List<MembersKey> removeItems = new ArrayList<>(2);
        List<kd.fi.bcm.common.Pair<String[],Object>> addItems = new ArrayList<>(2);

        // A cell whose process member is in ProcessMap is copied under a key with the mapped
        // member, keeping its value.
        cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp->{
            if(bpIndex != -1 && SysMembConstant.ProcessMap.containsKey(vp.getFirst().get(bpIndex))){
                String[] keys = new String[vp.getFirst().getCount()];
                int s = vp.getFirst().getCount();
                for(int i = 0;i < s ;i++){
                    keys[i] = vp.getFirst().getKey(i);
                }
                keys[bpIndex] = SysMembConstant.ProcessMap.get(vp.getFirst().get(bpIndex));
                addItems.add(kd.fi.bcm.common.Pair.onePair(keys,vp.getSecond()));
                removeItems.add(vp.getFirst());
            }

            if(cIndex != -1){
                checkCurrencyMember(vp.getFirst().get(cIndex).toString());
            }
        });

        // Changes are applied after iteration so the cell set is not modified while being walked;
        // old keys are set to null before the new keys are written.
        removeItems.forEach(r->cs.set(r,null));
        addItems.forEach(add-> cs.set(add.p1,add.p2));
    }


    /**
     * Members listed in SysMembConstant.CurrencyVariable cannot be stored; the exception is logged
     * and rethrown.
     */
    private static void checkCurrencyMember(String member){
        if(SysMembConstant.CurrencyVariable.contains(member)){
            RuntimeException e = new RuntimeException(String.format("Currency dimension is not supported member %s storage.",member));
            log.error(e);
            throw e;
        }
    }


    /**
     * Replacements are collected with their list index and applied after the loop, so the list is
     * not changed while iterated; process members not in ProcessMap stay as they are.
     */
    private static void adjustAndCheckSaveCommandInfo(SaveCommandInfo info){
        int idx = 0;
        PairList<Integer,FixedDimension> plist = new PairList<>();
        for(FixedDimension d : info.getFixedDimensions()){
            if(PresetConstant.PROCESS_DIM.equals(d.getName())){
                if(SysMembConstant.ProcessMap.containsKey(d.getValue())){
                    plist.addPair(idx,  new FixedDimension(PresetConstant.PROCESS_DIM,SysMembConstant.ProcessMap.get(d.getValue())));
                }
            }else if(PresetConstant.CURRENCY_DIM.equals(d.getName())){
                checkCurrencyMember(d.getValue());
            }
            idx ++;
        }
        plist.forEach(p->info.getFixedDimensions().set(p.p1,p.p2));
    }


    /**
     * Does nothing unless the model parameter isCheckOlapData is on and at least one status query
     * type is given. Sends the fixed dimensions and every cell's members to BizStatusServer and
     * removes each cell whose key appears in the returned map.
     */
    public static void checkCrossMembEffective(SaveCommandInfo info,CellSet cellSet,String modelNum,List<Integer> combineType){
        // 开关控制
        if(!ParamSettingServiceHelper.getBoolean(MemberReader.findModelIdByNum(modelNum),"isCheckOlapData")) return;
        if(combineType.isEmpty()) return;

        final QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(modelNum);
        for(FixedDimension fixedDim : info.getFixedDimensions()){
            queryInfo.addFixDimension(fixedDim.getName(),fixedDim.getValue());
        }

        final List<String> crossDims = info.getDimensions();
        queryInfo.setCrossDimensions(crossDims);
        cellSet.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp->{
            MembersKey key = vp.getFirst();
            List<String> crossDimMembs = new ArrayList<>(key.getCount());
            for(int i = 0;i < key.getCount();i++){
                crossDimMembs.add(key.getKey(i));
            }
            queryInfo.addCrossMembers(crossDimMembs);

        });
        queryInfo.setBizStatusQueryTypes(combineType);
        // 组装维度Key
        queryInfo.setKeyPacker(membs ->{
            StringBuilder sb1 = new StringBuilder();
            crossDims.forEach(dim->{
                if(membs.get(dim) != null) sb1.append(dim).append('|').append(membs.get(dim)).append(";");
            });
            return sb1.toString();
        });

        BizStatusContext statusContext = new BizStatusContext(queryInfo);
        //利用业务状态接口查询状态
        final Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);

        Iterator<Pair<MembersKey, Object>> it = cellSet.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
        while(it.hasNext()){
            Pair<MembersKey, Object> vp = it.next();
            MembersKey key = vp.getFirst();
            // Rebuilds each cell's key in the same format, pairing position i with
            // crossDims.get(i), so it can match the status map.
            StringBuilder sb =  new StringBuilder();
            for(int i = 0; i < key.getCount();i++){
                sb.append(crossDims.get(i)).append('|').append(key.getKey(i)).append(";");
            }
            if(statusMap.containsKey(sb.toString())) it.remove();
        }
    }

}
