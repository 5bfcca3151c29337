/*
 * Runtime retention lets a check find this mark on a field by reflection; the MemberCheckEnum
 * value has no default and must be written at each use.
 */
package kd.fi.bcm.business.invest.api.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;

/**
 * The user must have write permission on the member the field holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MemberPerm {

    MemberCheckEnum value();
}
