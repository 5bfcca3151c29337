/*
 * Indexes one external service's formula definitions by number for case-insensitive lookup, next
 * to its catalogs, service config and resource module. setFormulas rebuilds the index, so lookups
 * see only formulas passed through it.
 */
package kd.fi.bcm.business.formula.register;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ExternalFormulaConfig {

    private ExternalFormulaServiceConfig serviceConfig;

    private String resModule;
    private List<Map> formulas;
    private List<ExternalFormulaCatlog> catlogs;
    private Map<String,Map> formulaMap=new HashMap<>();

    public ExternalFormulaServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ExternalFormulaServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public List<Map> getFormulas() {
        return formulas;
    }

    /**
     * Each definition map must carry a non-null number, else toString throws. Keys are upper-cased
     * with the English locale, so "sumIf" is stored as "SUMIF" and is found by "SumIf". A repeated
     * number keeps the later map.
     */
    public void setFormulas(List<Map> formulas) {
        this.formulas = formulas;
        this.formulaMap.clear();
        this.formulas.forEach(f->this.formulaMap.put(f.get("number").toString().toUpperCase(Locale.ENGLISH),f));
    }

    public Map getFormulaByName(String formulaName){
        return this.formulaMap.get(formulaName.toUpperCase(Locale.ENGLISH));
    }

    public boolean containsFormula(String formulaName){
        return this.formulaMap.containsKey(formulaName.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns the index's live key set, so names come back upper-cased.
     */
    public Set<String> getAllFormulaNames(){
        return this.formulaMap.keySet();
    }

    public List<ExternalFormulaCatlog> getCatlogs() {
        return catlogs;
    }

    public void setCatlogs(List<ExternalFormulaCatlog> catlogs) {
        this.catlogs = catlogs;
    }

    public String getResModule() {
        return resModule;
    }

    public void setResModule(String resModule) {
        this.resModule = resModule;
    }
}
