/*
 * Reads, formats and copies the import-mode settings of integration schemes. Each method is static
 * and queries the bcm_isimportmode rows filtered by scheme. getImportModeDimMem first tests the
 * mode, then asks getTarLackDimMemberDI for the replaced dimension. That method in turn uses
 * getTarLackDimDefEntry to pick the default members from the scheme's target-default dimension
 * mappings. copyImportModeToNewScheme duplicates the rows when a scheme is copied.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * The import mode of an integration scheme (bcm_isimportmode): merge import, or replace import
 * that clears one dimension's target default members before writing.
 */
public class ISImportModeUtil {

    private static final String ENTITY = "bcm_isimportmode";

    private ISImportModeUtil() {
    }

    /**
     * The scheme's import mode code; merge import when the scheme has none.
     */
    public static String getImportModeBySchemeDI(Long schemeId) {
        // Only the importmode field is read from the scheme's row.
        DynamicObject mode = QueryServiceHelper.queryOne(ENTITY, "importmode", new QFilter[] { new QFilter("scheme", "=", schemeId) });
        // A missing row and a null or empty code all fall back to merge import, so callers always
        // get a code.
        if (mode == null || mode.getString("importmode") == null || mode.getString("importmode").isEmpty()) {
            return ISImpModeEnum.MERGEIMPORT.getCode();
        }
        return mode.getString("importmode");
    }

    /**
     * For a replace-import scheme, the replaced dimension and its members, as "Dim:m1,m2"; empty
     * otherwise.
     */
    public static String getImportModeDimMem(Long schemeId) {
        // Any mode other than replace import yields the empty string without further queries.
        if (!ISImpModeEnum.REPLACEIMPORT.getCode().equals(getImportModeBySchemeDI(schemeId))) {
            return "";
        }
        return getTarLackDimMemberDI(schemeId);
    }

    /**
     * The replaced dimension of a replace-import scheme with the default members of its
     * target-default mapping, as "Dim:m1,m2"; empty when the scheme replaces no dimension.
     */
    public static String getTarLackDimMemberDI(Long schemeId) {
        QFilter qf = new QFilter("scheme", "=", schemeId);
        // The filter also requires replace import, so calling this directly for a merge scheme
        // finds no row and returns "".
        qf.and("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        DynamicObject mode = QueryServiceHelper.queryOne(ENTITY, "importmode, dimension.number", qf.toArray());
        // Without a replaced dimension there is nothing to format, so the result is empty.
        if (mode == null || mode.getString("dimension.number") == null) {
            return "";
        }
        String dimNum = mode.getString("dimension.number");
        QFilter mapQf = new QFilter("scheme", "=", schemeId);
        // Only target-default mappings are loaded, since those hold the default members that are
        // replaced.
        mapQf.and("mappedtype", "=", DimMappTypeEnum.TARGET_DEFAULT.getCode());
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.isdimmaptargdefval,"
                        + "isdimmaptargentry.isdimmaptargdefval.targetmemnum",
                mapQf.toArray());
        List<String> members = new ArrayList<>(4);
        // Members come from the first matching entry, in stored order. With no matching entry the
        // list is empty and the result is "Dim:" with nothing after the colon. Dimension "Entity"
        // with members E1 and E2 gives "Entity:E1,E2".
        getTarLackDimDefEntry(dimMaps, dimNum).ifPresent(entry -> entry.getDynamicObjectCollection("isdimmaptargdefval").forEach(d -> members.add(d.getString("targetmemnum"))));
        return dimNum + ":" + String.join(",", members);
    }

    /**
     * The target entry of the dimension mappings whose target dimension has the given number.
     */
    public static Optional<DynamicObject> getTarLackDimDefEntry(DynamicObject[] dimMaps, String dimensionNum) {
        // A null array or number gives an empty result instead of a NullPointerException.
        if (dimMaps == null || dimensionNum == null) {
            return Optional.empty();
        }
        for (DynamicObject dimMap : dimMaps) {
            DynamicObjectCollection entries = dimMap.getDynamicObjectCollection("isdimmaptargentry");
            if (entries == null) {
                continue;
            }
            for (DynamicObject entry : entries) {
                DynamicObject dim = entry.getDynamicObject("tagdimension");
                // The first entry in mapping order wins; later entries for the same dimension are
                // ignored.
                if (dim != null && dimensionNum.equals(dim.getString("number"))) {
                    return Optional.of(entry);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Copies the import mode rows of the old scheme to the new scheme.
     */
    public static void copyImportModeToNewScheme(Long oldId, DynamicObject newScheme) {
        DynamicObjectCollection modes = QueryServiceHelper.query(ENTITY, "importmode, dimension",
                new QFilter[] { new QFilter("scheme", "=", oldId) });
        // A scheme with no import-mode rows copies nothing and saves nothing.
        if (modes.isEmpty()) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>(modes.size());
        for (DynamicObject mode : modes) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The copies point at the new scheme object, while mode and dimension are taken over
            // as read.
            copy.set("scheme", newScheme);
            copy.set("importmode", mode.getString("importmode"));
            copy.set("dimension", mode.get("dimension"));
            copies.add(copy);
        }
        // All copies are saved in one call.
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
