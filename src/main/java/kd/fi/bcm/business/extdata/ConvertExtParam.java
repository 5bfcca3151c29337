/*
 * Carries the inputs of an extension data conversion as one serializable value: model, scenario,
 * year and period each as an id with its number, the target currency, and two maps filled by the
 * caller. It holds no logic. The getters hand out the live maps, so callers fill them in place.
 */
package kd.fi.bcm.business.extdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 拓展维数据折算参数：体系、场景、年、期间（id, 编码），目标币，各组织的原币，及需折算的数值成员（成员 -> 折算汇率类型，1 期末，2 平均）
 */
public class ConvertExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> fy;
    private Pair<Long, String> period;
    private String targetCurrency;
    /**
     * Starts empty rather than null, so callers can put into it at once; the setter replaces the
     * whole map.
     */
    private HashMap<String, String> orgCurrencyMap = new HashMap<>(16);
    /**
     * Also starts empty. Keys are numeric members and values are the rate type codes held as
     * strings.
     */
    private Map<String, String> numericcols = new HashMap<>(16);

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public Pair<Long, String> getFy() {
        return fy;
    }

    public void setFy(Pair<Long, String> fy) {
        this.fy = fy;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    /** organisation number -> its original currency number */
    public HashMap<String, String> getOrgCurrencyMap() {
        return orgCurrencyMap;
    }

    public void setOrgCurrencyMap(HashMap<String, String> orgCurrencyMap) {
        this.orgCurrencyMap = orgCurrencyMap;
    }

    public Map<String, String> getNumericcols() {
        return numericcols;
    }

    public void setNumericcols(Map<String, String> numericcols) {
        this.numericcols = numericcols;
    }
}
