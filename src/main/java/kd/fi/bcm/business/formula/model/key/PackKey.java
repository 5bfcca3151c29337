/*
 * Builds lookup keys for formulas by mapping each gl dimension in a formula to the current bcm
 * member of the matching float dimension. The matched members are expanded into "|"-joined member
 * combinations. getKey also appends fixed members for bcm dimensions tied to formula parameters.
 * getKeyByRes instead, for one to three dimensions, can narrow the combinations to keys that exist
 * in a collected result map.
 */
package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

public class PackKey implements IPackKey {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(IPackKey.class);
    /**
     * Current bcm members, aligned by position with bcmDims; setBcmMems lets one instance be
     * reused for another row.
     */
    private List<String> bcmMems;
    private List<String> bcmDims;
    /**
     * Read from the global parameter once, at construction; it gates only the one-dimension
     * narrowing in getKeyByRes.
     */
    private boolean isNotUserNameOrder = false;

    public PackKey(List<String> bcmMems, List<String> bcmDims) {
        this.bcmMems = bcmMems;
        this.bcmDims = bcmDims;
        //是否不按填报维成员顺序进行取数
        this.isNotUserNameOrder = ConfigServiceHelper.getGlobalBoolParam("pushEasIsNotUseNameOrder");
    }

    public void setBcmMems(List<String> bcmMems) {
        this.bcmMems = bcmMems;
    }

    @Override
    public List<String> getKey(IFormula formula, Map glDimToBcmDim, HashMultimap glDimBcmMem2GlMems, Table param2BcmDim) {

        Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.toString());
        List<String> result = new ArrayList<>(16);
        List<List<String>> gls = new ArrayList<>(10);

        List<String> glDims = pair.p2;
        for (String gl : glDims) {
            int index = bcmDims.indexOf((String) glDimToBcmDim.get(gl));
            if (index == -1) {
                throw new KDBizException(String.format("%s dim not in float.", gl));
            }

            Set<String> glMemSet = (Set<String>) glDimBcmMem2GlMems.get(gl + "_#-" + this.bcmMems.get(index));
            List<String> glMemList = Lists.newArrayList();
            glMemList.addAll(glMemSet);
            gls.add(glMemList);

        }


        // Each bcm dimension tied to a formula parameter adds a one-element list holding its
        // current member, so it appears unchanged in every key.
        List<String> bcmDimsByParams = CollectCalculateHelp.getBcmDimsByParams(param2BcmDim, pair.p1);
        if (!bcmDimsByParams.isEmpty()) {
            for (String bcmDimsByParam : bcmDimsByParams) {
                gls.add(Collections.singletonList(this.bcmMems.get(this.bcmDims.indexOf(bcmDimsByParam))));
            }
        }

        List<List<String>> descartes = new ArrayList<>();
        AnalysisFormulaUtil.descartes(gls, descartes, 0, new ArrayList<>());
        for (List<String> descarte : descartes) {
            result.add(String.join("|", descarte));
        }

        return result;
    }

    @Override
    public List<String> getKeyByRes(IFormula formula, Map<String, String> glDimToBcmDim,
                                    HashMultimap<String, String> glDimBcmMem2GlMems, Object collects) {

        Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.toString());
        List<String> result = new ArrayList<>(16);
        List<List<String>> gls = new ArrayList<>(10);
        List<String> glDims = pair.p2;
        //根据公式维返回集合获取公式的维度和维度成员
        for (String gl : glDims) {
            int index = this.bcmDims.indexOf(glDimToBcmDim.get(gl));
            if (index == -1) {
                throw new KDBizException(String.format("%s dim not in float.", gl));
            }
            Set<String> glMemSet = glDimBcmMem2GlMems.get(gl + "_#-" + this.bcmMems.get(index));
            List<String> glMemList = Lists.newArrayList();
            glMemList.addAll(glMemSet);
            gls.add(glMemList);
        }

        //3维优化
        if (checkByRes3(gls, collects)) {
            result = getResultByRes3(gls, collects);
            //2维优化
        } else if (checkByRes2(gls, collects)) {
            result = getResultByRes2(gls, collects);
            //1维优化
        } else if (isNotUserNameOrder && checkByRes1(gls, collects)) {
            result = getResultByRes1(gls, collects);
        } else {
            List<List<String>> descartes = new ArrayList<>();
            AnalysisFormulaUtil.descartes(gls, descartes, 0, new ArrayList<>());
            for (List<String> descarte : descartes) {
                result.add(String.join("|", descarte));
            }
        }

        return result;
    }

    /**
     * Requires exactly one non-null member list and a Map of collected results.
     */
    private boolean checkByRes1(List<List<String>> gls, Object collects) {

        if (gls.size() != 1) {
            return false;
        }

        if (!(collects instanceof Map)) {
            return false;
        }

        if (gls.get(0) == null) {
            return false;
        }

        return true;
    }

    private List<String> getResultByRes1(List<List<String>> gls, Object collects) {
        Map collectsMap = (Map) collects;
        List<String> result = new ArrayList<>(16);

        // "Not_Found" is the sentinel for no match, so the returned list is never empty.
        if (collectsMap.size() == 0) {
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            this.fillGs(gs0, null, null, collectsMap);
            // Keeps only members that occur in some collected key, in their original order; each
            // survivor is then checked as a whole key.
            List<String> glFilter0 = getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            for (int i = 0; i < glFilter0.size(); i++) {
                String tempKey = glFilter0.get(i);
                if (collectsMap.containsKey(tempKey)) {
                    result.add(tempKey);
                }
            }
            // if result.size()是空，直接判为Not_Found
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }

        return result;
    }


    //2维优化，取gls.get(0) 和gls.get(1)
    private List<String> getResultByRes2(List<List<String>> gls, Object collects) {
        Map collectsMap = (Map) collects;
        List<String> result = new ArrayList<>(16);

        if (collectsMap.size() == 0) {
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            Set<String> gs1 = new HashSet<>(16);
            this.fillGs(gs0, gs1, null, collectsMap);
            List<String> glFilter0 = this.getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            List<String> glFilter1 = this.getGlFilter(gls.get(1), gs1);
            if (glFilter1.size() == 0) {
                result.add("Not_Found");
                return result;
            }


            // Results follow the order of the filtered first list, then the second.
            for (int i = 0; i < glFilter0.size(); i++) {
                for (int j = 0; j < glFilter1.size(); j++) {
                    String tempKey = glFilter0.get(i) + "|" + glFilter1.get(j);
                    if (collectsMap.containsKey(tempKey)) {
                        result.add(tempKey);
                    }

                }
            }
            // if result.size()是空，直接判为Not_Found
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }

        return result;
    }

    //2维优化
    private boolean checkByRes2(List<List<String>> gls, Object collects) {
        if (gls.size() != 2) {
            return false;
        }
        if (!(collects instanceof Map)) {
            return false;
        }

        if (gls.get(0) == null || gls.get(1) == null) {
            return false;
        }

        if (gls.get(0).size() * gls.get(1).size() < 10000) {
            return false;
        }

        return true;
    }


    /**
     * Same scheme as the two-dimension case, over three positions. Any list that filters to
     * nothing ends the search early with "Not_Found".
     */
    private List<String> getResultByRes3(List<List<String>> gls, Object collects) {
        Map collectsMap = (Map) collects;
        List<String> result = new ArrayList<>(16);

        if (collectsMap.size() == 0) {
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            Set<String> gs1 = new HashSet<>(16);
            Set<String> gs2 = new HashSet<>(16);
            this.fillGs(gs0, gs1, gs2, collectsMap);
            List<String> glFilter0 = this.getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            List<String> glFilter1 = this.getGlFilter(gls.get(1), gs1);
            if (glFilter1.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            List<String> glFilter2 = this.getGlFilter(gls.get(2), gs2);
            if (glFilter2.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            for (int i = 0; i < glFilter0.size(); i++) {
                for (int j = 0; j < glFilter1.size(); j++) {
                    for (int k = 0; k < glFilter2.size(); k++) {
                        String tempKey = glFilter0.get(i) + "|" + glFilter1.get(j) + "|" + glFilter2.get(k);
                        if (collectsMap.containsKey(tempKey)) {
                            result.add(tempKey);
                        }
                    }
                }
            }
            // if result.size()是空，直接判为Not_Found
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }

        return result;
    }

    /**
     * Splits each collected key on "|" and adds its parts at positions 0, 1 and 2 to whichever
     * sets are non-null. The caller passes null sets for positions it does not use, so one-part
     * keys work for the single-dimension path.
     */
    private void fillGs(Set<String> gs0, Set<String> gs1, Set<String> gs2, Map collects) {
        for (Object key : collects.keySet()) {
            String keyStr = (String) key;
            String[] keyArr = keyStr.split("\\|");
            gs0.add(keyArr[0]);
            if (gs1 != null) {
                gs1.add(keyArr[1]);
            }
            if (gs2 != null) {
                gs2.add(keyArr[2]);
            }
        }

    }

    /**
     * Returns members of gl that are in gs, keeping gl's order and any duplicates.
     */
    private List<String> getGlFilter(List<String> gl, Set<String> gs) {
        List<String> glFilter = new ArrayList<>(16);
        for (String str : gl) {
            if (gs.contains(str)) {
                glFilter.add(str);
            }
        }
        return glFilter;
    }


    //3维优化，取gls.get(0),gls.get(1),gls.get(2)
    private boolean checkByRes3(List<List<String>> gls, Object collects) {
        if (gls.size() != 3) {
            return false;
        }
        if (!(collects instanceof Map)) {
            return false;
        }

        if (gls.get(0) == null || gls.get(1) == null || gls.get(2) == null) {
            return false;
        }

        if (gls.get(0).size() * gls.get(1).size() * gls.get(2).size() < 10000) {
            return false;
        }

        return true;
    }

    public List<String> getBcmMems() {
        return bcmMems;
    }

    public List<String> getBcmDims() {
        return bcmDims;
    }
}
