/*
 * Evaluates VData formulas one at a time. Each formula's parameters 0 to 4 are parsed into a
 * VDataFormulaVo, year, period and scenario are fixed, "$Cur" selections are resolved, data is
 * fetched, and the converted value is filled back. If any column is floating, the result is a map
 * from a JSON array of return-dimension values to a value; otherwise it is a single BigDecimal.
 * The floating path reads several context properties: variable dims, page dims per template, ref
 * params and return dims. An exception is stored on its own formula and does not stop the loop.
 */
package kd.fi.bcm.business.formula.calculate;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.NumberUtils;

/**
 * V Data form calculation
 */
public class VDataCalculate extends AbstractCalculate<VDataFormula> {

    /**
     * Same text as the "$Cur" literal compared against single selections below.
     */
    public static final String CUR = "$Cur";

    @Override
    protected void initFormula() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execCalculate(List<VDataFormula> formulas) {
        // The label lets the inner column loops give up on the current formula once an exception
        // is set.
        formulaLoop:
        for (VDataFormula formula : formulas) {
            // Each formula needs at least five parameters; the one at index 3 goes straight to the
            // parser.
            String source = formula.getParamList().get(0).toString();
            String model = formula.getParamList().get(1).toString();
            String defaultValue = formula.getParamList().get(2).toString();
            String returnValue = formula.getParamList().get(4).toString();
            Object object = null;
            try {
                VDataFormulaVo formulaVo = VDataFormulaUtils.parseVDataParam(source, model, defaultValue, formula.getParamList().get(3).toString(), returnValue);
                boolean match = formulaVo.getColumnVos().stream().anyMatch(VDataRowVo::isFloat);
                String oriyear;
                String oriperiod;
                String oriscene;
                // Floating formulas always use the context's year, period and scenario; fixed
                // formulas prefer their own "year", "period" and "scene" entries and fall back to
                // the context.
                if (match) {
                    oriyear = _ctx.getYear();
                    oriperiod = _ctx.getPeriod();
                    oriscene = _ctx.getScenario();
                } else {
                    Map<String, String> dimNumMap = formula.getDimNumMap();
                    oriyear = dimNumMap.getOrDefault("year", _ctx.getYear());
                    oriperiod = dimNumMap.getOrDefault("period", _ctx.getPeriod());
                    oriscene = dimNumMap.getOrDefault("scene", _ctx.getScenario());
                }
                VDataFormulaUtils.fixYearAndPeriod(formula, formulaVo, _ctx.getModelId(), oriyear, oriperiod, oriscene);
                // fixYearAndPeriod may set an exception; the formula is then skipped and object
                // stays null, so it gets no fillBack.
                if (formula.hasException()) {
                    continue;
                }
                if (match) {
                    Map<String, String> variableMap = _ctx.getProperty("v_data_variable_dims");
                    // Page dims are stored per template id; if the property is absent, an empty
                    // map is used.
                    Map<String, String> pageDims = _ctx.getProperty("v_data_page_dims") == null ? Collections.emptyMap() : (Map) ((Map) _ctx.getProperty("v_data_page_dims")).getOrDefault((Long) _ctx.getProperty("templateId"), Collections.emptyMap());
                    for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
                        // Only a dimension node with exactly one selection, of scope 10 and number
                        // "$Cur", is rewritten. The page dims are checked first, then the variable
                        // dims (matched by lower-cased key, with the value read from the context
                        // property of that name); otherwise the formula fails.
                        if (columnVo instanceof VDataDimNodeVo && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
                            MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
                            if (multiF7Result != null && multiF7Result.getScope() == 10 && "$Cur".equals(multiF7Result.getNumber())) {
                                String dimNum = columnVo.getDimNum();
                                if (pageDims.containsKey(dimNum)) {
                                    multiF7Result.setNumber(pageDims.get(dimNum));
                                } else if (variableMap != null && variableMap.containsKey(dimNum.toLowerCase())) {
                                    multiF7Result.setNumber((String) _ctx.getProperty(dimNum.toLowerCase()));
                                } else {
                                    formula.setException(new KDBizException(String.format(ResManager.loadKDString("页面维中不存在维度“%s”，请检查公式设置。",
                                            "VDataCalculate_0", "fi-bcm-business", new Object[0]), columnVo.getDimNum())));
                                    continue formulaLoop;
                                }
                            }
                        }
                    }
                    // Inverts numberMap, so a ref-param key that appears as a value there is
                    // replaced by its key; other keys stay as they are.
                    Map<String, String> shortMap = new HashMap<>(16);
                    Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber());
                    numberMap.forEach((k, v) -> {
                        shortMap.put(v, k);
                    });
                    Map<String, Set<String>> refParam = _ctx.getProperty("is_calc_collect_ref_param");
                    Map<String, JSONArray> jsonArrayMap = new HashMap<>(16);
                    for (Map.Entry<String, Set<String>> entry : refParam.entrySet()) {
                        jsonArrayMap.put(shortMap.getOrDefault(entry.getKey(), entry.getKey()), new JSONArray(new ArrayList(entry.getValue())));
                    }
                    // Maps each floating column's mapping, converted through numberMap, to the
                    // field name expected in result rows; for CM, CM_ETX and RPT types the column
                    // number is converted with the source model's map.
                    Map<String, String> floatMap = new HashMap<>(16);
                    formulaVo.getColumnVos().stream().filter(VDataRowVo::isFloat).forEach((vo) -> {
                        if (VDataTypeEnum.CM == formulaVo.getType() || VDataTypeEnum.CM_ETX == formulaVo.getType() || VDataTypeEnum.RPT == formulaVo.getType()) {
                            Map<String, String> shotMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberByShowNum(formulaVo.getModelNum()));
                            floatMap.put(numberMap.getOrDefault(vo.getFloatMapping(), vo.getNumber()), shotMap.getOrDefault(vo.getNumber(), vo.getNumber()));
                        } else {
                            floatMap.put(numberMap.getOrDefault(vo.getFloatMapping(), vo.getNumber()), vo.getNumber());
                        }
                    });
                    VDataFormulaVo multiVo = VDataFormulaUtils.transferMultiRow(formulaVo, jsonArrayMap);
                    VDataFormulaUtils.hasPermission(multiVo);
                    // Rows are expanded from the ref params and permission is checked before the
                    // fetch.
                    Object res = VDataFormulaUtils.getDataResult(multiVo.toFetchDataString());
                    if (res instanceof List && ((List) res).size() > 0) {
                        Map<String, Object> result = new HashMap<>();
                        List<String> returnDims = _ctx.getProperty("v_data_return_dims");

                        // Each row's key is the list of return-dimension values in context order,
                        // with "" for missing fields; the first remaining field in the row's key
                        // order gives the value. With return dims [Entity, Account] and row
                        // {Entity: E1, Account: A1, amt: "12.50"}, the entry is ["E1","A1"] mapped
                        // to 12.50. A row with no remaining field adds nothing, and equal keys
                        // overwrite earlier rows.
                        for (Map<String, Object> row : (List<Map<String, Object>>) res) {
                            List<String> returnFields = new ArrayList(row.keySet());
                            JSONArray array = new JSONArray();

                            for (String returnDim : returnDims) {
                                String field = floatMap.getOrDefault(returnDim, returnDim);
                                array.add(row.get(field) == null ? "" : row.get(field));
                                returnFields.remove(field);
                            }

                            if (!returnFields.isEmpty()) {
                                Object value = row.get(returnFields.get(0));
                                if (value instanceof String && NumberUtils.isNumber((String) value)) {
                                    value = new BigDecimal((String) value);
                                }

                                result.put(JSONArray.toJSONString(array), value);
                            }
                        }

                        object = result;
                    } else {
                        // A non-list result or an empty list gives an empty map rather than null,
                        // so fillBack still runs.
                        object = Collections.emptyMap();
                    }
                } else {
                    for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
                        if (columnVo instanceof VDataDimNodeVo && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
                            MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
                            if (multiF7Result != null && multiF7Result.getScope() == 10 && "$Cur".equals(multiF7Result.getNumber())) {
                                String dimNum = columnVo.getDimNum();
                                // For fixed formulas, "$Cur" is resolved from the formula's own
                                // dimNumMap by lower-cased dimension number; a missing entry fails
                                // the formula.
                                if (formula.getDimNumMap() != null && !formula.getDimNumMap().containsKey(dimNum.toLowerCase())) {
                                    formula.setException(new KDBizException(String.format(ResManager.loadKDString("页面维中不存在维度“%s”，请检查公式设置。",
                                            "VDataCalculate_0", "fi-bcm-business", new Object[0]), columnVo.getDimNum())));
                                    continue formulaLoop;
                                } else {
                                    multiF7Result.setNumber(formula.getDimNumMap().get(dimNum.toLowerCase()));
                                }
                            }
                        }
                    }
                    // Numeric strings become BigDecimal, and other strings or non-numbers become
                    // zero. A Number goes through double and stripTrailingZeros, so 12.50 gives
                    // 12.5 and 100.0 gives 1E+2.
                    Object value = VDataFormulaUtils.getDataResult(formulaVo.toFetchDataString());
                    if (value instanceof String) {
                        if (NumberUtils.isNumber((String) value)) {
                            value = new BigDecimal((String) value);
                        } else {
                            value = BigDecimal.ZERO;
                        }
                    } else {
                        if (!(value instanceof Number)) {
                            value = BigDecimal.ZERO;
                        } else {
                            value = BigDecimal.valueOf(((Number) value).doubleValue());
                            value = ((BigDecimal) value).stripTrailingZeros();
                        }
                    }
                    object = value;
                }
            } catch (Exception e) {
                formula.setException(e);
                log.error(String.format("VDData formulat: %s, error: %s", formula, Arrays.toString(e.getStackTrace())));
            }
            if (object != null) {
                formula.fillBack(object);
            }
        }
    }
}
