/*
 * Stand-in for the platform's ways to open a form.
 */
package kd.bos.form;

/**
 * Only two kinds here; the platform's ShowType has more, such as InContainer.
 */
public enum ShowType {
    Modal,
    MainNewTabPage
}
