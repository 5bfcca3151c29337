/*
 * Runtime retention keeps this mark and its MemberCheckEnum readable by reflection on the field;
 * value has no default, so every use must name one.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;

/**
 * The field holds a member id that must exist in the model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MemberExists {

    MemberCheckEnum value();
}
