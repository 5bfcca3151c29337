package kd.fi.bcm.business.extdata.sql;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;

public class EdComInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The show number. */
    private String showNumber;

    /** The ext group. */
    private String extGroup;

    /** The Datamodel. */
    private String datamodel;

    /** The parent org. */
    private String parentOrg;

    private DynamicObject groupObject;

    /** The model numnber. */
    private String modelNumer;

    /** The modelId. */
    private Long modelId;

    /** The source string. */
    private String srcStr = "";

    private long mainOrgId;

    private boolean isExternal;

    /** The multi orgNumber List of map. */
    private Map<String, List<Long>> mulOrgNumMap = new HashMap<>(16);

    private Map<Integer, Map<String, String>> fieldMappedMap = new HashMap<>(2);// hashCode Map

    private ExtFieldMappedService fieldMappedService;

    public EdComInfo() {
    }

    /**
     * @param showNumber
     * @param extGroup
     * @param datamodel
     */
    public EdComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    /**
     * @param showNumber
     * @param extGroup
     * @param datamodel
     * @param srcStr the source string
     */
    public EdComInfo(String showNumber, String extGroup, String datamodel, String srcStr) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
        this.srcStr = srcStr;
    }

    /**
     * Gets the source string.
     *
     * @return the source string
     */
    public String getSrcStr() {
        return srcStr;
    }

    /**
     * Sets the srcStr.
     *
     * @param srcStr the srcStr
     */
    public void setSrcStr(String srcStr) {
        this.srcStr = srcStr;
    }

    /**
     * Gets the show number.
     *
     * @return the showNumber
     */
    public String getShowNumber() {
        return showNumber;
    }

    /**
     * Gets the group identifier.
     *
     * @return the extGroup
     */
    public String getExtGroup() {
        return extGroup;
    }

    /**
     * Gets the data model number.
     *
     * @return the Datamodel
     */
    public String getDatamodel() {
        return datamodel;
    }

    /**
     * Gets the parent org.
     *
     * @return the parentOrg
     */
    public String getParentOrg() {
        return parentOrg;
    }

    /**
     * Sets the parent org.
     *
     * @param parentOrg the parentOrg to set
     */
    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    /**
     * Loads the group object on first use; both branches read the same field.
     */
    public String getGrouptype() {
        if (groupObject == null) {
            DynamicObject groupObject = getGroupObject();
            return groupObject.getString("grouptype");
        } else {
            return groupObject.getString("grouptype");
        }
    }

    public DynamicObject getGroupObject() {
        if (groupObject == null) {
            if (fieldMappedService == null) {
                fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
            }
            // The result is cached per thread under the model id and group, so other EdComInfo
            // instances in the same thread reuse one lookup. modelId is resolved by this point,
            // since the service is only created after getModelId().
            groupObject = (DynamicObject)ThreadCache.get("getParentObject" + modelId + extGroup,
                () -> fieldMappedService.getParentObject());
        }
        return groupObject;
    }

    /**
     * Inits the model.
     *
     */
    private void initModel() {
        // The number is looked up from the resolved id, so both fields are filled together. If the
        // lookup returns null, it runs again on the next call.
        modelId = MemberReader.findModelIdByShowNum(getShowNumber());
        modelNumer = MemberReader.findModelNumberById(modelId);
    }

    public Long getModelId() {
        if (modelId == null) {
            initModel();
        }
        return modelId;
    }

    /**
     * Gets the model numnber.
     *
     * @return the modelNumer
     */
    public String getModelNum() {
        if (modelNumer == null) {
            initModel();
        }
        return modelNumer;
    }

    /**
     * @param cols
     * @return Map
     */
    public Map<String, String> getFieldMappedForCols(String[] cols) {
        // Results are cached by the array's content hash, in one map shared with
        // getFieldMappedForDims(). An empty cached mapping counts as a miss and is fetched again.
        // An empty cols array returns an empty map without a lookup.
        Map<String, String> fieldMapped = fieldMappedMap.getOrDefault(Arrays.hashCode(cols), Maps.newLinkedHashMap());
        if (cols.length == 0 || !fieldMapped.isEmpty()) {
            return fieldMapped;
        }
        if (fieldMappedService == null) {
            fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
        }
        Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols);
        fieldMappedMap.put(Arrays.hashCode(cols), colsFieldMapped);
        return colsFieldMapped;
    }

    /**
     * @param dims
     * @return dims --mapped map
     */
    public Map<String, String> getFieldMappedForDims(String[] dims) {
        // Same caching rules as getFieldMappedForCols(), on the same map.
        Map<String, String> fieldMapped = fieldMappedMap.getOrDefault(Arrays.hashCode(dims), Maps.newLinkedHashMap());
        if (dims.length == 0 || !fieldMapped.isEmpty()) {
            return fieldMapped;
        }
        if (fieldMappedService == null) {
            fieldMappedService = new ExtFieldMappedService(getModelId(), extGroup);
        }
        Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(dims);
        fieldMappedMap.put(Arrays.hashCode(dims), dimsFieldMapped);
        return dimsFieldMapped;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public Map<String, List<Long>> getMulOrgNumMap() {
        return mulOrgNumMap;
    }

    public void setMulOrgNumMap(Map<String, List<Long>> mulOrgNumMap) {
        // A null argument is ignored and the current map is kept.
        if (mulOrgNumMap != null) {
            this.mulOrgNumMap = mulOrgNumMap;
        }
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

}
