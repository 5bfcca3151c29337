/*
 * Static registry of control keys and their control types per page, filled once by the static
 * initializer into two maps keyed by page index. Each page's map is built in toolbar order and
 * wrapped read-only before it is stored. The outer maps are private and never written after class
 * initialization, so the two getters are the only way in.
 */
package kd.fi.bcm.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The controls of the adjustment pages whose state (shown, editable) the adjustment's status,
 * settings and the user's permission decide, per page: the button controls (toolbar keys) and the
 * text controls (head fields), each key with its control type.
 *
 * <p>The page indexes: {@link #MannualAdjustReport} and {@link #CommonUseReport} are the indexes of
 * {@code AdjustSrcPageControlEnum}; {@link #ListPage} and {@link #PaperTemplateEditPage} are the
 * adjustment list and the adjustment tab of a working paper template.
 *
 * <p>The control types, as the strategies read them:
 * <ul>
 * <li>{@link #TYPE_NORMAL} (0): a control that the state rules handle one by one (save, submit,
 * audit, back...);</li>
 * <li>{@link #TYPE_EDIT} (1): a control that changes the adjustment: hidden (buttons) or locked
 * (texts) once the adjustment is submitted, ratified or audited;</li>
 * <li>{@link #TYPE_VIEW} (2): a control that only shows: kept without data permission.</li>
 * </ul>
 * The maps returned are read-only and keep the order of the toolbar; a page with no controls of a
 * kind gives an empty map.
 */
public class AdjustControlConstant {

    /**
     * These Integer values are the keys of both maps; any other value, or null, gives an empty
     * map.
     */
    public static final Integer MannualAdjustReport = 1;
    public static final Integer CommonUseReport = 2;
    public static final Integer ListPage = 3;
    public static final Integer PaperTemplateEditPage = 4;

    /**
     * Every value stored in the page maps is one of these three.
     */
    public static final Integer TYPE_NORMAL = 0;
    public static final Integer TYPE_EDIT = 1;
    public static final Integer TYPE_VIEW = 2;

    /**
     * The outer maps are plain HashMaps written only during class initialization; page order does
     * not matter, only the key order of each inner map.
     */
    private static final Map<Integer, Map<String, Integer>> BTN_CONTROLS = new HashMap<>(8);
    private static final Map<Integer, Map<String, Integer>> TEXT_CONTROLS = new HashMap<>(8);

    static {
        // 手工调整单
        Map<String, Integer> manualBtns = new LinkedHashMap<>();
        manualBtns.put("btn_save", TYPE_NORMAL);
        // Example of the split: saving is NORMAL and left to the state rules, while temporary
        // saving is EDIT and so is hidden once the adjustment is submitted, ratified or audited.
        manualBtns.put("btn_tempsave", TYPE_EDIT);
        manualBtns.put("btn_submit", TYPE_NORMAL);
        manualBtns.put("btn_cancel_submit", TYPE_NORMAL);
        manualBtns.put("btn_audit", TYPE_NORMAL);
        manualBtns.put("btn_back", TYPE_NORMAL);
        manualBtns.put("btn_ratify", TYPE_NORMAL);
        manualBtns.put("btn_cancel_ratify", TYPE_NORMAL);
        manualBtns.put("btn_check", TYPE_NORMAL);
        manualBtns.put("btn_compute", TYPE_NORMAL);
        manualBtns.put("btn_addentry", TYPE_EDIT);
        manualBtns.put("btn_adddiffentry", TYPE_EDIT);
        manualBtns.put("btn_layout", TYPE_EDIT);
        manualBtns.put("btn_spiltscrean", TYPE_EDIT);
        manualBtns.put("btn_elim", TYPE_NORMAL);
        manualBtns.put("btn_continue", TYPE_NORMAL);
        manualBtns.put("btn_createlinkage", TYPE_EDIT);
        manualBtns.put("btn_cvtcurrencyset", TYPE_EDIT);
        manualBtns.put("btn_normal_to_period", TYPE_EDIT);
        manualBtns.put("btn_normal_to_year", TYPE_EDIT);
        manualBtns.put("btn_continue_to_normal", TYPE_EDIT);
        manualBtns.put("btn_saveastmp", TYPE_NORMAL);
        manualBtns.put("btn_copy", TYPE_NORMAL);
        manualBtns.put("btn_sharesetting", TYPE_NORMAL);
        // The remaining twelve buttons are all VIEW.
        manualBtns.put("btn_entrysearch", TYPE_VIEW);
        manualBtns.put("btn_shareentrysearch", TYPE_VIEW);
        manualBtns.put("btn_checkTarLinkRepeat", TYPE_VIEW);
        manualBtns.put("btn_viewlinkage", TYPE_VIEW);
        manualBtns.put("btn_viewadjust", TYPE_VIEW);
        manualBtns.put("btn_viewcheckrecord", TYPE_VIEW);
        manualBtns.put("btn_showmorecurrency", TYPE_VIEW);
        manualBtns.put("btn_showsamecolmun", TYPE_VIEW);
        manualBtns.put("btn_changeliststyle", TYPE_VIEW);
        manualBtns.put("btn_changeorgstyle", TYPE_VIEW);
        manualBtns.put("btn_last", TYPE_VIEW);
        manualBtns.put("btn_next", TYPE_VIEW);
        // The manual page has 36 buttons: 14 NORMAL, 10 EDIT and 12 VIEW. The unmodifiable wrapper
        // stops callers from changing the shared registry, and iteration keeps the LinkedHashMap
        // order.
        BTN_CONTROLS.put(MannualAdjustReport, Collections.unmodifiableMap(manualBtns));

        // Every head field of the manual page is EDIT except linkinfo, which is VIEW and so is
        // kept without data permission.
        Map<String, Integer> manualTexts = new LinkedHashMap<>();
        manualTexts.put("name", TYPE_EDIT);
        manualTexts.put("description", TYPE_EDIT);
        manualTexts.put("entity", TYPE_EDIT);
        manualTexts.put("bussnesstype", TYPE_EDIT);
        manualTexts.put("businesstypetext", TYPE_EDIT);
        manualTexts.put("balancetype", TYPE_EDIT);
        manualTexts.put("balancetext", TYPE_EDIT);
        manualTexts.put("journaltype", TYPE_EDIT);
        manualTexts.put("linkcreatetype", TYPE_EDIT);
        manualTexts.put("multiplecurrencytext", TYPE_EDIT);
        manualTexts.put("foreigncurrencytext", TYPE_EDIT);
        manualTexts.put("ischeckolaporg", TYPE_EDIT);
        manualTexts.put("isbaseaccessible", TYPE_EDIT);
        manualTexts.put("linkinfo", TYPE_VIEW);
        TEXT_CONTROLS.put(MannualAdjustReport, Collections.unmodifiableMap(manualTexts));

        // 常用调整模板
        Map<String, Integer> commonBtns = new LinkedHashMap<>();
        commonBtns.put("btn_save", TYPE_NORMAL);
        commonBtns.put("btn_addentry", TYPE_EDIT);
        commonBtns.put("btn_layout", TYPE_EDIT);
        commonBtns.put("btn_spiltscrean", TYPE_EDIT);
        commonBtns.put("btn_showsamecolmun", TYPE_VIEW);
        BTN_CONTROLS.put(CommonUseReport, Collections.unmodifiableMap(commonBtns));

        // Seven head fields, all EDIT; this page has no VIEW text.
        Map<String, Integer> commonTexts = new LinkedHashMap<>();
        commonTexts.put("name", TYPE_EDIT);
        commonTexts.put("description", TYPE_EDIT);
        commonTexts.put("bussnesstype", TYPE_EDIT);
        commonTexts.put("balancetype", TYPE_EDIT);
        commonTexts.put("journaltype", TYPE_EDIT);
        commonTexts.put("ischeckolaporg", TYPE_EDIT);
        commonTexts.put("isbaseaccessible", TYPE_EDIT);
        TEXT_CONTROLS.put(CommonUseReport, Collections.unmodifiableMap(commonTexts));

        // 调整单列表
        Map<String, Integer> listBtns = new LinkedHashMap<>();
        listBtns.put("btn_showsamecolmun", TYPE_VIEW);
        listBtns.put("btn_changeliststyle", TYPE_VIEW);
        listBtns.put("btn_changeorgstyle", TYPE_VIEW);
        BTN_CONTROLS.put(ListPage, Collections.unmodifiableMap(listBtns));

        // 底稿模板中的调整单页签
        Map<String, Integer> paperBtns = new LinkedHashMap<>();
        paperBtns.put("btn_save", TYPE_NORMAL);
        paperBtns.put("btn_addentry", TYPE_EDIT);
        paperBtns.put("btn_adddiffentry", TYPE_EDIT);
        paperBtns.put("btn_layout", TYPE_EDIT);
        paperBtns.put("btn_cvtcurrencyset", TYPE_EDIT);
        paperBtns.put("btn_showmorecurrency", TYPE_VIEW);
        BTN_CONTROLS.put(PaperTemplateEditPage, Collections.unmodifiableMap(paperBtns));

        Map<String, Integer> paperTexts = new LinkedHashMap<>();
        paperTexts.put("name", TYPE_EDIT);
        paperTexts.put("description", TYPE_EDIT);
        paperTexts.put("multiplecurrencytext", TYPE_EDIT);
        paperTexts.put("foreigncurrencytext", TYPE_EDIT);
        TEXT_CONTROLS.put(PaperTemplateEditPage, Collections.unmodifiableMap(paperTexts));
    }

    /**
     * Not instantiable; all access goes through the static getters.
     */
    private AdjustControlConstant() {
    }

    /** The button controls of the page with this index (key to control type). */
    public static Map<String, Integer> getBtnControls(Integer page) {
        // A null page or an unknown index gives the read-only empty map, so callers never need a
        // null check; example: getBtnControls(3) gives the three list buttons, and
        // getBtnControls(5) gives an empty map.
        Map<String, Integer> controls = page == null ? null : BTN_CONTROLS.get(page);
        return controls == null ? Collections.emptyMap() : controls;
    }

    /** The text controls of the page with this index (key to control type). */
    public static Map<String, Integer> getTextControls(Integer page) {
        // Same lookup as getBtnControls, over the text map; example: getTextControls(ListPage) is
        // empty because no text map was registered for index 3.
        Map<String, Integer> controls = page == null ? null : TEXT_CONTROLS.get(page);
        return controls == null ? Collections.emptyMap() : controls;
    }
}
