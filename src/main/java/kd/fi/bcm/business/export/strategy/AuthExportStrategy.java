/*
 * Exports the data-permission records of one model to an xlsx file and returns the result of
 * writing that file. Records are loaded by model and, optionally, by an id list. Each record is
 * flattened into an ordered map, serialized to JSON and written row by row under a header that
 * ExportUtil builds. When the model parameter for merged approval permissions is on, one extra
 * true/false column is added for each approval step. The header names for those columns come from
 * the approval info.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AuthExportStrategy implements IExport {

    private static final String NAME = "name";
    /**
     * Localized prefix that goes into the generated file name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0",
            "fi-bcm-business", new Object[0]);

    /**
     * 导出
     *
     * @param importTemplateId 模板id
     * @param formId
     * @param entityName
     * @param outputParams
     * @return
     */
    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // outputParams must hold the model id as a Long under "modelId", because the cast fails on
        // any other type.
        Long modelId = (Long) outputParams.get("modelId");
        QFBuilder filter = new QFBuilder("model", "=", modelId);
        Object idList = outputParams.get("idList");
        // With no "idList", every permission record of the model is exported.
        if (Objects.nonNull(idList)) {
            filter.add("id", "in", idList);
        }
        // All twelve level columns are loaded up front, even though only the ones that map to
        // approval steps are written out.
        String selectFiled = "model.shownumber,users,username,usertype,authclass.number,data_auth,level1,level2,level3,level4,level5,level6,level7,level8,level9,level10,level11,level12";
        DynamicObject[] authDatas = BusinessDataServiceHelper.load(entityName, selectFiled, filter.toArray());
        if (authDatas == null || authDatas.length == 0) {
            // Returns null and writes no file when no record matches.
            return null;
        }

        String[] steptypeList = null;
        LinkedHashMap<String, String> showSteptypeNameMap = new LinkedHashMap<>();
        // Step columns are built only when this parameter is on; otherwise steptypeList stays null
        // and the rows carry no step fields.
        if (ParamSettingServiceHelper.getBoolean(modelId, "isEnableMergeApprovePerm")) {
            DynamicObject[] approvalInfo = DataAuthUtil.getApprovalInfo(modelId);
            StringBuilder stringBuffer = new StringBuilder();
            // The first n-2 approval entries map to level1 and upward, and the last two always map
            // to level11 and level12. For example, with 4 entries the columns are level1, level2,
            // level11 and level12, with header keys such as "level1step".
            for (int i = 0; i < approvalInfo.length - 2; i++) {
                stringBuffer.append("level");
                stringBuffer.append(i + 1);
                stringBuffer.append(",");
                showSteptypeNameMap.put("level" + (i + 1) + "step", approvalInfo[i].get(NAME).toString());
            }
            stringBuffer.append("level11" + ",");
            stringBuffer.append("level12" + ",");
            showSteptypeNameMap.put("level11" + "step", approvalInfo[approvalInfo.length - 2].get(NAME).toString());
            showSteptypeNameMap.put("level12" + "step", approvalInfo[approvalInfo.length - 1].get(NAME).toString());
            // The trailing comma is dropped before splitting, so the array has no empty last
            // element.
            steptypeList = String.valueOf(stringBuffer.substring(0, stringBuffer.length() - 1)).split(",");
        }

        List<Map<String, Object>> exportMapList = new ArrayList<>(10);
        for (DynamicObject authData : authDatas) {
            LinkedHashMap<String, Object> authDataMap = new LinkedHashMap<>();
            authDataMap.put("model_number", authData.get("model.shownumber"));
            authDataMap.put("users", authData.get("users"));
            DynamicObject users = (DynamicObject) authData.get("users");
            // The user name comes from the user's localized name and falls back to "" when the
            // user, the name or its locale value is missing.
            authDataMap.put("username", Objects.nonNull(users) && Objects.nonNull(users.getLocaleString(NAME)) && Objects.nonNull(users.getLocaleString(NAME).getLocaleValue()) ? users.getLocaleString(NAME).getLocaleValue() : "");
            authDataMap.put("usertype", authData.get("usertype"));
            authDataMap.put("data_auth", authData.get("data_auth"));
            authDataMap.put("auth", authData.get("authclass.number"));
            if (steptypeList != null) {
                for (int i = 0; i < steptypeList.length; i++) {
                    Object steptypecalue = authData.get(steptypeList[i]);
                    // Only an empty-string level value gives "false", so any other value,
                    // including null, is written as "true".
                    if (!"".equals(steptypecalue)) {
                        authDataMap.put(steptypeList[i] + "step", "true");
                    } else {
                        authDataMap.put(steptypeList[i] + "step", "false");
                    }
                }
            }
            exportMapList.add(authDataMap);
        }
        // The streaming workbook keeps 50000 rows in memory and flushes older rows to compressed
        // temp files.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle style = new ExportSheetStyle(wb);
        // The maps go through JSON and are parsed back into a JSONArray, because
        // ExportWriter.writeData takes JSONObject rows.
        String json = SerializationUtils.toJsonString(exportMapList);
        JSONArray billArr = JSON.parseArray(json);
        int rowIndex = 3;
        String fileName = ExportUtil.genFullFileName(Long.valueOf(importTemplateId), entityName, exportPrefix);
        // Writes the header rows, including the step names from showSteptypeNameMap, and returns
        // the column format used for every data row.
        ExportWriterFormat format = ExportUtil.getAuthExportWriterFormatAndWriteHead(wb, sheet, style, routeAppId, formId, importTemplateId, entityName, showSteptypeNameMap);
        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // Data rows start at index rowIndex + 1 = 4 and go up by one for each record, below
            // the header rows.
            ExportWriter.writeData(wb, sheet, style, bill, rowIndex + i + 1, format, false, fileName, false);
        }
        return ExportUtil.writeFile(wb, fileName);
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // This overload does nothing and returns null.
        return null;
    }
}
