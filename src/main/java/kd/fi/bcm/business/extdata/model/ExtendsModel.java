/*
 * Builds an in-memory, map-backed copy of one extension model, keyed by strings through put/get
 * inherited from DynaEntityObject. The id constructor loads the header row plus its
 * extension-field and dimension-field rows, and initData copies the header values into map keys
 * and turns each row set into typed entry lists. initData then merges both lists into one
 * "fieldentry" list, sorted by sequence and renumbered from zero. The remaining methods read
 * header values or edit and search that merged list, by position or by field number. The header's
 * model id is stored before dimension entries are built, because generateDimension reads it.
 */
package kd.fi.bcm.business.extdata.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ISupportGZip;

/**
 * 扩展模型
 */
public class ExtendsModel extends DynaEntityObject implements ISupportGZip {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a plain field rather than a map entry; getMultiLangName falls back to the map's
     * "name" key while this is null.
     */
    private Object multiLangName;

    /**
     * Seeds the three entry keys with empty lists, so the list getters, addField and the lookups
     * do not start from null on a fresh instance.
     */
    public ExtendsModel() {
        put("extfieldentry", new ArrayList<ExtFieldEntry>(16));
        put("dimfieldentry", new ArrayList<DimFieldEntry>(16));
        put("fieldentry", new ArrayList<FieldEntry>(16));
    }

    /**
     * Ignores the current instance and returns a new model loaded from the database through the id
     * constructor, so each call reads again.
     */
    public ExtendsModel getExtendsModel(Long longValue) {
        return new ExtendsModel(longValue);
    }

    public void removeCache(Long id) {

    }

    /**
     * Loads the header by primary key, then the field and dimension rows filtered on extmodelid.
     * Field rows are ordered by sequence and then extfield.number; dimension rows only by
     * sequence.
     */
    public ExtendsModel(Long longValue) {
        this();
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle(longValue, "bcm_extendsmodel");
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck", new QFilter[]{new QFilter("extmodelid", "=", longValue)}, "sequence,extfield.number");
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension,sequence,isnecessary,uniquecheck", new QFilter[]{new QFilter("extmodelid", "=", longValue)}, "sequence");
        // The arrays are copied into lists to match initData's parameters; an id with no rows
        // gives empty lists, which initData skips.
        this.initData(extendsmodel, Arrays.stream(extmodelfield).collect(Collectors.toList()),
                Arrays.stream(extmodeldim).collect(Collectors.toList()));
    }

    /**
     * extendsmodel must be non-null. A null or empty row list leaves the list already stored under
     * that key, which after the constructors is the empty list.
     */
    public final void initData(DynamicObject extendsmodel, List<DynamicObject> extmodelfield, List<DynamicObject> extmodeldim) {
        //基本信息
        Long id = extendsmodel.getLong("id");
        this.setId(id);
        // Must run before the dimension loop below, since generateDimension copies getModelId into
        // each Dimension.
        this.setModelId(extendsmodel.getLong("model.id"));
        this.setModelShowNumber(extendsmodel.getString("model.shownumber"));
        this.setNumber(extendsmodel.getString("number"));
        // The raw multi-language value is kept apart from the single locale string stored next by
        // setName.
        this.setMultiLangName(extendsmodel.get("name"));
        this.setName(extendsmodel.getLocaleString("name").getLocaleValue());
        this.setExtendsGroup(extendsmodel.getLong("extendsgroup.id"));
        this.setExtendsGroupNumber(extendsmodel.getString("extendsgroup.number"));
        this.setExtendsGroupType(extendsmodel.getString("extendsgroup.grouptype"));
        this.setDescription(extendsmodel.getString("description"));
        this.setStaus(extendsmodel.getString("status"));
        this.setEnable(extendsmodel.getString("enable"));
        this.setCreator(extendsmodel.getLong("creator.id"));
        this.setCreatetime(extendsmodel.getDate("createtime"));
        this.setModifier(extendsmodel.getLong("modifier.id"));
        this.setModifierName(	extendsmodel.getString("modifier.name"));
        this.setModifytime(extendsmodel.getDate("modifytime"));
        this.setDisabler(extendsmodel.getLong("disabler.id"));
        this.setDisableDate(extendsmodel.getDate("disabledate"));
        this.setIsConvert(extendsmodel.getBoolean("isconvert"));

        //扩展字段分录
        if (extmodelfield != null && !extmodelfield.isEmpty()) {
            List<ExtFieldEntry> extFieldEntries = new ArrayList<>(16);
            for (DynamicObject field : extmodelfield) {
                ExtFieldEntry extFieldEntry = new ExtFieldEntry();
                extFieldEntry.setId(field.getLong("id"));
                extFieldEntry.setExtModelId(field.getLong("extmodelid"));
                String extFieldNumber = field.getString("extfield.number");
                String extFieldName = field.getLocaleString("extfield.name").getLocaleValue();
                // A missing number or name is passed on as an empty string, so later calls such as
                // getNumber().equalsIgnoreCase in getColByExtendModel have a non-null string to
                // work with.
                ExtField extField = new ExtField(field.getLong("extfield.id"), extFieldNumber == null ? "" : extFieldNumber, extFieldName == null ? "" : extFieldName);
                extField.setMapped(field.getString("extfield.fieldmapped"));
                String dataType = field.getString("extfield.datatype");
                // The enum item id is read only when the data type matches the enum type's index;
                // other types leave it unset.
                if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                    extField.setEnumItemId(field.getLong("extfield.enumitem.id"));
                }
                extField.setDataType(dataType);
                extFieldEntry.setExtField(extField);
                extFieldEntry.setSeq(field.getInt("sequence"));
                extFieldEntry.setIsNecessary(field.getBoolean("isnecessary"));
                extFieldEntry.setUniqueCheck(field.getBoolean("uniquecheck"));
                extFieldEntries.add(extFieldEntry);
            }
            // Replaces the constructor's empty list instead of appending to it, so calling
            // initData twice does not duplicate entries.
            this.put("extfieldentry", extFieldEntries);
        }
        //维度字段分录
        if (extmodeldim != null && !extmodeldim.isEmpty()) {
            List<DimFieldEntry> dimFieldEntries = new ArrayList<>(16);
            for (DynamicObject dim : extmodeldim) {
                DimFieldEntry dimFieldEntry = new DimFieldEntry();
                dimFieldEntry.setId(dim.getLong(("id")));
                dimFieldEntry.setExtModelId(dim.getLong("extmodelid"));
                // Only id, number and localized name come from the row; the rest of the Dimension
                // is derived in generateDimension.
                dimFieldEntry.setDimension(generateDimension(dim.getLong("dimension.id"), dim.getString("dimension.number"), dim.getLocaleString("dimension.name").getLocaleValue()));
                dimFieldEntry.setSeq(dim.getInt("sequence"));
                dimFieldEntry.setIsNecessary(dim.getBoolean("isnecessary"));
                dimFieldEntry.setUniqueCheck(dim.getBoolean("uniquecheck"));
                dimFieldEntries.add(dimFieldEntry);
            }
            this.put("dimfieldentry", dimFieldEntries);
        }

        //字段分录
        List<FieldEntry> fieldEntries = Lists.newArrayListWithExpectedSize(16);
        // The id constructor runs the no-arg constructor, so the entry lists start empty and are
        // replaced when rows were loaded. These reads stay guarded in case a list was set to null.
        if (this.getExtFieldEntry() != null) {
            for (ExtFieldEntry extFieldEntry : this.getExtFieldEntry()) {
                FieldEntry fieldEntry = new FieldEntry();
                // The type tag records which source list the merged entry came from, since both
                // kinds share the FieldEntry shape.
                fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
                fieldEntry.setName(extFieldEntry.getExtField().getName());
                fieldEntry.setNumber(extFieldEntry.getExtField().getNumber());
                fieldEntry.setExtField(extFieldEntry.getExtField());
                fieldEntry.setId(extFieldEntry.getId());
                fieldEntry.setSeq(extFieldEntry.getSeq());
                fieldEntry.setIsNecessary(extFieldEntry.getIsNecessary());
                fieldEntry.setUniqueCheck(extFieldEntry.getUniqueCheck());
                fieldEntries.add(fieldEntry);
            }
        }
        if (this.getDimFieldEntry() != null) {
            for (DimFieldEntry dimFieldEntry : this.getDimFieldEntry()) {
                FieldEntry fieldEntry = new FieldEntry();
                fieldEntry.setFieldType(FieldTypeEnum.DIM_FIELD.getType());
                fieldEntry.setName(dimFieldEntry.getDimension().getName());
                fieldEntry.setNumber(dimFieldEntry.getDimension().getNumber());
                fieldEntry.setDimension(dimFieldEntry.getDimension());
                fieldEntry.setId(dimFieldEntry.getId());
                fieldEntry.setSeq(dimFieldEntry.getSeq());
                fieldEntry.setIsNecessary(dimFieldEntry.getIsNecessary());
                fieldEntry.setUniqueCheck(dimFieldEntry.getUniqueCheck());
                fieldEntries.add(fieldEntry);
            }
        }

        if (!fieldEntries.isEmpty()) {
            // List.sort is stable, so entries with equal seq keep their insertion order, extension
            // fields before dimensions, and a null seq sorts first. Example: extension seqs 2 and
            // 5 and dimension seqs 2 and 3 give ext2, dim2, dim3, ext5, which the loop renumbers
            // 0, 1, 2, 3.
            fieldEntries.sort(Comparator.comparing(FieldEntry::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));
            int seq = 0;
            for (FieldEntry fieldEntry : fieldEntries) {
                fieldEntry.setSeq(seq);
                seq++;
            }
            // When both sources are empty this is skipped, and "fieldentry" keeps its earlier
            // list.
            this.setFieldEntry(fieldEntries);
        }

    }

    /**
     * The model id is stored as a string, and the member entity number is looked up from the
     * dimension number through DimEntityNumEnum.
     */
    private Dimension generateDimension(long id, String number, String name) {
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setModelId(String.valueOf(this.getModelId()));
        dimension.setNumber(number);
        dimension.setName(name);
        dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));
        return dimension;
    }

    /**
     * Unchecked casts of map values; they hold only if these keys are written through the matching
     * setters or the constructor.
     */
    public List<ExtFieldEntry> getExtFieldEntry() {
        return (List<ExtFieldEntry>) this.get("extfieldentry");
    }
    public List<DimFieldEntry> getDimFieldEntry() {
        return (List<DimFieldEntry>) this.get("dimfieldentry");
    }
    public List<FieldEntry> getFieldEntry() {
        return (List<FieldEntry>) this.get("fieldentry");
    }

    // 模型ID
    public final void setModelId(long modelId) {
        this.put("model", modelId);
    }
    /**
     * Unboxes the stored Long, so "model" must have been set first or this throws
     * NullPointerException; getExtendsGroup and getIsConvert unbox in the same way.
     */
    public long getModelId() {
        return (Long) this.get("model");
    }
    // 模型编码
    public final void setModelShowNumber(String modelNumber) {
        this.put("modelNumber", modelNumber);
    }
    public String getModelShowNumber() {
        return (String) this.get("modelNumber");
    }
    // 扩展模型分组
    public final void setExtendsGroup(long id) {
        this.put("extendsGroup", id);
    }
    public long getExtendsGroup() {
        return (Long) this.get("extendsGroup");
    }
    // 扩展模型分组编号
    public final void setExtendsGroupNumber(String number) {
        this.put("extendsGroupNumber", number);
    }
    public String getExtendsGroupNumber() {
        return (String) this.get("extendsGroupNumber");
    }
    // 扩展模型分组类型
    public final void setExtendsGroupType(String type) {
        this.put("extendsGroupType", type);
    }
    public String getExtendsGroupType() {
        return (String) this.get("extendsGroupType");
    }
    // 描述信息
    public final void setDescription(String text) {
        this.put("description", text);
    }
    public String getDescription() {
        return (String) this.get("description");
    }
    // 状态
    public final void setStaus(String status) {
        // Writes the "status" key that getStatus reads.
        this.put("status", status);
    }
    public String getStatus() {
        return (String) this.get("status");
    }
    // 启用状态
    public final void setEnable(String enable) {
        this.put("enable", enable);
    }
    public String getEnable() {
        return (String) this.get("enable");
    }
    // 停用人
    public final void setDisabler(Long disabler) {
        this.put("disabler", disabler);
    }
    public Long getDisabler() {
        return (Long) this.get("disabler");
    }
    // 停用时间
    public final void setDisableDate(Date date) {
        this.put("disabledate", date);
    }
    public Date getDisableDate() {
        return (Date) this.get("disabledate");
    }

    // 创建人
    public final void setCreator(Long creator) {
        this.put("creator", creator);
    }
    public Long getCreator() {
        return (Long) this.get("creator");
    }
    // 创建时间
    public final void setCreatetime(Date date) {
        this.put("createtime", date);
    }
    public Date getCreatetime() {
        return (Date) this.get("createtime");
    }
    // 修改人
    public final void setModifier(Long modifier) {
        this.put("modifier", modifier);
    }
    public Long getModifier() {
        return (Long) this.get("modifier");
    }

    // 修改人名字
    private void setModifierName( String modifierName) {
        this.put("modifiername", modifierName);
    }
    public String getModifierName() {
        return (String) this.get("modifiername");
    }

    // 修改时间
    public final void setModifytime(Date date) {
        this.put("modifytime", date);
    }
    public Date getModifytime() {
        return (Date) this.get("modifytime");
    }

    public final void setIsConvert(boolean isconvert) {
        this.put("isconvert", isconvert);
    }
    public boolean getIsConvert() {
        return (Boolean) this.get("isconvert");
    }

    /**
     * Returns the value set by setMultiLangName, or the map's "name" entry when none was set.
     */
    public Object getMultiLangName() {
        return multiLangName == null ? this.get("name") : multiLangName;
    }

    public void setMultiLangName(Object multiLangName) {
        this.multiLangName = multiLangName;
    }

    /**
     * Appends at the end with the entry's seq unchanged; it is not renumbered like the entries
     * built in initData.
     */
    public void addField(FieldEntry fieldEntry) {
        this.getFieldEntry().add(fieldEntry);
    }

    /**
     * Each removal shifts later elements left by one, so subtracting the loop counter i works only
     * for ascending, distinct indexes. Example: removing [1, 3] from a,b,c,d,e removes b at 1,
     * leaving a,c,d,e, then removes d at 3-1=2, leaving a,c,e.
     */
    public void removeFieldByIndexes(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            this.getFieldEntry().remove(indexes[i] - i);
        }
    }

    /**
     * Linear scan of the dimension entries; returns the first entry with that id, or null when
     * none matches.
     */
    public DimFieldEntry getDimEntryById(long entryById) {
        for (DimFieldEntry dimFieldEntry : this.getDimFieldEntry()) {
            if (dimFieldEntry.getId() == entryById) {
                return dimFieldEntry;
            }
        }
        return null;
    }

    public void setFieldEntry(List<FieldEntry> fieldEntries) {
        this.put("fieldentry", fieldEntries);
    }

    public void setExtFieldEntry(List<ExtFieldEntry> extfieldentries) {
        this.put("extfieldentry", extfieldentries);
    }

    public void setDimFieldEntry(List<DimFieldEntry> dimfieldentries) {
        this.put("dimfieldentry", dimfieldentries);
    }

    public void updateFieldByIndex(int index, FieldEntry newFieldEntry) {
        // Removing and then inserting at the same index keeps the new entry at the old position;
        // index must be within the list's bounds.
        this.getFieldEntry().remove(index);
        this.getFieldEntry().add(index, newFieldEntry);
    }

    /**
     * fieldNumber must be non-null because equals is called on it; the match is case-sensitive and
     * returns the first hit or null.
     */
    public FieldEntry getFieldEntryByNumber(String fieldNumber) {
        for (FieldEntry fieldEntry : this.getFieldEntry()) {
            if (fieldNumber.equals(fieldEntry.getNumber())) {
                return fieldEntry;
            }
        }
        return null;
    }

    /**
     * Collects extension field numbers in entry order. Entries whose ExtField is null are skipped,
     * and a non-null typeEnums keeps only data types it contains; a null typeEnums keeps all.
     */
    public List<String> getColsByExtendModel(List<String> typeEnums) {
        List<String> extCols = new ArrayList<>(16);
        Iterator<ExtFieldEntry> iterator = this.getExtFieldEntry().iterator();

        // The nested loops only run one filter-and-add pass per entry; the method leaves only
        // through the return when the iterator is exhausted.
        while(true) {
            while(true) {
                ExtFieldEntry entry;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return extCols;
                        }

                        entry = iterator.next();
                    } while(entry.getExtField() == null);
                } while(typeEnums != null && !typeEnums.contains(entry.getExtField().getDataType()));

                extCols.add(entry.getExtField().getNumber());
            }
        }
    }

    /**
     * Returns the first extension entry whose field number equals number, ignoring case, or null
     * when none matches.
     */
    public ExtFieldEntry getColByExtendModel(String number) {
        Iterator<ExtFieldEntry> iterator = this.getExtFieldEntry().iterator();

        ExtFieldEntry entry;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            entry = iterator.next();
        } while(!entry.getExtField().getNumber().equalsIgnoreCase(number));

        return entry;
    }


}
