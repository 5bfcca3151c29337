/*
 * Works out, for each pair of entity and process, the set of currency members a disclosure query
 * should read. handleECDC maps the preset codes DC, EC and PC to real currency members through
 * TransMemberUtil, using the entity node and process, and passes any other currency through
 * unchanged. It collects the results in a MultiKeyMap keyed by entity number and process. Entity
 * numbers containing "_" are treated as organisation pairs: PC is kept only for them, and with
 * some processes they are rewritten to their node number. handleECDC also changes the caller's
 * entitys and processs lists. convertTo flattens the resulting map into CurrencyDto objects.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.business.disclosure.model.CurrencyDto;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

public class DmCurrencyUtil {

    private static final String DC = "DC";
    private static final String EC = "EC";
    private static final String PC = "PC";

    /**
     * Stored in upper case; the contains check below upper-cases the input so that "dc" also
     * counts as preset.
     */
    private static final List<String> presetCurrencys = Lists.newArrayList(DC, EC, PC);

    public static final String ORG_RELA_SIGN = "_";

    //预置编报程序，不存储DC
    private static final List<String> presetProcess = Lists.newArrayList("CCTotal", "CCADJ", "CC", "EJE",
            "PRPT", "CADJ", "ARPT", "ADJ",
            "Rpt", "IRpt", "RAdj");
    /**
     * Processes for which a DC currency on an organisation pair switches the entity to its node
     * number. Rpt, IRpt and RAdj also appear in presetProcess.
     */
    private static final List<String> changeentityprocess = Lists.newArrayList("ERpt", "EIRpt", "ERAdj",
            "Rpt", "IRpt", "RAdj");

    public static MultiKeyMap handleECDC(String cubeNumber, List<String> entitys, List<String> currencys, List<String> processs, Boolean bpall) {
        MultiKeyMap<String, Object> currencyresult = new MultiKeyMap();
        // Snapshot taken before entitys is changed, so organisations appended below are not
        // iterated in this call. Index i still matches entitys, because items are only appended
        // after the original positions.
        String[] myentitys = entitys.toArray(new String[0]);

        //只用来当DC币种时。取的是分录
        Set<String> addOrgs = new HashSet(entitys.size());
        //1、有DC币种，添加分录
        if (currencys.contains(DC) && bpall == Boolean.TRUE) {
            for (String s : entitys) {
                if (s.contains(ORG_RELA_SIGN)) {
                    int index = s.indexOf(ORG_RELA_SIGN);
                    addOrgs.add(s.substring(index + 1));
                }
            }
        }
        entitys.addAll(addOrgs);
        for (int i = 0; i < myentitys.length; i++) {
            // This mutates the caller's list. With an empty processs and bpall not FALSE, the
            // inner loop never runs and no entry is produced.
            if (processs.size() == 0 && bpall == Boolean.FALSE) {
                processs.add("");
            }
            for (String process : processs) {
                String enetitynumber = myentitys[i];
                String resultkey = myentitys[i];
                Set mycurency = new HashSet(currencys.size());
                for (String currencynumber : currencys) {
                    enetitynumber = myentitys[i];
                    // The node is looked up once per currency, but its id is used only when a
                    // preset code must be translated.
                    IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(cubeNumber, enetitynumber);
                    if (PC.equalsIgnoreCase(currencynumber) && !enetitynumber.contains(ORG_RELA_SIGN)) {
                        continue;
                    }
                    if (presetProcess.contains(process) && DC.equalsIgnoreCase(currencynumber) && !enetitynumber.contains(ORG_RELA_SIGN)) {
                        continue;
                    }

                    // Example: entitys ["A_B"], currencys ["DC","USD"], processs ["Rpt"], bpall
                    // TRUE. "B" is appended to entitys. DC is translated, and because Rpt is in
                    // changeentityprocess, the key becomes the node number. USD is added as is,
                    // giving the key (node number, "Rpt") with {translated DC, "USD"}.
                    if (presetCurrencys.contains(currencynumber.toUpperCase())) {
                        Pair<String, String> transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber,
                                entityNode.getId(), process, currencynumber, 0L, 0L);
                        // A translation with no second value is dropped silently instead of
                        // falling back to the code.
                        if (transCur != null && StringUtils.isNotEmpty(transCur.p2)) {
                            mycurency.add(transCur.p2);
                        }
                    } else {
                        mycurency.add(currencynumber);
                    }
                    //表头栏目选择了“DC”货币、表体行有“编报组织&编报程序”的，默认按“编报组织”的数据展示。
                    //表头栏目选择了“DC”货币、表体行无“编报组织&编报程序”的，无需特别调整，直接取固定集合货币即可。
                    if (changeentityprocess.contains(process) && DC.equalsIgnoreCase(currencynumber) && enetitynumber.contains(ORG_RELA_SIGN)) {
                        // The number is reset for each currency, so the map key is kept apart and
                        // stays the node number once this branch is taken, as entitys does.
                        enetitynumber = entityNode.getNumber();
                        entitys.set(i, enetitynumber);
                        resultkey = enetitynumber;
                    }
                }
                // Sets are merged, so entities that resolve to the same key and process build up
                // one union rather than overwriting each other.
                Object c = currencyresult.get(resultkey, process);
                if (Objects.nonNull(c)) {
                    mycurency.addAll((Collection) c);
                }
                // An entity that ends with no currencies gets no map entry.
                if (mycurency.size() > 0) {
                    currencyresult.put(resultkey, process, mycurency);
                }
            }
        }
        return currencyresult;
    }

    /**
     * Key position 0 becomes the entity and position 1 the process. The value is cast to Set
     * because handleECDC stores HashSets.
     */
    public static List<CurrencyDto> convertTo(MultiKeyMap<String, Object> multiKeyMap) {
        List<CurrencyDto> dtoList = new ArrayList<>(multiKeyMap.size());
        CurrencyDto currencyDto;
        Iterator<Map.Entry<MultiKey<? extends String>, Object>> iterator = multiKeyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<MultiKey<? extends String>, Object> entry = iterator.next();
            currencyDto = new CurrencyDto();
            currencyDto.setEntity(entry.getKey().getKey(0));
            currencyDto.setProcess(entry.getKey().getKey(1));
            currencyDto.setCurrencyList((Set) entry.getValue());
            dtoList.add(currencyDto);
        }
        return dtoList;
    }

}
