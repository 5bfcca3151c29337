/*
 * Adapts the generic dimension-member export to organization views through three hooks called by
 * the parent strategy. setHiddenColumn hides every column that isn't an allowed field.
 * filterOrgVersion drops members that are not effective under the merge structure. setJsonValue
 * adds a business-change cell to each row that has an effective record.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class DimOrgViewExportStrategy extends DimensionMemberExportStrategy {

    protected static final Log LOG = LogFactory.getLog(DimensionMemberExportStrategy.class);

    @Override
    protected void setHiddenColumn(SXSSFSheet sheet, DimShortNumAndFieldMap dimShortNumAndFieldMap, String entityName) {
        String langTag = Lang.get().getLocale().toString();
        List<String> exportFields = null;
        if ("bcm_entitymembertree".equals(entityName)) {
            // The member-tree entity keeps parent, scheme, credit code and business-change columns
            // visible. Other entities show only the localized name and the number, and the name
            // key carries the current locale tag.
            exportFields = Arrays.asList("name." + langTag, "number", "parent.name", "parent.number", "cslscheme.name", "cslscheme.number", "creditcode", "bizchangerds");
        } else {
            exportFields = Arrays.asList("name." + langTag, "number");
        }
        // Row index 2 holds the field keys of the columns, and each column whose key is not in the
        // allowed list is hidden, not removed.
        int num = sheet.getRow(2).getLastCellNum();
        for (int i = 0; i < num; i++) {
            SXSSFCell cell = sheet.getRow(2).getCell(i);
            if (!exportFields.contains(cell.getStringCellValue())) {
                sheet.setColumnHidden(i, true);
            }
        }
    }

    @Override
    protected void filterOrgVersion(FilterOrgStructParam param, List<Long> allIds) {
        // Filtering runs only when a scene and a period are set and the year number resolved to a
        // real member; otherwise all ids are kept.
        if (param.getSceneId() != 0L && param.getPeriodId() != 0L && !IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(param.getYearNum())) {
            // 根据合并架构过滤
            Map<Long, String> effectiveOrgs = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, allIds);
            // allIds is changed in place, so the caller's list keeps only the ids that the
            // merge-structure check returns.
            allIds.removeIf(id -> !effectiveOrgs.containsKey(id));
        }
    }

    @Override
    protected void setJsonValue(JSONObject jsonObject, FilterOrgStructParam param) {
        // The effective record is looked up by the row's number and id. Its change type is
        // resolved through the model's investment change types.
        if (!param.getEffRecordDictionary().isEmpty()){
            EntityBizRecord entityBizRecord = param.getEffRecordDictionary().get(jsonObject.getString("number"), jsonObject.getLong("id"));
            if(entityBizRecord != null){
                Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(param.getModelId());
                ChangeTypeModel changeTypeModel = bizChanges.get(entityBizRecord.getChangType());
                if(changeTypeModel != null){
                    // The change type is written as "number|name", for example "01|Acquisition".
                    // Rows with no record or no matching change type get no bizchangerds value.
                    jsonObject.put("bizchangerds", String.format("%s|%s", changeTypeModel.number(), changeTypeModel.name()));
                }
            }
        }
    }
}
