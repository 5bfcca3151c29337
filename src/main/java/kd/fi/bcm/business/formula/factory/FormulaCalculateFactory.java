/*
 * Looks up the handler class registered for a formula name and instantiates it reflectively, so
 * every call returns a distinct handler with its own state.
 */
package kd.fi.bcm.business.formula.factory;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.register.FormulaRegister;

/**
 * Creates a new handler for a formula name from the registry.
 */
public class FormulaCalculateFactory {

    private FormulaCalculateFactory() {
    }

    public static ICalculateHandle<?> getCalculateHandle(String formulaName) {
        Class<? extends ICalculateHandle<?>> clazz = FormulaRegister.getCalculateClazz(formulaName);
        try {
            // Needs an accessible no-argument constructor, and a failure becomes a KDBizException
            // naming the class.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }
}
