/*
 * Formats the cells of an adjustment list as package-data events arrive. formatRow must run for a
 * row before its cells are formatted, because it records that row and whether the row's process
 * member is a relationship process, and the "merge.number" column depends on that flag. Debit and
 * credit decimal columns get number formatting. Base-data columns are rewritten as "number | name"
 * of the member found by id, or mapped through the business-type table. The dimension lookup map
 * and the business-type map are each built once per instance and then reused.
 */
package kd.fi.bcm.business.adjust.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 处理打包数据
 */
class PackDataModel {
    private DynamicObject currDy;
    private SchemeContext _cxt;
    private boolean isMerge = false;
    Map<String, Dimension> dimFields;
    private Map<String,String> bizType;
    public PackDataModel(SchemeContext schemeContext) {
        this._cxt = schemeContext;
    }

    public void formatRow(DynamicObject dy) {
        // Compares by reference, so repeated calls for the same row object skip the process
        // lookup; a different object holding equal data is re-evaluated.
        if (dy == currDy) return;
        this.isMerge = OrgRelaProcessMembPool.isRelaProcess(dy.getString("process.number"));
        this.currDy = dy;
    }

    /**
     * map fieldmapping to dimension schema
     */
    public Map<String, Dimension> getDimFields() {
        if(this.dimFields == null){
            // Sized to the dimension count plus one, so the map holds every dimension without
            // resizing.
            this.dimFields = new HashMap<>( this._cxt.getDimensions().size()+1);
            this._cxt.getDimensions().stream().forEach(e->{
                // The key is the dimension's mapped field plus ".number", matching the list column
                // key; a dimension mapped to "entity" is found under "entity.number".
                this.dimFields.put(e.getFieldmapped()+".number", e);
            });
        }

        return this.dimFields;
    }

    /**
     * get format value
     */
    public void getFormatValue(PackageDataEvent e) {
        // The event source is always treated as a column descriptor; the checks below only choose
        // how it is formatted.
        String key = ((ColumnDesc) e.getSource()).getKey();
        if(DecimalColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
            if("debit".equals(key)||"credit".equals(key)){
                DynUtils.formatNumber(e);
            }
        }else if(BaseDataColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
            if("adjust.bussnesstype".equals(key)){
                // Values with no entry in the business-type map fall back to their own string
                // form.
                e.setFormatValue(getBizType().getOrDefault(e.getFormatValue(),e.getFormatValue().toString()));
            } else if("merge.number".equals(key)){
                // The flag comes from the last formatRow call, so it reflects the row passed
                // there.
                if(isMerge){
                    // The merge column shows the row's adjust.entity member, looked up in the
                    // entity member tree.
                    IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(_cxt.getModel(), "bcm_entitymembertree", DynUtils.getBaseId(e.getRowData(), "adjust.entity"));
                    e.setFormatValue(idNumberTreeNode.getNumber()+" | "+idNumberTreeNode.getName());
                }else{
                    e.setFormatValue("-");
                }
            }else{
                // Any other base-data column is formatted only if its key matches a dimension
                // field; unmatched columns keep their value.
                Dimension dim = getDimFields().get(key);
                if(dim != null){
                    IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(_cxt.getModel(), dim.getEntity(), DynUtils.getBaseId(e.getRowData(), dim.getFieldmapped()));
                    e.setFormatValue(idNumberTreeNode.getNumber()+" | "+idNumberTreeNode.getName());
                }
            }
        }
    }

    /**
     * get business type mapping
     */
    public Map<String, String> getBizType() {
        if(bizType == null){
            // Loaded on first use for the context's model and kept for this instance.
            bizType = AdjustBusinessTypeUtil.getBizType(_cxt.getModel());
        }
        return bizType;
    }
}
