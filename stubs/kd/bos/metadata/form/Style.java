/*
 * Stand-in for the platform's display style of a control (margins, padding, borders); the pages
 * here use the default one.
 */
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {

    private static final long serialVersionUID = 1L;
}
