/*
 * Works out which dimension members sit behind a cell in a consolidation report sheet, and turns
 * them into display text. Members are taken first from the sheet's page and viewpoint domains. The
 * cell's own members, or for extension areas the float-dimension cells in the same row, then
 * override them. Relative year and period members are resolved against the runtime values in
 * commonParams, and the "DC"/"EC" currency members are translated through TransMemberUtil. The
 * entity member is tracked apart as orgNum, which replaces the entity entry whenever parent-son
 * mode is requested or implied by the process member. Every method is static and no state is
 * shared between calls.
 */
package kd.fi.bcm.spread.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 获取电子表相关信息的工具类
 */
public class SpreadMemberUtil {

    /**
     * 获取当前区域Domain下指定类型的维度信息
     *
     * @param dimType    维度信息
     * @param dimensions 所有维度信息
     * @return 返回指定类型维度信息
     */
    public static IDimension getDimensionInAllDomain(DimTypesEnum dimType, List<IDimension> dimensions) {
        // Linear scan: the first dimension whose number equals the enum's number wins, and null
        // comes back when none matches, so callers must check for null.
        for (IDimension dimension : dimensions) {
            if (dimType.getNumber().equals(dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 根据SpreadManager获取指定维度编码
     *
     * @param sm      SpreadManager
     * @param dimType 维度类型
     * @return 返回指定维度编码
     */
    public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dimType) {
        String processNumber = "";
        List<IDimension> dimensionList = new ArrayList<>();
        // Page-domain dimensions are added before viewpoint ones, so when both domains carry the
        // dimension, the page one is found.
        dimensionList.addAll(sm.getFilter().getPageDomain().getDimensions());
        dimensionList.addAll(sm.getFilter().getViewPointDomain().getDimensions());
        IDimension processDimension = SpreadMemberUtil.getDimensionInAllDomain(dimType, dimensionList);
        if (processDimension != null) {
            // Only the first member of the dimension is read; the result stays "" when neither
            // domain has the dimension.
            processNumber = processDimension.getMembers().get(0).getNumber();
        }
        return processNumber;
    }


    /**
     * 根据组织编码、modelId获取组织ID
     *
     * @param orgNum  组织编码
     * @param modelId modelId
     * @return 组织ID
     */
    public static long getOrgIdByOrgNumAndModelId(String orgNum, long modelId) {

        // Matches the entity member tree row by model id plus member number and reads its id
        // column.
        QFilter numberFilter = new QFilter("model", "=", modelId);
        numberFilter.and("number", "=", orgNum);
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{numberFilter}).getLong("id");
    }

    /**
     * 根据组织编码、modelNumber获取组织ID
     *
     * @param orgNum   组织编码
     * @param modelNum model编码
     * @return 组织ID
     */
    public static long getOrgIdByOrgNumAndModelNum(String orgNum, String modelNum) {
        // Same lookup as the id variant, but the model is matched through its number via the
        // reference field path "model.number".
        QFilter numberFilter = new QFilter("model.number", "=", modelNum);
        numberFilter.and("number", "=", orgNum);
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{numberFilter}).getLong("id");
    }

    /**
     * 获取单元格取数信息文本
     *
     * @param sm             操作SpreadManager对象
     * @param commonParams   页面公共参数（当前环境，数据模型等）
     * @param cell           单元格
     * @param modelId        业务模型ID
     * @param isParSonConfig 是否组成部分
     * @return 单元格取数信息文本
     */
    public static Map<String, Object> getCellInfo(SpreadManager sm, Map<DimTypesEnum, Object> commonParams, Cell cell, long modelId, boolean isParSonConfig) {
        Map<String, Object> cellInfo = new HashMap<>(16);
        // This map honours the caller's isParSonConfig; a second map built with true is used
        // further down for the data-source lookup.
        Map<String, String> dimMemberMap = getCellDimMemberMap(sm, commonParams, cell, modelId, isParSonConfig);
        // 单元格对应维度成员值
        cellInfo.put("dimNumber2MembNumber", dimMemberMap);
        StringBuilder info = new StringBuilder();
        // 单元格对应维度成员名称
        Map<String, String> tempMap = MemberReader.getDimNumMapLocaleNameById(modelId);
        // One line is produced for every dimension of the model, in the map's iteration order,
        // each formatted as "name|member  memberName;".
        tempMap.forEach((dimNum, dimName) -> {
            String memNum = dimMemberMap.get(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
            String name = node.getName();

            info.append(dimName)
                    .append('|')
                    .append(memNum)
                    .append("  ")
                    .append(name)
                    .append(";\n");
        });
        // 单元格数据来源
        Map<String, String> sourcecombo = getCellDimMemberMap(sm, commonParams, cell, modelId, true);
        // The source is looked up with the parent-son map, so its entity entry is orgNum. A result
        // of 0 adds no source line.
        long fsource = ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), sourcecombo);
        if (fsource != 0L) {
            info.append("\n").append(String.format(ResManager.loadKDString("数据来源：%s",
                    "SpreadMemberUtil_1",
                    "fi-bcm-business",
                    new Object[]{}), OlapSourceEnum.getName(fsource))).append(";\n");
        }
        // The StringBuilder itself is stored under "infoText", not a String, so readers of the map
        // receive the builder.
        cellInfo.put("infoText", info);
        return cellInfo;
    }

    /**
     * 获取常用参数取数信息文本
     *
     * @param commomMap      页面常用参数信息（场景，组织等）
     * @param modelId        业务模型ID
     * @param commonCordsMap 页面公共参数（当前环境，数据模型等）
     * @return 常用参数取数信息文本
     */
    public static String getCommonInfo(Map<String, String> commomMap, long modelId, Map<String, Long> commonCordsMap) {
        StringBuilder info = new StringBuilder();
        Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);

        // The scenario, year and period ids are read from commonCordsMap by dimension number and
        // define the org structure version to check against.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, commonCordsMap.get(DimTypesEnum.SCENARIO.getNumber()),
                commonCordsMap.get(DimTypesEnum.YEAR.getNumber()), commonCordsMap.get(DimTypesEnum.PERIOD.getNumber()));
        // Only the single page entity id is checked. The returned map holds the names of the orgs
        // that are effective in that merge structure.
        Map<Long, String> orgId2NameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, Lists.newArrayList(commonCordsMap.get(DimTypesEnum.ENTITY.getNumber())));

        tempMap.forEach((dimNum, dimName) -> {
            // Dimensions absent from commomMap produce no line, so the text covers only the page
            // parameters that were supplied.
            if (commomMap.containsKey(dimNum)) {
                String memNum = commomMap.get(dimNum);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
                String name = node.getName();
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                    // The entity name comes from the versioned map keyed by node id, not from the
                    // member tree. An id missing from that map yields null, which StringBuilder
                    // appends as the text "null".
                    name = orgId2NameMap.get(node.getId());
                }

                info.append(dimName)
                        .append('|')
                        .append(memNum)
                        .append("  ")
                        .append(name)
                        .append(";\n");
            }
        });
        return info.toString();
    }

    /**
     * 获取单元格扩展取数信息文本
     *
     * @param sm             操作SpreadManager对象
     * @param posInfo        扩展数据区位置信息
     * @param commonParams   页面公共参数（当前环境，数据模型等）
     * @param cell           单元格
     * @param modelId        业务模型ID
     * @param isParSonConfig 是否组成部分
     * @return 单元格取数信息文本
     */
    public static Map<String, Object> getExtCellInfo(SpreadManager sm, PositionInfo posInfo, Map<DimTypesEnum, Object> commonParams, Cell cell, long modelId, boolean isParSonConfig) {
        Map<String, Object> cellInfo = new HashMap<>(16);
        Map<String, String> tempMap = MemberReader.getDimNumMapLocaleNameById(modelId);
        // Uses the extension-specific member map, where float dimensions come from the cell's row
        // instead of the page.
        Map<String, String> dimMemberMap = getExtCellDimMemberMap(sm, commonParams, cell, modelId, isParSonConfig);

        QFilter modelFilter = new QFilter("model.id", "=", modelId);
        List<String> cols = posInfo.getExtendInfo().getCols();
        List<String> floatDimNums = posInfo.getExtendInfo().getFloatDimNums();
        // selCol is the extension header column of the clicked cell and picks the single field
        // line added further down.
        String selCol = sm.getExtHeadCol2(cell.getRow(), cell.getCol());
        List<String> extCols = new ArrayList<>(cols);
        // extCols keeps only non-float columns. For example, cols [A, B, Entity] with floatDimNums
        // [Entity] gives [A, B].
        extCols.removeAll(floatDimNums);

        QFilter colFilter = new QFilter("number", "in", extCols);
        // The longnumber prefix "Extends!<group>!" restricts the loaded fields to those under this
        // extension group.
        QFilter groupFilter = new QFilter("longnumber", "like", "Extends!" + posInfo.getExtendInfo().getExtGroup() + '!' + "%");
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_structofextend", "number,name", new QFilter[]{modelFilter, colFilter, groupFilter});
        // If two rows share a number, the later name is kept.
        Map<String, String> colNum2Names = Arrays.stream(doc).collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLocaleString("name").getLocaleValue(), (v1, v2) -> v2));//NOSONAR

        QFilter extModelFilter = new QFilter("number", "=", posInfo.getExtendInfo().getExtModelNumber());

        // The extension model is matched by both the business model and its number, and heads the
        // text.
        DynamicObject extModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "number,name", new QFilter[]{modelFilter, extModelFilter});

        StringBuilder info = new StringBuilder();
        info.append(ResManager.loadKDString("拓展数据模型", "SpreadMemberUtil_2", "fi-bcm-formplugin", new Object[]{}));
        info.append('|').append(extModel.getString("number")).append("  ").append(extModel.getLocaleString("name").getLocaleValue()).append(";\n");

        //公共维度
        tempMap.forEach((dimNum, dimName) -> {
            // Dimensions with no member in the cell map are skipped rather than looked up.
            if (dimMemberMap.get(dimNum) == null) {
                return;
            }
            String memNum = dimMemberMap.get(dimNum);
            if (memNum == null) {
                return;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memNum);
            String name = node.getName();
            info.append(dimName)
                    .append('|')
                    .append(memNum)
                    .append("  ")
                    .append(name)
                    .append(";\n");
        });

        //拓展维度
        for (String col : cols) {
            // A field line is added only for the column under the clicked header, and only when
            // that column is not a float dimension.
            if (col.equals(selCol) && extCols.contains(col)) {
                info.append(ResManager.loadKDString("拓展维字段成员", "SpreadMemberUtil_1", "fi-bcm-formplugin", new Object[]{}));
                info.append('|').append(col).append("  ").append(colNum2Names.get(col)).append(";\n");
            }
        }

        cellInfo.put("infoText", info);
        return cellInfo;
    }


    public static Map<String, String> getCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> commonParams, Cell cell, long modelId, boolean isParSonConfig) {
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // Cells outside the multidimensional data domain get an empty map, and no page members are
        // read for them.
        if (cell.isMdDataDomain()) {
            // Page members go into commonMemberMap; the overload then copies them into its own
            // result before applying the cell's members.
            String orgNum = fillPageDimMembers(modelId, sm, commonMemberMap);
            return getCellDimMemberMap(commonMemberMap, orgNum, commonParams, cell, modelId, isParSonConfig);
        }
        return commonMemberMap;
    }

    /**
     * 获取面板成员维度信息
     *
     * @param modelId       业务模型ID
     * @param sm            操作SpreadManager对象
     * @param pageMemberMap 面板成员维度信息map
     */
    public static String fillPageDimMembers(long modelId, SpreadManager sm, Map<String, String> pageMemberMap) {
        String orgNum = "";
        List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(sm.getFilter().getViewPointDomain().getAllMembers());

        String modelNumber = MemberReader.findModelNumberById(modelId);
        String currencyNum = "";
        String processNum = "";

        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            String memNum = mem.getNumber();
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                // orgNum prefers the member's parent-son number and otherwise takes it from the
                // member tree node. The map itself keeps the plain member number.
                orgNum = StringUtils.isNotEmpty(mem.getPar_SonNum()) ? mem.getPar_SonNum() :
                        MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
            } else if (PresetConstant.CURRENCY_DIM.equals(dimNum)) {
                currencyNum = memNum;
            } else if (PresetConstant.PROCESS_DIM.equals(dimNum)) {
                processNum = memNum;
            }
            pageMemberMap.put(dimNum, memNum);
        }
        // "DC"/"EC" currencies are translated only when both the org and the process are known.
        // The currency is replaced only if the pair has a non-empty second value.
        if (StringUtils.isNotEmpty(currencyNum) && Lists.newArrayList("DC", "EC").contains(currencyNum)) {
            if (StringUtils.isNotEmpty(orgNum) && StringUtils.isNotEmpty(processNum)) {
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(modelNumber, PresetConstant.ENTITY_DIM, orgNum), modelId, processNum, currencyNum);
                if (pair != null && StringUtils.isNotEmpty(pair.p2)) {
                    pageMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
                }
            }
        }
        // Returns "" when neither domain has an entity member.
        return orgNum;
    }

    /**
     * 处理Org3_BCC格式的组织，转为BCC
     *
     * @param map 维度成员维度信息Map
     */
    public static void dealCellOrgDimMemMap(Map<String, String> map) {
        // "Org3_BCC" splits into two parts and becomes "BCC". A value with no underscore, or with
        // two or more, is left unchanged.
        String orgNum = map.get(PresetConstant.ENTITY_DIM);
        if (StringUtils.isNotEmpty(orgNum)) {
            String[] split = orgNum.split("_");
            if (split.length == 2) {
                map.put(PresetConstant.ENTITY_DIM, split[1]);
            }
        }
    }

    /**
     * orgNum arrives from the page members and is overwritten if the cell carries its own entity
     * member.
     */
    public static Map<String, String> getCellDimMemberMap(Map<String, String> pageMemberMap, String orgNum, Map<DimTypesEnum, Object> commonParams, Cell cell, long modelId, boolean isParSonConfig) {
        Map<String, String> commonMemberMap = new HashMap<>(16);

        if (cell.isMdDataDomain()) {
            //添加报表视图信息
            commonMemberMap.putAll(pageMemberMap);

            String modelNumber = MemberReader.findModelNumberById(modelId);
            String currentRuntimePeriod = (String) commonParams.get(DimTypesEnum.PERIOD);
            String currentRuntimeYear = (String) commonParams.get(DimTypesEnum.YEAR);

            // These flags record whether the page map already fixed the period or year. They are
            // read before the cell's members are merged in.
            boolean periodIsPy = commonMemberMap.containsKey(PresetConstant.PERIOD_DIM);
            boolean yearIsPy = commonMemberMap.containsKey(PresetConstant.FY_DIM);
            boolean hasLastYear = false;

            // Cell members are applied after the page members, so they win for any dimension both
            // define.
            List<IDimMember> members = cell.getMemberFromUserObject();
            for (IDimMember e : members) {
                String memNum = e.getNumber();
                String dimNum = e.getDimension().getNumber();
                if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                    orgNum = StringUtils.isNotEmpty(e.getPar_SonNum()) ? e.getPar_SonNum() :
                            MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
                }
                if (PresetConstant.FY_DIM.equals(dimNum)) {
                    // hasLastYear is set when either the current or the original number is
                    // "LastYear". The cast requires cell year members to be DimMember instances.
                    hasLastYear = "LastYear".equals(memNum) || "LastYear".equals(((DimMember) e).getOriNumber());
                    // A relative year is converted into a specific year using the runtime year; it
                    // is kept as-is when no conversion is returned.
                    Optional<String> fy = PeriodUtils.trans2SpecificFy(modelNumber, currentRuntimeYear, memNum);
                    if (fy.isPresent()) {
                        memNum = fy.get();
                    }
                }
                // "CurrentPeriod" is replaced by the runtime period from commonParams.
                if (PresetConstant.PERIOD_DIM.equals(dimNum) && "CurrentPeriod".equals(memNum)) {
                    memNum = currentRuntimePeriod;
                }
                commonMemberMap.put(dimNum, memNum);
            }

            String currencyNum = commonMemberMap.get(PresetConstant.CURRENCY_DIM);
            if (StringUtils.isNotEmpty(currencyNum)) {
                if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                    // Translation uses orgNum, so a cell-level entity takes precedence over the
                    // page entity when picking the currency.
                    Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberByNum(modelNumber, orgNum), modelId, commonMemberMap.get(PresetConstant.PROCESS_DIM), currencyNum);
                    commonMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
                }
            }

            String periodNum = commonMemberMap.get(PresetConstant.PERIOD_DIM);
            // "LastPeriod" is resolved only when the year is a specific year, not one of the
            // relative or aggregate year members listed.
            if (StringUtils.isNotEmpty(periodNum) && "LastPeriod".equals(periodNum)) {
                String yearNum = commonMemberMap.get(PresetConstant.FY_DIM);
                if (StringUtils.isNotEmpty(yearNum) && !Arrays.asList("LastYear", "CurrentYear", "AllYear", "Year").contains(yearNum)) {

                    Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber, commonMemberMap.get(PresetConstant.SCENE_DIM),
                            currentRuntimePeriod, yearNum, periodNum);
                    if (StringUtils.isNotEmpty(yearAndPeriod.p2)) {
                        commonMemberMap.put(PresetConstant.PERIOD_DIM, yearAndPeriod.p2);
                    }
                    // The year is replaced only when the resolved year differs from the current
                    // one, for example when the previous period falls in the prior year.
                    if (StringUtils.isNotEmpty(yearAndPeriod.p1) && !yearNum.equals(yearAndPeriod.p1)) {
                        commonMemberMap.put(PresetConstant.FY_DIM, yearAndPeriod.p1);
                    }
                }
            }

            // When the cell asks for "LastYear", the page fixed a period but no year, so the
            // period is converted for the prior year using the runtime period.
            if (hasLastYear && !yearIsPy && periodIsPy) {
                //取上年的时候，期间按上年度换算
                commonMemberMap.put(PresetConstant.PERIOD_DIM, ConfigServiceHelper.getExchangePeriodForLastYear(modelId, commonMemberMap.get(PresetConstant.SCENE_DIM), currentRuntimePeriod));
            }

            //处理参照取数查询条件参数
            if (!isParSonConfig) {
                // A process member registered in OrgRelaProcessMembPool turns parent-son mode on
                // even if the caller passed false.
                String processNum = commonMemberMap.get(PresetConstant.PROCESS_DIM);
                if (StringUtils.isNotEmpty(processNum)) {
                    isParSonConfig = OrgRelaProcessMembPool.isRelaProcess(processNum);
                }
            }
            if (isParSonConfig) {
                // In parent-son mode the entity entry becomes orgNum, the parent-son number, in
                // place of the plain member number.
                commonMemberMap.put(PresetConstant.ENTITY_DIM, orgNum);
            }
        }
        return commonMemberMap;
    }

    public static Map<String, String> getExtCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> commonParams, Cell cell, long modelId, boolean isParSonConfig) {
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(sm.getFilter().getViewPointDomain().getAllMembers());

        String orgNum = "";
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            String memNum = mem.getNumber();
            // Unlike fillPageDimMembers, the page entity is stored straight away as its parent-son
            // number.
            commonMemberMap.put(dimNum, memNum);
            if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                orgNum = StringUtils.isNotEmpty(mem.getPar_SonNum()) ? mem.getPar_SonNum() :
                        MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
                commonMemberMap.put(dimNum, orgNum);
            }
        }

        // posInfo is the extension area containing the cell, and it supplies the float-dimension
        // list for this row.
        PositionInfo posInfo = sm.getInAreaExtPositionByXY(cell.getRow(), cell.getCol());

        List<String> floatDimNums = posInfo.getExtendInfo().getFloatDimNums();
        // The entity is kept in the map even when it floats, so a row without its own entity still
        // has the page entity.
        floatDimNums.remove(DimTypesEnum.ENTITY.getNumber());

        for (String floatDimNum : floatDimNums) {
            // Float dimensions are cleared so that only the values in the clicked row can fill
            // them.
            commonMemberMap.remove(floatDimNum);
        }


        // The keys are column indexes of float-dimension cells. Each one is read in the clicked
        // cell's row on the first sheet.
        Map<Integer, String> index2FloatDimNums = sm.getExtFloatDimInfoIncludeOrg(posInfo);
        Sheet sheet = sm.getBook().getSheet(0);
        for (Integer c : index2FloatDimNums.keySet()) {
            Cell curCell = sheet.getCell(cell.getRow(), c);
            // Columns whose cell carries no member objects are skipped, and the map keeps whatever
            // it already held.
            if (curCell.getMemberFromUserObject() != null) {
                List<IDimMember> members = curCell.getMemberFromUserObject();
                for (IDimMember e : members) {
                    String memNum = e.getNumber();
                    String dimNum = e.getDimension().getNumber();
                    // An entity read here also becomes orgNum, so currency translation and the
                    // parent-son step use the row's entity.
                    commonMemberMap.put(dimNum, memNum);
                    if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
                        orgNum = StringUtils.isNotEmpty(e.getPar_SonNum()) ? e.getPar_SonNum() :
                                MemberReader.findMemberByNumber(modelNumber, dimNum, memNum).getParent_SonNumber();
                    }
                }
            }

        }


        String currencyNum = commonMemberMap.get(PresetConstant.CURRENCY_DIM);
        if (StringUtils.isNotEmpty(currencyNum)) {
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                // The same "DC"/"EC" translation as for normal cells, based on the row's entity if
                // one was found.
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberByNum(modelNumber, orgNum), modelId, commonMemberMap.get(PresetConstant.PROCESS_DIM), currencyNum);
                commonMemberMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
            }
        }

        //处理参照取数查询条件参数
        if (!isParSonConfig) {
            // As for normal cells, a registered process member can switch on parent-son mode.
            String processNum = commonMemberMap.get(PresetConstant.PROCESS_DIM);
            if (StringUtils.isNotEmpty(processNum)) {
                isParSonConfig = OrgRelaProcessMembPool.isRelaProcess(processNum);
            }
        }
        if (isParSonConfig) {
            // The final entity entry becomes orgNum, which may come from the page or from the row.
            commonMemberMap.put(PresetConstant.ENTITY_DIM, orgNum);
        }

        return commonMemberMap;
    }

}
