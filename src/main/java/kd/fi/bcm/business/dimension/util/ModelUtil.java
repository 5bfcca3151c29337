/*
 * Maps a form view to the application type it was opened in.
 */
package kd.fi.bcm.business.dimension.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 体系相关的界面取值
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * The application the form was opened in, by the app number of its show parameter; a form
     * opened outside a known application belongs to consolidation (CM).
     */
    public static ApplicationTypeEnum queryApp(IFormView formView) {
        String appId = formView.getFormShowParameter().getAppId();
        if (appId != null) {
            // The app id is lower-cased before the comparison, so only an enum whose app number is
            // held in lower case can match.
            String app = appId.toLowerCase();
            for (ApplicationTypeEnum e : ApplicationTypeEnum.values()) {
                if (e.getAppnum().equals(app)) {
                    return e;
                }
            }
        }
        return ApplicationTypeEnum.CM;
    }
}
