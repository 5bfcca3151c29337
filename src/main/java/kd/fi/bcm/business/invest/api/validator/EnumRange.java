/*
 * Runtime retention keeps the allowed numbers readable by reflection on the marked field; value
 * has no default and must be given.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The int field must equal one of the listed values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumRange {

    int[] value();
}
