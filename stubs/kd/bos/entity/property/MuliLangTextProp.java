/*
 * Stand-in for the platform's multi-language text property: the value is a LocaleString.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
    }

    @Override
    public Object getDefaultValue() {
        return new LocaleString();
    }
}
