/*
 * Builds a conversion setting scheme from its stored object and writes it back out. The
 * constructor copies the header fields, then groups the entry rows by dimension into one
 * DimensionScope per dimension. toDy creates a new object of the same entity from those fields and
 * scopes. The model must be set before the rows are read, because both the SchemeContext and each
 * scope are built from it.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 折算设置方案（bcm_ratecvtsetscheme）：折算（0）或汇率差额（1）按维度成员范围选定的方案。
 * 明细行（entryentity）带维度、成员与范围，按维度组成维度范围。
 */
public class RateCvtSetScheme extends AbstractScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "bcm_ratecvtsetscheme";

    public RateCvtSetScheme(DynamicObject scheme) {
        super(0L, scheme.getString("number"), scheme.get("name"), false, scheme.getString("schemetype"));
        // Must stay before initSchemeDetails, which reads getModel() to build the SchemeContext
        // and every scope.
        setModel(transformDimid(scheme, "model"));
        setSeq(scheme.getInt("dseq"));
        initSchemeDetails(scheme.getDynamicObjectCollection("entryentity"));
    }

    /**
     * Rows grouped by dimension give one scope each; dimensions of the model without rows take no
     * part in the matching.
     */
    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemeDetailDys) {
        Map<Dimension, DimensionScope> details = new HashMap<>(8);
        if (schemeDetailDys != null && !schemeDetailDys.isEmpty()) {
            SchemeContext ctx = new SchemeContext(getModel());
            // For example, rows on dimensions 10, 10 and 20 give two groups and so two scopes, the
            // first holding both rows of dimension 10.
            Map<Long, List<DynamicObject>> rowsByDim = schemeDetailDys.stream()
                    .collect(Collectors.groupingBy(row -> row.getLong("dimension.id")));
            rowsByDim.forEach((dimId, rows) -> {
                Dimension dim = ctx.getDimensionById(dimId);
                if (dim != null) {
                    details.put(dim, new DimensionScope(Long.toString(getModel()), dim, rows));
                }
            });
        }
        // Runs even for null or empty rows, so the scheme then holds an empty map and any earlier
        // details are replaced.
        setSchemeDetails(details);
    }

    @Override
    public DynamicObject toDy(SchemeContext dimCtx) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("model", getModel());
        dy.set("number", getNumber());
        // The locale name is preferred; the plain name is written only when it is null.
        dy.set("name", getLocaleName() == null ? getName() : getLocaleName());
        dy.set("schemetype", getSchemeType());
        dy.set("dseq", getSeq());
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity");
        ((Map<Dimension, DimensionScope>) getSchemeDetails()).values().forEach(ds -> ds.getDys(rows));
        return dy;
    }
}
