/*
 * Checks and normalises the parameters of fetch formulas, resolves resource modules for formula
 * texts, and builds multilingual records for formula descriptions. checkAndInitVFormulas walks
 * each formula's ParamItems and resolves each dimension-and-member pair against the scheme and
 * cube. On the first bad item it marks the formula with an exception. Otherwise it lets an
 * optional consumer fill defaults into the collected dimension-to-member map, rejects entities on
 * the no-permission list unless they are rate entities, and reorders the parameters by scheme
 * dimension order. The genFormulamu methods turn a formula's catalog, name, description and param
 * JSON into bcm_formulamultilingual objects keyed by dotted param numbers, returning only new or
 * changed ones. getModelData reads per-row values from a context property keyed by the last
 * parameter's text.
 */
package kd.fi.bcm.business.formula.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.invest.model.Consumer3;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

/**
 * 取数公式工具类
 *
 *
 */
public class FormulaUtils {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(FormulaUtils.class);

	/**
	 * 配套bcm_formulamultilingual取数规则辅助实体中的属性
	 */
	public final static List<String> PARAMSLIST = Arrays.asList("catalog", "name", "description", "param");

	/**
	 * Locale key under which genFormulamuDy writes the name text; comparisons read the zh_CN value
	 * back.
	 */
	private static final String ZHCN = "zh_CN";
	/**
	 * Module used by resolveResModule when neither the full param number nor its prefix is mapped
	 * in FormulaConfig.
	 */
	private static final String FORMULA_RES_MODULE = "fi-bcm-mservice";

	/**
	 * 获取公式参数国际化翻译
	 * @param defaultValue 中文描述作为default
	 * @param paramNumber 中文描述对应的paramNumber（公式编码+参数编码拼接）
	 * @return 获取到的翻译，如果没获取到对应的翻译，则翻译返回中文描述
	 */
	public static String getFormulaI18nText(String defaultValue, String paramNumber) {
		// A null or empty default is returned as is, so no module lookup or resource load happens
		// for it.
		if (defaultValue == null || defaultValue.isEmpty()) {
			return defaultValue;
		}

		String resModule = resolveResModule(paramNumber);
		return ResManager.loadKDString(defaultValue, paramNumber, resModule);
	}

	/**
	 * Tries the exact key first, then the part before the first dot, then the default, e.g.
	 * "fx.p1" checks "fx.p1", then "fx", then "fi-bcm-mservice"; a key starting with a dot has
	 * dotIndex 0 and is not shortened.
	 */
	private static String resolveResModule(final String paramNumber) {
		Map<String, String> moduleMap = FormulaConfig.getInstance().getFormula2ResModule();
		String module = moduleMap.get(paramNumber);
		if (module != null) {
			return module;
		}
		String formulaKey = paramNumber;
		int dotIndex = paramNumber.indexOf('.');
		if (dotIndex > 0) {
			formulaKey = paramNumber.substring(0, dotIndex);
		}

		module = moduleMap.get(formulaKey);
		if (module != null) {
			return module;
		}

		return FORMULA_RES_MODULE;
	}

	/**
	 * 检查VFormula合法性，并初始化保存取数成员
	 * @param ctx   计算上下文环境变量
	 * @param VFormulaList   参数列表V
	 * @param isBatchV   是否批量取值公式
	 * @param defaultParamItemConsumer 缺省参数填充(如IcVFormula中)
	 */
	public static void checkAndInitVFormulas(ICalContext ctx, List<? extends Formula> VFormulaList,
											 boolean isBatchV, Consumer3<SchemeContext, Formula, Map<String, Pair<ParamItem, String>>> defaultParamItemConsumer) {
		// 不取数组织
		Set<String> noPermOrgs = initNoPermOrgs(ctx);
		// Entities in this set skip the no-permission check below even when they are also listed
		// in noPermOrgs.
		Set<String> rateOrgs = initRateOrgs(ctx);
		// 取数维度member缓存
		Map<String, Pair<ParamItem, String>> dim2member = new HashMap<>(16);
		SchemeContext schemeCtx = SchemeContext.getInstance(ctx.getModelId());
		for (Formula f : VFormulaList) {
			// Formulas already failed elsewhere are left untouched, neither checked nor reordered.
			if (f.hasException()) {
				continue;
			}
			// The map is reused per formula, so it is cleared to keep an earlier formula's members
			// out of default filling and sorting.
			dim2member.clear();
			for (ParamItem item : f.getParamList()) {
				String[] spiltStr = VFormula.splitDimAndMemb(item.toString());
				Dimension dimension = schemeCtx.getDimensionByShortNum(spiltStr[0]);
				// An item is invalid when its text does not split into exactly two parts or the
				// short number names no scheme dimension; the first invalid item stops the loop
				// for this formula.
				if (spiltStr.length != 2 || dimension == null) {
					f.setException(
							new InvalidParamException(
									String.format(
											ResManager.loadKDString(
													"无效参数“%s”。",
													"FormulaUtils_1",
													"fi-bcm-business"),
											item)));
					break;
				} else {
					IDNumberTreeNode member = BcmThreadCache.findMemberByNum(ctx.getCubeNumber(),
							dimension.getNumber(), spiltStr[1]);
					if (member == IDNumberTreeNode.NotFoundTreeNode) {
						f.setException(new InvalidParamException("Member" + " \"" + spiltStr[1] + "\" "
								+ "not found"));
						break;
					}
				}
				// Keyed by full dimension number, so a second item on the same dimension replaces
				// the first and only the last one survives sorting.
				dim2member.put(dimension.getNumber(), Pair.onePair(item, spiltStr[1]));
			}
			if (!f.hasException()) {
				// 缺省参数填充
				if (defaultParamItemConsumer != null) {
					// The consumer may add default items to dim2member or set an exception, in
					// which case the formula gets no permission check or sorting.
					defaultParamItemConsumer.accept(schemeCtx, f, dim2member);
					if (f.hasException()) {
						continue;
					}
				}
				// The permission check runs only when some organisations are blocked and the
				// formula names an Entity member.
				if (!noPermOrgs.isEmpty() && dim2member.get("Entity") != null) {
					// 从不取数组织取数检查
					Pair<ParamItem, String> orgNumItem = dim2member.get("Entity");
					String orgNum = orgNumItem.p2;
					// A composite "parent_org" number is reduced to the part after the first
					// underscore, e.g. "P01_E02" is checked as "E02".
					if (orgNum.contains("_")) {
						String[] parent2org = orgNum.split("_");
						orgNum = parent2org[1];
					}
					if (!CollectionUtils.isEmpty(rateOrgs) && rateOrgs.contains(orgNum)) {
						// 汇率组织不做取数权限校验
					} else if (noPermOrgs.contains(orgNum)) {
						// The message shows the member text as written in the formula plus the
						// entity name looked up by the reduced number.
						f.setException(new KDBizException(
							String.format(
								ResManager.loadKDString(
									"无权从组织%s获取数据。",
									"FormulaUtils_3",
									"fi-bcm-business"), orgNumItem.p2 + "|"
									+ MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgNum).getName())));
						continue;
					}
				}
				// Batch formulas keep their parameters in the order they were written.
				if (!isBatchV) {
					// 将vf.paramList按照维度排序
					sortFormulaParamList(schemeCtx.getDimensions(), f, dim2member);
				}
			}
		}
	}

	/**
	 * 按照方案维度顺序，再次根据paramItem
	 * 
	 * @param dimensions	维度
	 * @param f	vf
	 */
	private static void sortFormulaParamList(List<Dimension> dimensions, Formula f,
			Map<String, Pair<ParamItem, String>> dim2member) {
		// Rebuilds the list in scheme dimension order, e.g. dimensions [Entity, Account] with
		// items written as Account then Entity give Entity then Account; items whose dimension is
		// not among the scheme dimensions are dropped.
		f.getParamList().clear();
		for (Dimension dimension : dimensions) {
			Pair<ParamItem, String> itemPair = dim2member.get(dimension.getNumber());
			if(itemPair == null || itemPair.p1 == null) {
				continue;
			}
			f.getParamList().add(itemPair.p1);
		}
	}

	/**
	 * Combines the context's "noPermOrgs" set, if present, with the model's cached not-permitted
	 * Entity numbers when "needCheckPerm" is Boolean true.
	 */
	private static Set<String> initNoPermOrgs(ICalContext ctx) {
		Set<String> noPermOrgs = new HashSet<>(16);
		if (ctx.getProperty("noPermOrgs") instanceof Set) {
			noPermOrgs.addAll((Collection<String>) ctx.getProperty("noPermOrgs"));
		}
		Object needCheckPerm = ctx.getProperty("needCheckPerm");
		if (needCheckPerm instanceof Boolean && (Boolean) needCheckPerm) {
					String cubeNumber = ctx.getCubeNumber();
            Long modelId = MemberReader.findModelIdByNum(cubeNumber);
            Set<String> noPermOrgsCache = DataCollectUtil.getNotPermNumsCache(modelId,
                    "Entity");
            if (CollectionUtils.isNotEmpty(noPermOrgsCache)) {
                noPermOrgs.addAll(noPermOrgsCache);
            }
		}
		return noPermOrgs;
	}

    /**
     * Combines the context's "rateOrgs" set with, when "needCheckPerm" is true, the numbers of
     * Entity members whose long number contains "RateEntity".
     */
    private static Set<String> initRateOrgs(ICalContext ctx) {
        Set<String> rateOrgs = new HashSet<>(16);
        if (ctx.getProperty("rateOrgs") instanceof Set) {
            rateOrgs.addAll((Collection<String>) ctx.getProperty("rateOrgs"));
        }
        Object needCheckPerm = ctx.getProperty("needCheckPerm");
        if (needCheckPerm instanceof Boolean && (Boolean) needCheckPerm) {
                    String cubeNumber = ctx.getCubeNumber();
                    // ThreadCache keeps the computed set under the key "rateOrgs", so later calls
                    // within the same thread cache reuse it; nodes that do not match map to null
                    // before collection.
                    Set<String> rateOrgsCache = (Set<String>) ThreadCache.get("rateOrgs", () -> MemberReader
                            .getAllNodeByDimNum("Entity", cubeNumber)
                            .stream().map(e -> {
                                if (e.getLongNumber().contains("RateEntity")) {
                                    return e.getNumber();
                                }
                                return null;
                            }).collect(Collectors.toSet()));
            if (CollectionUtils.isNotEmpty(rateOrgsCache)) {
                rateOrgs.addAll(rateOrgsCache);
            }
        }
        return rateOrgs;
    }
    
    /**
     * 根据取数规则编制取数参数信息表实体对象
     * @param formula 取数规则
     * @param existingMultilingualMap 当前取数规则在库中国际化对象数据
     * @return 待更新保存入库的取数参数信息表实体对象集合
     */
	public static List<DynamicObject> genFormulamultilinguals(Map<String, Object> formula, Map<String, DynamicObject> existingMultilingualMap) {
		List<DynamicObject> formulamultilinguals = new ArrayList<>(10);
		// Lower-casing with Locale.ENGLISH keeps the keys independent of the default locale.
		String formulaNumber = ((String) formula.get("number")).toLowerCase(Locale.ENGLISH);
        for(String number : PARAMSLIST){
            // 取数参数是多层级json,需单独处理
            if(number.equals("param")){
                // The "param" entry holds a JSON array of parameter objects, each expanded by
                // genFormulamuDys into its own records.
                JSONArray paramArray = (JSONArray) formula.get(number);
                for( Object param : paramArray){
                	formulamultilinguals.addAll(genFormulamuDys(formulaNumber, (JSONObject) param, existingMultilingualMap));
                }
            }
            else {
                // Plain fields are keyed "formula.field", e.g. "fx.name" for the name of formula
                // "fx".
                String paramNumber = String.join(".", formulaNumber, number);
                String value = (String) formula.get(number);
                DynamicObject existingDy = existingMultilingualMap.get(paramNumber);
                DynamicObject dy = genFormulamuDy(formulaNumber, paramNumber, value, existingDy);
                // A null result means the stored text is unchanged, so nothing is added for
                // saving.
                if (dy != null) formulamultilinguals.add(dy);
            }
        }
        return formulamultilinguals;
	}
	
	/**
	 * 根据取数规则编制取数参数信息表实体对象
	 * @param formulaNumber 取数规则编码
	 * @param paramNumber 公式参数编码
	 * @param value 翻译值
	 * @param existingDy 现有的取数参数信息表实体对象
	 * @return 更新后的取数参数信息表实体对象,如果已存在且未发生变化则返回null
	 */
    public static DynamicObject genFormulamuDy(String formulaNumber, String paramNumber, String value, DynamicObject existingDy) {
        // If a stored object exists and its zh_CN name equals value, null is returned; otherwise
        // the stored object's name is overwritten and that same object is returned.
        if(existingDy != null){
            if(Objects.equals(value, existingDy.getLocaleString("name").getLocaleValue_zh_CN()))return null;
            existingDy.set("name", new LocaleString(ZHCN, value));
            return existingDy;
        }
        else {
            // A new object gets the formula number, the name text and the param number used as its
            // lookup key.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_formulamultilingual");
            dy.set("number", formulaNumber);
            dy.set("name", new LocaleString(ZHCN, value));
            dy.set("paramnumber", paramNumber);
            return dy;
        }
	}
    
    /**
	 * 根据取数规则param属性编制取数参数信息表实体对象
	 * @param formulaNumber 取数规则编码
	 * @param value 取数规则param对应的JSONObject对象
	 * @param existingMultilingualMap 当前取数规则在库中国际化对象数据
	 * @return 待更新保存入库的取数参数信息表实体对象集合,已存在且未发生变化的不包含在内
	 */
    public static List<DynamicObject> genFormulamuDys(String formulaNumber, JSONObject value, Map<String, DynamicObject> existingMultilingualMap) {
    	List<DynamicObject> formulamultilinguals = new ArrayList<>(10);
    	String pnumber = value.getString("number");
        String pname = value.getString("name");
        // The parameter's own name is keyed "formula.param.name", e.g. "fx.p1.name".
        String paramNumber = String.join(".", formulaNumber, String.join(".", pnumber, "name"));
        DynamicObject existingDy = existingMultilingualMap.get(paramNumber);
        DynamicObject dy = genFormulamuDy(formulaNumber, paramNumber, pname, existingDy);
        if (dy != null) formulamultilinguals.add(dy);
        
        // Items are optional; each key k becomes a record keyed "formula.param.items.k", with its
        // string value as the text.
        JSONObject items = value.getJSONObject("items");
        if(items != null){
            items.keySet().forEach(key -> {
                String itemParamNumber = String.join(".", formulaNumber, String.join(".", pnumber, "items", key));
                DynamicObject existingItemDy = existingMultilingualMap.get(itemParamNumber);
                DynamicObject fdy = genFormulamuDy(formulaNumber, itemParamNumber, items.getString(key), existingItemDy);
                if (fdy != null) formulamultilinguals.add(fdy);
            });
        }
        return formulamultilinguals;
    }
    
    public static <T> T getModelData(ICalContext ctx, ParamList paramList, String modelNum) {
    	String rowKey = getRowKey(paramList);
    	return getModelData(ctx, rowKey, modelNum);
    }
    
    public static <T> T getModelData(ICalContext ctx, String rowKey, String modelNum) {
    	// The property maps row key to (model number to value); a missing map at either level
    	// returns null, and the value is cast unchecked to T.
    	Map<String, Map<String, Object>> intrData = (Map<String, Map<String, Object>>) ctx.getProperty("INTR_FORMULA_CONTEXT_DATA");
    	if (intrData != null) {
    		Map<String, Object> rowData = intrData.get(rowKey);
    		if (rowData != null) {
    			return (T) rowData.get(modelNum);
    		}
    	}
    	return null;
    }
    
    public static String getRowKey(ParamList paramList) {
    	// The row key is the text of the last parameter; an empty list makes get(-1) throw
    	// IndexOutOfBoundsException.
    	return paramList.get(paramList.size() - 1).toString();
    }
}
