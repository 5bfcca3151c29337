/*
 * Builds log texts of objects from their fields by reflection with Commons Lang, either one level
 * deep or also descending into the objects the fields hold; a null object gives the text "null"
 * and does not throw.
 */
package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Texts of objects made from their fields, for logs and messages.
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /** The object's fields, and the fields of the objects they hold. */
    public static String deepToString(Object object) {
        return object == null ? "null" : ReflectionToStringBuilder.toString(object, new RecursiveToStringStyle());
    }

    /** The object's own fields. */
    public static String reflectionToString(Object object) {
        // The short prefix style starts with the simple class name, as in "Name[field=value,...]".
        return object == null ? "null" : ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
