/*
 * Stand-in for the platform's field tips of a form control; only handed between form elements.
 */
package kd.bos.entity;

import java.io.Serializable;

public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;
}
