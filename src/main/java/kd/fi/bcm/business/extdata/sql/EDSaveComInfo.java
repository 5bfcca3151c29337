package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 *
 * EDSaveComInfo is a class containing the information
 */
public class EDSaveComInfo extends EdComInfo {

    /** The cols. */
    private String[] cols;

    /** The dims. */
    private String[] dims;

    /**
     * The values value[0-cols.length]dims.length[cols.length-cells.length]=dim
     * [0-dims.length]
     */
    private List<Object[]> values;

    /**
     * The source Org
     */
    private List<String> sorceOrgs;

    /** The update values. */
    private Map<Long, Object[]> updateValues;

    /** The all values. */
    private List<Object[]> allValues;

    /** The fix dim. */
    private Map<String, String> fixDim;

    /** The uniquecheck. */
    private boolean uniquecheck;

    /** The ignoreuniquevalue. */
    private boolean ignoreuniquevalue;

    /**
     * @param modelNumer the show number
     * @param extGroup the group identifier
     * @param datamodel the data model number
     */
    public EDSaveComInfo(String modelNumer, String extGroup, String datamodel) {
        super(modelNumer, extGroup, datamodel);
        sorceOrgs = new ArrayList<String>();

        values = new ArrayList<Object[]>();

        updateValues = new HashMap<Long, Object[]>(16);
        allValues = new ArrayList<Object[]>();
        fixDim = new HashMap<String, String>();
    }

    /** The scale. */
    private int scale = 15;

    /** The dateError value. */
    public static int dateError = -1;

    public static final String NUM_PREX = "num";

    /**
     * Gets the cols.
     *
     * @return the cols
     */
    public String[] getCols() {
        return cols;
    }

    /**
     * Sets the cols.
     *
     * @param cols the new cols
     */
    public void setCols(String[] cols) {
        this.cols = cols;
    }

    /**
     * Gets the dims.
     *
     * @return the dims
     */
    public String[] getDims() {
        return dims;
    }

    /**
     * Sets the dims.
     *
     * @param dims the new dims
     */
    public void setDims(String[] dims) {
        this.dims = dims;
    }

    /**
     * add fixdim dim value
     * 
     * @param dim
     * @param value
     */
    public void addfixedDimension(String dim, String value) {
        fixDim.put(dim, value);
    }

    /**
     * set fixDim for update before update
     * 
     * @param fixDim
     */
    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    /**
     * get fixdim Map
     * 
     * @return Map<String, String>
     */
    public Map<String, String> getfixedDimension() {
        return this.fixDim;
    }

    /**
     * set rows value, split rows dim
     * 
     * @param value
     * @param dimValues
     * @return Object[]
     */
    public Object[] addValue(Object[] value, String[] dimValues) {
        // The checks run before copying because checkValue converts the column values in place, so
        // the converted values end up in the row. Both checks throw on failure rather than
        // returning false.
        if (checkSize(value, dimValues) && checkValue(value)) {
            // The row layout is column values first, then dimension values. 2 cols and 3 dims give
            // a 5-slot array: [0..1] from value and [2..4] from dimValues. With null dimValues the
            // row holds only the column values.
            int valueLength = dimValues == null ? value.length : value.length + dimValues.length;
            Object[] allva = new Object[valueLength];
            System.arraycopy(value, 0, allva, 0, value.length);
            if (dimValues != null && valueLength > value.length) {
                System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
            }
            // New rows go to both values and allValues. Update rows from putUpdateValues() go only
            // to allValues and updateValues.
            if (values.add(allva)) {
                allValues.add(allva);
                return allva;
            }
        }
        return null;
    }

    /**
     * add the data's corresponding org
     * 
     * @param org
     */
    public void addSorceOrg(String org) {
        sorceOrgs.add(org);
    }

    /**
     * for update get rowvalue
     * 
     * @param value all cols value
     * @param dimValues
     * @return Object[]
     */
    public Object[] getRowValue(Object[] value, String[] dimValues) {
        if (checkSize(value, dimValues) && checkValue(value)) {
            int valueLength = dimValues == null ? value.length : value.length + dimValues.length;
            Object[] allva = new Object[valueLength];
            System.arraycopy(value, 0, allva, 0, value.length);
            if (dimValues != null && valueLength > value.length) {
                System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
            }
            return allva;
        }
        return null;
    }

    /**
     * get all values
     * 
     * @return List<Object[]> value[0-cols.length]dims.length[cols.length-cells.length]=dim
     *         [0-dims.length]
     */
    public List<Object[]> getValue() {
        return values;
    }

    /**
     * check dims value and col value is match or not
     * 
     * @param value
     * @param dimValues
     * @return boolean
     */
    protected boolean checkSize(Object[] value, String[] dimValues) {
        // value must match cols in length. dimValues may be null, but when given it must match
        // dims in length.
        if (value == null || value.length != cols.length) {
            throw new EDSaveException(
                ResManager.loadKDString("缺少拓展维参数", "EDSaveComInfo_0", "fi-bcm-business", new Object[0]));
        }
        if (dimValues != null && dimValues.length != dims.length) {
            throw new EDSaveException(
                ResManager.loadKDString("缺少多维参数", "EDSaveComInfo_1", "fi-bcm-business", new Object[0]));
        }
        return true;
    }

    /**
     * checkValue cols value
     * 
     * @param values
     * @return boolean
     */
    public boolean checkValue(Object[] values) {
        if (cols == null) {
            throw new EDSaveException(" extend cols is null");
        } else {
            // 减少转换
            Map<String, String> fieldMappedForCols = getFieldMappedForCols(cols);
            Object[] mappeds = fieldMappedForCols.values().toArray();
            Object[] mappedKey = fieldMappedForCols.keySet().toArray();
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                String mapped = (String)mappeds[i];
                // Nulls, and Date values in date fields, are kept as they are.
                if (value == null || (mapped.contains("dateext") && value instanceof Date)) {
                } else if (mapped.contains("dateext")) {
                    try {
                        // An unparseable date is stored as dateError instead of failing the row.
                        Date date = DateTimeUtils.parseStrDateTryAll(value.toString());
                        values[i] = date;
                    } catch (Exception e) {
                        values[i] = dateError;
                    }
                } else if (mapped.contains("textext")) {
                    values[i] = value.toString();
                } else if (mapped.contains("numext")) {
                    try {
                        // Numbers are stored with scale 15, rounded half up, so "2.5" becomes
                        // 2.500000000000000.
                        values[i] = new BigDecimal(value.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP);
                    } catch (Exception e) {
                        // The slot is cleared before throwing. The UTC parse only changes the
                        // value shown in the message.
                        values[i] = null;
                        try {
                            value = DateTimeUtils.parseUTC(value.toString());
                        } catch (Exception e1) {

                        }
                        throw new KDBizException(String.format(ResManager.loadKDString("拓展模型字段数据类型错误:%1$s:%2$s。",
                                "EDSaveComInfo_2", "fi-bcm-business", new Object[0]), mappedKey[i], value));
                    }
                } else {
                    // A mapped field that is not a date, text or numeric field rejects the row.
                    throw new EDSaveException(String.format(ResManager.loadKDString("拓展模型字段数据类型错误:%1$s:%2$s。",
                        "EDSaveComInfo_2", "fi-bcm-business", new Object[0]), mappedKey[i], value));
                }
            }
            return true;
        }
    }

    /**
     * put update value for update
     * 
     * @param id
     * @param value
     * @param dimValues
     */
    public void putUpdateValues(long id, Object[] value, String[] dimValues) {
        // A repeated id replaces the earlier entry in updateValues, while allValues keeps both
        // rows.
        Object[] row = getRowValue(value, dimValues);
        allValues.add(row);
        updateValues.put(id, row);
    }

    /**
     * @return the updateValues
     */
    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    /**
     * @param updateValues the updateValues to set
     */
    public void setUpdateValues(Map<Long, Object[]> updateValues) {
        this.updateValues = updateValues;
    }

    /**
     * @return the allValues
     */
    public List<Object[]> getAllValues() {
        return allValues;
    }

    /**
     * @return the uniquecheck
     */
    public boolean isUniquecheck() {
        // Setting ignoreuniquevalue alone also makes this report true.
        return uniquecheck || ignoreuniquevalue;
    }

    /**
     * @param uniquecheck the uniquecheck to set
     */
    public void setUniquecheck(boolean uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    /**
     * @param ignoreuniquevalue the ignoreuniquevalue to set
     */
    public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
        this.ignoreuniquevalue = ignoreuniquevalue;
    }

    /**
     * get ignoreuniquevalue
     * 
     * @return ignoreuniquevalue
     */
    public boolean isIgnoreuniquevalue() {
        return ignoreuniquevalue;
    }

    /** The errorvalues. */
    private List<Object[]> errorvalues = new ArrayList<Object[]>();

    /**
     * @return the errorvalues
     */
    public List<Object[]> getErrorvalues() {
        return errorvalues;
    }

    /**
     * @param error the error to set
     */
    public void addErrorvalues(Object[] error) {
        this.errorvalues.add(error);
    }

    /** 是否保存行为实体属性，false则过滤不保存，默认不保存 */
    private boolean keepEntity = false;

    /**
     * @return the keepEntity
     */
    public boolean isKeepEntity() {
        return keepEntity;
    }

    /**
     * @param keepEntity the keepEntity to set
     */
    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    private boolean isBizRule2InTrade = false;

    /**
     * @return the isBizRule2InTrade
     */
    public boolean isBizRule2InTrade() {
        return isBizRule2InTrade;
    }

    /**
     * @param isBizRule2InTrade the isBizRule2InTrade to set
     */
    public void setBizRule2InTrade(boolean isBizRule2InTrade) {
        this.isBizRule2InTrade = isBizRule2InTrade;
    }

    /** The paper template id. */
    private Long paperTemplateId;

    /**
     * @return the paperTemplateId
     */
    public Long getPaperTemplateId() {
        return paperTemplateId;
    }

    /**
     * @param paperTemplateId the paperTemplateId to set
     */
    public void setPaperTemplateId(Long paperTemplateId) {
        this.paperTemplateId = paperTemplateId;
    }

    private Map<String, String> userDefDim2Map = new HashMap<>(16);

    public Map<String, String> getUserDefDim2Map() {
        return userDefDim2Map;
    }

    public void setUserDefDim2Map(Map<String, String> userDefDim2Map) {
        this.userDefDim2Map = userDefDim2Map;
    }

    public List<String> getSorceOrgs() {
        return sorceOrgs;
    }

    public void setSorceOrgs(List<String> sorceOrgs) {
        this.sorceOrgs = sorceOrgs;
    }
}
