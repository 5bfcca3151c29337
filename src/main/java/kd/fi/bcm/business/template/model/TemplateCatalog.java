/*
 * A template catalog entity object bound to the bcm_templatecatalog data entity.
 */
package kd.fi.bcm.business.template.model;

/**
 * 模板分类
 */
public class TemplateCatalog extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public TemplateCatalog() {
        setDataEntityNumber("bcm_templatecatalog");
    }
}
