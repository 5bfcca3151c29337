/*
 * Stand-in for the EPM base module's annotation (kd.epm.epbs) that registers a class as the
 * implementation of the named SPI service.
 */
package kd.epm.epbs.common.configuration.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkSpiApi {
    String name();
}
