/*
 * Keeps an in-memory catalog of report formulas, built once for an eager singleton: built-in
 * catalogs and formulas come from JSON resources, then external ones from ExternalFormulaLoader.
 * Every formula becomes a flat map of strings in formulaList, and any parameter numbers go into
 * formulaParamMap. formula2ResModule records which resource module serves each catalog and
 * formula. Built-in numbers are also kept upper-cased for isInternalFormula. The getters hand out
 * the live collections, which redoReadConfig refills in place.
 */
package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;

public class FormulaConfig {
    // 公式目录json文件
    public static final String formula_catalog_path = "bcmformula/rpt_formulas_catalog_list.json";
    // 报表公式json文件
    public static final String formula_list_path = "bcmformula/rpt_formulas_list.json";
    // 报表-投资公式json文件
    public static final String formula_rptinv_list_path = "bcmformula/rptinv_formulas_list.json";
    // 投资公式json文件
    public static final String formula_inv_list_path = "bcmformula/inv_formulas_list.json";
    // 调整公式json文件
    public static final String formula_comadjust_path = "bcmformula/comadjust_formulas_list.json";

    /**
     * Created when the class initializes, so first use of FormulaConfig reads the resource files
     * and runs the external load, service calls included.
     */
    private static FormulaConfig instance = new FormulaConfig();

    public static FormulaConfig getInstance() {
        return instance;
    }

    private FormulaConfig() {
        readConfig();
    }

    /** 公式目录数据 */
    private List<Map<String, String>> catalogList = new ArrayList<>();
    /** 公式数据：含编码、目录、名称、描述 */
    private List<Map<String, String>> formulaList = new ArrayList<>();
    /** 公式参数 */
    private Map<String, List<String>> formulaParamMap = new HashMap<>(16);
    /** 公式引用的资源模块  */
    private Map<String, String> formula2ResModule = new HashMap<>(16);
    /** 内置公式 */
    private Set<String> internalFormulaSet = new HashSet<>();

    /**
     * 获取 公式目录数据
     * 
     * @return 公式目录list
     */
    public List<Map<String, String>> getCatalogList() {
        return catalogList;
    }

    /**
     * 获取 公式数据
     * 
     * @return 公式list
     */
    public List<Map<String, String>> getFormulaList() {
        return formulaList;
    }

    /**
     * 获取 公式参数数据
     * 
     * @return 公式参数map
     */
    public Map<String, List<String>> getFormulaParamMap() {
        return formulaParamMap;
    }

    /**
     * 获取所有公式编码
     *
     * @return 公式编码集合
     */
    public Set<String> getFormulaNumberSet() {
        // Built fresh on each call with lower-cased numbers, unlike the upper-cased internal set;
        // a number that appears twice is kept once.
        Set<String> numbers = new HashSet<>(16);
        for (Map<String, String> map : formulaList) {
            numbers.add(map.get("number").toLowerCase(Locale.ENGLISH));
        }
        return numbers;
    }


    /**
     * 读取外置和内置公式配置
     * */
    private void readConfig() {
        // Built-in formulas are read before external ones. So in formula2ResModule, an external
        // formula or catalog with the same key as a built-in one replaces that entry's module.
        readInnerConfig();
        readExternalConfig();
    }

    public void redoReadConfig(){
        // Clearing first keeps the lists from holding every entry twice after the reread; external
        // configs still come through the loader's cache.
        this.formulaList.clear();
        this.catalogList.clear();
        this.formula2ResModule.clear();
        readConfig();
    }

    public Map<String, String> getFormula2ResModule() {
        return formula2ResModule;
    }

    /**
     * 读取内置公式配置文件
     */
    private void readInnerConfig() {

        // 公式目录
        List<Map> formulaCatalogs = ResourcesLoaderUtil.getMapListFromResources(formula_catalog_path);
        for (Map formulaCatalog : formulaCatalogs) {
            String number = (String) formulaCatalog.get("number");
            String name = (String) formulaCatalog.get("name");
            catalogList.add(MapInitHelper.ofMap("number", number, "name", name));
            // Catalog numbers are used as written, while formula numbers are lower-cased, so both
            // kinds share this map under different key rules.
            formula2ResModule.put(number,"fi-bcm-mservice");
        }

        // 公式
        List<Map> formulas = ResourcesLoaderUtil.getMapListFromResources(formula_list_path);
        readFormula(formulas,true);

        formulas = ResourcesLoaderUtil.getMapListFromResources(formula_inv_list_path);
        readFormula(formulas,true);
    }

    /**
     * 读取外置公式配置文件
     */
    private void readExternalConfig() {

        List<ExternalFormulaConfig> configs = ExternalFormulaLoader.getInstance().loadExternalFormulaConfig();
        configs.forEach(cfg -> {
            // An empty resModule falls back to the built-in module name.
            String resModule = "fi-bcm-mservice";
            if(!cfg.getResModule().isEmpty()){
                resModule = cfg.getResModule();
            }
            for (ExternalFormulaCatlog catlog : cfg.getCatlogs()) {
                catalogList.add(MapInitHelper.ofMap("number", catlog.getNumber(), "name", catlog.getName()));
                formula2ResModule.put(catlog.getNumber(), resModule);
            }
            // This loop is the only place external formulas get a module, because readFormula
            // called with false leaves the map alone.
            for (Map formula : cfg.getFormulas()) {
                String number = (String) formula.get("number");
                formula2ResModule.put(number.toLowerCase(),resModule);
            }
            readFormula(cfg.getFormulas(), false);
        });
    }

    private void readFormula(List<Map> formulas, boolean isInternalFormula) {
        for (Map formula : formulas) {
            String number = (String) formula.get("number");
            if(isInternalFormula){
                formula2ResModule.put(number.toLowerCase(),"fi-bcm-mservice");
            }
            String catalog = (String) formula.get("catalog");
            String name = (String) formula.get("name");
            String description = (String) formula.get("description");
            // String.valueOf turns a missing key into the text "null", not "false". isSupportFloat
            // is "true" whenever floatParam is present, even as an empty object.
            String isSupportedBatch = String.valueOf(formula.get("isSupportedBatch"));
            String isSupportFloat = String.valueOf((formula.get("floatParam") != null));
            String isFilterMember = String.valueOf(formula.get("isFilterMember"));
            Map<String, String> formulaParams = MapInitHelper.ofMap("number", number, "catalog", catalog, "name", name,
                    "description", description, "isSupportedBatch", isSupportedBatch, "isSupportFloat", isSupportFloat);
            formulaParams.put("isFilterMember", isFilterMember);
            formulaList.add(formulaParams);

            if (isInternalFormula) {
                internalFormulaSet.add(number.toUpperCase(Locale.ENGLISH));
            }

            // 公式参数
            if (formula.get("param") instanceof JSONArray) {
                JSONArray params = (JSONArray) formula.get("param");
                List<String> paramNumbers = params.stream()
                        .map(e -> ((JSONObject) e).get("number").toString()).collect(Collectors.toList());
                formulaParamMap.put(number.toLowerCase(), paramNumbers);
            }
        }
    }


    /**
     * 判断是否内置公式
     * 
     * @param formulaName 公式名称
     * @return 是否内置公式
     */
    public boolean isInternalFormula(String formulaName) {
        // Case-insensitive, so "sumif" and "SUMIF" both match a built-in SUMIF; a null name
        // throws.
        return internalFormulaSet.contains(formulaName.toUpperCase(Locale.ENGLISH));
    }
}
