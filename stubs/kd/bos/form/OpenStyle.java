/*
 * Stand-in for the platform's open style of a form: how and where it is shown.
 */
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType = ShowType.MainNewTabPage;

    /**
     * Never set or read here, unlike the platform's OpenStyle, whose setTargetKey names the
     * container a form opens in.
     */
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
