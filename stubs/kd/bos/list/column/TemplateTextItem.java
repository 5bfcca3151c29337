/*
 * Stand-in for the platform's template text of a list cell: a text with #{key} places for values.
 */
package kd.bos.list.column;

import java.io.Serializable;

public class TemplateTextItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tem;

    public void setTem(String tem) {
        this.tem = tem;
    }
}
