/*
 * Keeps the state shared by a formula calculation: a fixed cube number, a string-keyed property
 * map, and slots for providers and handlers. Subclasses such as CalContext build typed getters on
 * top of the property map, and the handler slots override the interface's null-returning defaults
 * with stored values. Every accessor hands out the stored object or map itself, so callers share
 * and can change the same state.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 抽象的公式上下文
 *
 */

public abstract class AbstractCalContext implements ICalContext, Serializable {
    public static final long serialVersionUID = 1L;
    private final String cubeNumber;
    /**
     * Generic store behind every typed getter; keys are the ICalContext constants or literal
     * strings used by subclasses.
     */
    private final Map<String, Object> properties;
    private INestDataProvider provider;
    private IExternalDataProvider externalProvider;
    private IFormulaHandle fhandle;
    private IFormulaHandle defaultParamHandle;
    private ICollectResultHandle collectResultHandle;
    private ICollectStableResultHandle collectStableResultHandle;
    private Predicate<IFormula> predicate;
    private IFormulaHandle vFormulaPeriodHandle;
    /**
     * Created with the context and returned directly by getConvertParam, so callers fill it in
     * place.
     */
    private Map<String, Tuple<String, String, String>> convertParam = new HashMap<>(16);

    /**
     * cube 级别的构造方法
     */
    public AbstractCalContext(String cubeNumber) {
        // The cube number cannot change after construction; the property map always starts empty.
        this.cubeNumber = cubeNumber;
        this.properties = new HashMap<String, Object>();
    }


    /**
     * 获取模型编码
     */
    @Override
    public String getCubeNumber() {
        return cubeNumber;
    }

    /**
     * 获取属性
     */
    @Override
    public <T> T getProperty(String key) {
        // Unchecked cast: a missing key returns null, and a value of another type fails with
        // ClassCastException only where the caller assigns it.
        return (T) properties.get(key);
    }

    /**
     * 设置属性
     */
    @Override
    public <T> void setProperty(String key, T val) {
        // Replaces any previous value for the key; a null value is stored, and getProperty then
        // returns null for it.
        properties.put(key, val);
    }

    @Override
    public void removeProperty(String key) {
        // Removing an absent key does nothing.
        properties.remove(key);
    }

    @Override
    public String toString() {
        // Output is built by reflection over this object's fields rather than a fixed format.
        return ToStringHelper.deepToString(this);
    }

    @Override
    public void setNestDataProvider(INestDataProvider ndp) {
        provider = ndp;
    }

    @Override
    public INestDataProvider getNestDataProvider() {
        return provider;
    }


    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return this.externalProvider;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider edp) {
        externalProvider = edp;
    }


    @Override
    public CalculateService getCalculateService() {
        // Read from the "calculateService" property, so it is null until something stores it under
        // that key.
        return getProperty("calculateService");
    }


    @Override
    public void setFormulaHandle(IFormulaHandle handle) {
        this.fhandle = handle;
    }

    @Override
    public IFormulaHandle getFormulaHandle() {
        return this.fhandle;
    }

    @Override
    public void setDefaultParamHandle(IFormulaHandle handle) {
        this.defaultParamHandle = handle;
    }

    @Override
    public IFormulaHandle getDefaultParamHandle() {
        return this.defaultParamHandle;
    }

    /**
     * Returns the live map; changes through it are seen by every getter.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void setCollectResultHandle(ICollectResultHandle handle) {
        this.collectResultHandle = handle;
    }

    @Override
    public ICollectResultHandle getCollectResultHandle() {
        return collectResultHandle;
    }

    @Override
    public void setCollectStableResultHandle(ICollectStableResultHandle handle) {
        this.collectStableResultHandle = handle;
    }

    @Override
    public ICollectStableResultHandle getCollectStableResultHandle() {
        return collectStableResultHandle;
    }

    @Override
    public void setCheckFormulaHandle(Predicate<IFormula> predicate) {
        this.predicate = predicate;
    }

    @Override
    public Predicate<IFormula> getCheckFormulaHandle() {
        // Null until setCheckFormulaHandle is called.
        return this.predicate;
    }

    @Override
    public void setVFormulaPeriodHandle(IFormulaHandle handle) {
        this.vFormulaPeriodHandle = handle;
    }

    @Override
    public IFormulaHandle getVFormulaPeriodHandle() {
        return this.vFormulaPeriodHandle;
    }

    @Override
    public Map<String, Tuple<String, String, String>> getConvertParam() {
        // Live map, never null, because the field is initialized with the context.
        return convertParam;
    }
}
