/*
 * Model of a custom property bound to the bcm_definedproperty entity, with no fields of its own.
 */
package kd.fi.bcm.business.template.model;

/**
 * 自定义属性（维度成员的自定义属性定义）
 */
public class CustomProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CustomProperty() {
        setDataEntityNumber("bcm_definedproperty");
    }
}
