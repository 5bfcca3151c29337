/*
 * Builds a template model from one of two stored shapes through two static factories, which share
 * loadHead and differ only in the number field and the entry collection they read. loadHead reads
 * each optional header property only when the entity type declares it and its value is non-null,
 * so settings a shape lacks keep their defaults. Callers attach further settings through the
 * property map after loading. The keys templateid and data change what getTemplateId and
 * getSpreadManger return, and the spread manager is parsed lazily from data and dropped when data
 * is set again.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * An investment elimination template (bcm_invelimtemplate), or one entry set of an investment
 * paper template (bcm_invsheetttplentrys): its header settings, the relation type it applies to
 * (category, type number), its entries and further properties set by the generator.
 */
public class InvElimTemplateModel {

    /**
     * Entry collection read by load2Model.
     */
    private static final String ENTRIES = "invelimtplentry";
    /**
     * Entry collection read by trans2ModelFromSheetSet.
     */
    private static final String SHEET_SET_ENTRIES = "entryentity";

    private long templateId;
    private String number;
    private String name;
    private String process;
    private int journaltype;
    /**
     * Used when the header has no matching value: balanceType stays BALANCE and linkCreateType
     * COMMONADJUST.
     */
    private BalanceTypeEnum balanceType = BalanceTypeEnum.BALANCE;
    private InvSheetEntryConstant.LinkCreateTypeEnum linkCreateType = InvSheetEntryConstant.LinkCreateTypeEnum.COMMONADJUST;
    /**
     * Null when the header has no template catalog.
     */
    private Long templatecatalog;
    private boolean cvtAlone;
    private boolean onlyLinked;
    private boolean usedInvAdjElimTmpl;
    /**
     * Null until loaded or set; first is the category, second the type number.
     */
    private Pair<String, String> relaType;
    private final List<InvElimTemplateEntry> entries = new ArrayList<>();
    /**
     * Caller settings; this class itself reads the keys templateid and data.
     */
    private final Map<String, Object> properties = new HashMap<>(16);
    /**
     * Parsed lazily from the data property and reset when data is replaced.
     */
    private SpreadManager spreadManager;

    /**
     * Instances come only from the two factories.
     */
    private InvElimTemplateModel() {
    }

    /**
     * E.g. a shape without journaltype answers false here, so the field stays 0 instead of failing
     * on get.
     */
    private static boolean has(DynamicObject dy, String prop) {
        return dy.getDataEntityType().getProperties().containsKey(prop) && dy.get(prop) != null;
    }

    /**
     * numberField is billno for elimination templates and number for paper entry sets.
     */
    private void loadHead(DynamicObject dy, String numberField) {
        templateId = dy.getLong("id");
        number = dy.getString(numberField);
        name = dy.getString("name");
        if (has(dy, "process")) {
            // Keeps the process reference's number, not its id.
            process = dy.getString("process.number");
        }
        if (has(dy, "journaltype")) {
            journaltype = dy.getInt("journaltype");
        }
        if (has(dy, "balancetype")) {
            // Every constant is scanned; an index matching none leaves BALANCE.
            int index = dy.getInt("balancetype");
            for (BalanceTypeEnum e : BalanceTypeEnum.values()) {
                if (e.getIndex() == index) {
                    balanceType = e;
                }
            }
        }
        if (has(dy, "linkcreatetype")) {
            String value = dy.getString("linkcreatetype");
            for (InvSheetEntryConstant.LinkCreateTypeEnum e : InvSheetEntryConstant.LinkCreateTypeEnum.values()) {
                // Matched by the stored string value; an unknown value keeps COMMONADJUST.
                if (e.getValue().equals(value)) {
                    linkCreateType = e;
                }
            }
        }
        if (has(dy, "templatecatalog")) {
            templatecatalog = dy.getLong("templatecatalog.id");
        }
        // Each flag is false when its property is absent or null.
        cvtAlone = has(dy, "iscvtalone") && dy.getBoolean("iscvtalone");
        onlyLinked = has(dy, "isonlylinked") && dy.getBoolean("isonlylinked");
        usedInvAdjElimTmpl = has(dy, "isusedinvadjelimtmpl") && dy.getBoolean("isusedinvadjelimtmpl");
        if (has(dy, "relationtype")) {
            relaType = Pair.onePair(dy.getString("relationtype.categorized"), dy.getString("relationtype.number"));
        }
    }


    /**
     * From an elimination template.
     */
    public static InvElimTemplateModel load2Model(DynamicObject dyna) {
        InvElimTemplateModel model = new InvElimTemplateModel();
        model.loadHead(dyna, "billno");
        // The header's model id is passed to every entry load.
        long modelId = dyna.getLong("model.id");
        for (DynamicObject entry : dyna.getDynamicObjectCollection(ENTRIES)) {
            model.entries.add(InvElimTemplateEntry.load2Model(modelId, entry));
        }
        return model;
    }

    /**
     * From an entry set of a paper template; the paper template's own settings are added as
     * properties by the caller.
     */
    public static InvElimTemplateModel trans2ModelFromSheetSet(DynamicObject dyna) {
        InvElimTemplateModel model = new InvElimTemplateModel();
        model.loadHead(dyna, "number");
        for (DynamicObject entry : dyna.getDynamicObjectCollection(SHEET_SET_ENTRIES)) {
            // Entry sets pass 0 as the model id.
            model.entries.add(InvElimTemplateEntry.load2ModelFromSheetSet(0L, entry));
        }
        return model;
    }

    /**
     * The paper template of an entry set (property templateid), else the template itself.
     */
    public long getTemplateId() {
        // Any Number in templateid wins, 0 included; no value or a non-number falls back to the
        // loaded id.
        Object paperTemplate = properties.get("templateid");
        return paperTemplate instanceof Number ? ((Number) paperTemplate).longValue() : templateId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public int getJournaltype() {
        return journaltype;
    }

    public BalanceTypeEnum getBalanceType() {
        return balanceType;
    }

    public InvSheetEntryConstant.LinkCreateTypeEnum getLinkCreateType() {
        return linkCreateType;
    }

    public Long getTemplatecatalog() {
        return templatecatalog;
    }

    public boolean isCvtAlone() {
        return cvtAlone;
    }

    public boolean isOnlyLinked() {
        return onlyLinked;
    }

    public boolean isUsedInvAdjElimTmpl() {
        return usedInvAdjElimTmpl;
    }

    public Pair<String, String> getRelaType() {
        return relaType;
    }

    public void setRelaType(Pair<String, String> relaType) {
        this.relaType = relaType;
    }

    public List<InvElimTemplateEntry> getEntries() {
        // Returns the model's own list, so caller changes alter the model.
        return entries;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
        // Replacing data drops the parsed manager so the next getSpreadManger parses the new JSON.
        if ("data".equals(key)) {
            spreadManager = null;
        }
    }

    public void clearProperty(String key) {
        // Removing data does not reset spreadManager, so an already parsed paper is still returned
        // until data is set again.
        properties.remove(key);
    }

    /**
     * The paper of the entry set, read from the property data (its JSON) once.
     */
    public SpreadManager getSpreadManger() {
        // Parses only when nothing is cached and data holds a String; otherwise returns the cached
        // manager, or null.
        if (spreadManager == null && properties.get("data") instanceof String) {
            spreadManager = JsonSerializerUtil.toSpreadManager((String) properties.get("data"));
        }
        return spreadManager;
    }
}
