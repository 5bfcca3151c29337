/*
 * Builds and reads the model of view-data fetch formulas (VDataFormulaVo) from three inputs: the
 * formula editing form, a formula string parsed by ExpressParser, and a spreadsheet analysis cell
 * (RAnalyPosInfo with CellField). For formula strings, resolveFilterChunks splits the condition
 * into prefix-to-suffix chunks and getPropertyPrefix splits each prefix into a dimension and a
 * property. getColumnMap checks each chunk against the model's columns, and the chunk then becomes
 * a row VO for its data type: a dimension multi-select, a property filter, an integration field,
 * an EB row or an EPM voucher row. Float rows can be widened into multi-row queries by
 * transferMultiRow and transferMultiRow_Analy. fixYearAndPeriod resolves $Cur offsets and
 * LastYear/LastPeriod into concrete Year and Period rows, and getDataResult sends a finished
 * formula to the remote formula service. Every method is static and keeps no shared mutable state.
 */
package kd.fi.bcm.business.formula.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.VDataFormulaServiceHelper;
import kd.fi.bcm.business.formula.calculate.VDataFormula;
import kd.fi.bcm.business.formula.calculate.VSDataFormula;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.formula.enums.EPMDataTypeEnum;
import kd.fi.bcm.business.formula.enums.MetaDataTypeEnum;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.integration.model.IntegrateProperty;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.vo.ColumnInfoVo;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataEBVo;
import kd.fi.bcm.business.vo.VDataFilterVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataIntegrateVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.business.vo.VDataVoucherVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CommonField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.FieldScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 视图取数 工具集
 */
public class VDataFormulaUtils {


    /**
     * Form identifiers of the single-value and multi-value formula editing pages.
     */
    public static final String FORM_BCM_SINGLEFORMULA = "bcm_singleformula";
    public static final String FORM_BCM_MULFORMULA = "bcm_multiformula";

    public static final String FORM_BCM_FORMULASELECT = "bcm_formulaselect";
    public static final String FORM_BCM_FORMULAPREVIEW = "bcm_formulapreview";
    public static final String SHOW_DIMS = "SHOW_DIMS";
    public static final String SHOW_DIM_NUM_MAP = "SHOW_DIM_NUM_MAP";
    /**
     * Marker member number for the current context member. getFloatDimensionScope keeps it as a
     * literal entry, and fixYearAndPeriod uses it to find conditions that carry an offset such as
     * "$Cur-1".
     */
    public static final String FORMULA_CUR = "$Cur";
    public static final String FLOAT_INFO = "FLOAT_INFO";
    public static final String SOURCE = "source";
    public static final String ISEXT = "isext";
    public static final String NUMBER = "number";
    public static final String SHOW_NUMBER = "shownumber";

    public static final String ID = "id";
    public static final String ISC_TYPE = "metadatatype";
    public static final String F_MONEY = "FMoney";
    public static final String RETURN_VALUE = "returnvalue";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY_TYPE = "type";
    public static final String DIM = "dim";
    public static final String NAME = "name";
    public static final String INTEGRATE = "integrate";
    public static final String PROPERTY = "property";
    public static final String EXT = "ext";
    /**
     * Page-cache key prefix. It is joined with an entry row's full field value to find the JSON
     * list of multi-select members saved for that row.
     */
    public static final String MULTI_F7 = "MultiF7_";
    /**
     * The source-entity column name, which the CM-type maps below translate to the short code SE;
     * getDimVo maps SE back to the Entity dimension.
     */
    public static final String SOURCEENTITY = "SourceEntity";
    public static final String SE = "SE";
    public static final String SCOPE = "scope";

    public static final String LEFT_BRACKET = "{";
    public static final String RIGHT_BRACKET = "}";
    public static final String MIN_LEFT_BRACKET = "(";
    public static final String MIN_RIGHT_BRACKET = ")";
    public static final String C_LEFT_BRACKET = "[";
    public static final String C_RIGHT_BRACKET = "]";
    public static final String ENTRYENTITY_DIM = "dim"; //维度

    public static final String ENTRYENTITY_CONDITION = "condition"; //条件
    protected static final String ENTRYENTITY_ISFLOAT = "isfloat"; //是否浮动
    protected static final String ENTRYENTITY_MAPPING = "mapping"; //浮动维度映射维度
    public static final String ENTRYENTITY_VALUE = "fieldvalue";

    public static final String V_DATA = "V_DATA";
    public static final String PREVIEW_FORMULA = "PREVIEW_FORMULA";
    public static final String FormulaMsService = "FormulaMsService";
    /**
     * Radio group on the editing form. The value "1" selects NONE as the default condition, and
     * any other value, or no such control at all, selects ROOT.
     */
    public static final String DEF_CONDITION = "radiogroupfield";
    public static final String ROOT = "Root";
    public static final String NONE = "None";

    public static final String ISAPPEAR = "isappear";


    /**
     * Characters treated as formula syntax. getDecodeStr, getPropertyPrefix and handleConditions
     * drop them unless a backslash precedes them, and dealSourceSuffix adds that backslash inside
     * condition values.
     */
    public static final List<String> SYSTEM_KEYS = Arrays.asList(
            LEFT_BRACKET, RIGHT_BRACKET,
            C_LEFT_BRACKET, C_RIGHT_BRACKET,
            ".", ",", "\"", "*");

    /**
     * Comparison operators in formula syntax, single-character and two-character. Parsers test
     * both a single character and the pair made with the following character against this list.
     */
    public static final List<String> OPERATOR_KEYS = Arrays.asList("<", ">", "=", "<>", ">=", "<=", "%");


    /**
     * Maps a formula operator to a query operator, e.g. "<>" to "!=" and "%" to "like". The empty
     * key maps to "in", so a value written with no operator becomes an "in" filter.
     */
    public static final Map<String, String> signs = new HashMap<String, String>() {{
        put("=", "=");
        put(">", ">");
        put("<", "<");
        put(">=", ">=");
        put("<=", "<=");
        put("<>", "!=");
        put("%", "like");
        put("", "in");
        put("in", "in");
    }};

    /**
     * Maps a query operator back to its formula spelling, e.g. "!=" to "<>" and "like" to "%".
     */
    public static final Map<String, String> key2signs = new HashMap<String, String>() {{
        put("=", "=");
        put(">", ">");
        put("<", "<");
        put(">=", ">=");
        put("<=", "<=");
        put("!=", "<>");
        put("like", "%");
        put("in", "");
        put("in", "in");
    }};
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(VDataFormulaUtils.class);

    public static final String SHORTNUMBER = "shortnumber";

    /**
     * Field names of the property entry rows of an isc_metadata_schema record, read by
     * getMetadataProperty.
     */
    public static final String PROP_ENTRYENTITY = "prop_entryentity";

    public static final String PROP_NAME = "prop_name";

    public static final String PROP_LABEL = "prop_label";

    public static final String DATA_TYPE = "data_type";

    public static final String DATA_SCHEMA = "data_schema";


    /**
     * Finds the float base point whose dynamic area holds the cell at (row, col) and returns, for
     * each floated inner line of it, the member numbers its scope covers. Keys are dimension short
     * numbers when the model has one, otherwise full numbers. An empty map comes back when the
     * template has no sheet data or no base point covers the cell.
     */
    public static Map<String, Set<String>> getFloatDimensionScope(TemplateModel templateModel, int row, int col) {
        Map<String, Set<String>> result = new HashMap<>();
        // The model map is short number to full number, so it is reversed here to turn the inner
        // lines' full dimension numbers into short keys.
        Map<String, String> map = new HashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(
                MemberReader.findModelNumberById(templateModel.getModelId())).forEach((k, v) -> {
            map.put(v, k);
        });
        if (StringUtils.isNotEmpty(templateModel.getData())
                || StringUtils.isNotEmpty(templateModel.getRptData())) {
            // Sheet data is preferred over report data whenever it is non-null; the report data is
            // parsed only when getData() returns null.
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(
                    templateModel.getData() != null ? templateModel.getData() : templateModel.getRptData());
            BasePointInfo info = null;
            // The label lets the first matching base point end both the area loop and the base
            // point loop at once.
            areaLoop:
            for (PositionInfo positionInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
                String spreadArea = positionInfo.getAreaRange();
                // The cell is turned into a one-cell range "pos:pos" so that isInArea can test it
                // against the area range. Areas that do not hold the cell are skipped.
                String position = ExcelUtils.xy2Pos(col, row);
                if (!SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    continue;
                }
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    // A horizontal base point floats along columns: its rows run from the area
                    // start to the area end, and its columns come from the dynamic range. A
                    // vertical one is the other way round. For example, a vertical point with
                    // dynamic range B3:B8 inside an area that runs from A1 to F10 covers rows 3 to
                    // 8 and columns A to F.
                    boolean isDirectHoriz = basePointInfo.isDirectHoriz();
                    int minrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition())
                            : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[0]);
                    int maxrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getAreaRange().split(":")[1])
                            : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[1]);
                    int mincol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[0])
                            : ExcelUtils.pos2X(positionInfo.getStartPosition());
                    int maxcol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[1])
                            : ExcelUtils.pos2X(positionInfo.getAreaRange().split(":")[1]);
                    // All four bounds are inclusive, so a cell on the edge of the dynamic range
                    // still matches.
                    if (mincol <= col && minrow <= row && maxcol >= col && maxrow >= row) {
                        info = basePointInfo;
                        break areaLoop;
                    }
                }
            }
            if (info != null) {
                long modelId = templateModel.getModelId();
                // Each floated inner line gives one map entry with its own member set. Lines that
                // do not float add nothing.
                for (BasePointInnerLineInfo in : info.getBasePointInnerLineInfo()) {
                    Set<String> numbers = new HashSet<>(16);
                    if (!in.isFloated()) {
                        continue;
                    }
                    List<DynaMembScopeInfo> scope = in.getDynaMembScopes();
                    // A line with no explicit scope is given the model's default scope, which
                    // fills the list the loop below reads.
                    if (scope.isEmpty()) {
                        AnalysisFormulaUtil.setDefaultScope(modelId, in, scope);
                    }
                    for (DynaMembScopeInfo scinfo : scope) {
                        String number = scinfo.getMember().getNumber();
                        // A $Cur entry is kept as the literal marker because it cannot be expanded
                        // yet. Any other member is expanded through a MembRangeItem built from its
                        // range id and custom flag, and each matched member number is collected.
                        if (!FORMULA_CUR.equals(number)) {
                            long memberId = scinfo.getMember().getId();
                            String uqCode = scinfo.getMember().getDimension().getUqCode();
                            MembRangeItem item = new MembRangeItem(uqCode, memberId, number,
                                    scinfo.getRangeId(), scinfo.isCustom(), modelId);
                            item.matchItems(c -> numbers.add(c.number));
                        } else {
                            numbers.add(number);
                        }
                    }
                    // If two floated lines share a dimension, the later line's set replaces the
                    // earlier one.
                    result.put(map.getOrDefault(in.getDimension().getNumber(),
                            in.getDimension().getNumber()), numbers);
                }
            }
            return result;
        }
        return result;
    }


    /**
     * 公式编辑 -> 封装model
     *
     * @return 编辑参数
     */
    public static VDataFormulaVo parseFormulaFromView(IFormView formView, boolean singleFormula, Map<String, String> ctxMap) {
        // Reads the editing form into a VDataFormulaVo. The source type picks the data type, the
        // model and extension numbers, the return fields and the condition rows. requireNonNull
        // fails on a source value that matches no enum, and a known but unsupported type ends in
        // the KDBizException of the default branch.
        String type = (String) formView.getModel().getValue(SOURCE);
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(type);
        String modelNum;
        VDataTypeEnum vDataTypeEnum;
        String extNum = null;
        boolean isAgg = false;
        List<String> returnFields = new ArrayList<>(16);
        List<String> txtFields = new ArrayList<>(16);
        // Every row of the field grid is passed to getVDataRowVos, whether it is shown or not.
        DynamicObject[] fieldRows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
        List<VDataRowVo> conditionVos;
        switch (Objects.requireNonNull(sourceTypeEnum)) {
            case MERGE_MODEL:
                // The merge model is held by its show number. The real model number needed for
                // member lookups is derived from it below.
                modelNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(SHOW_NUMBER);
                // With an extension model the type becomes CM_ETX. The return fields come from
                // shown rows whose value ends in "ext", keeping the part before "|", so "F1|ext"
                // gives F1. Without one, only the money field is returned.
                boolean isExt = (Boolean) formView.getModel().getValue(ISEXT);
                if (isExt) {
                    vDataTypeEnum = VDataTypeEnum.CM_ETX;
                    extNum = ((DynamicObject) formView.getModel().getValue("extmodel")).getString(NUMBER);
                    if (singleFormula) {
                        returnFields.add(formView.getModel().getValue(RETURN_VALUE).toString());
                    } else {
                        returnFields.addAll(formView.getModel().getEntryEntity(ENTRYENTITY).stream()
                                .filter(d -> d.getBoolean(ISAPPEAR) && d.getString(ENTRYENTITY_VALUE).endsWith(EXT))
                                .map(d -> d.getString(ENTRYENTITY_VALUE).split("\\|")[0]).collect(Collectors.toList()));
                    }
                } else {
                    vDataTypeEnum = VDataTypeEnum.CM;
                    returnFields.add(F_MONEY);
                }
                // Member lookups need the real model number, so the show number is converted
                // first.
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum,
                        singleFormula, MemberReader.findModelNumberByShowNum(modelNum));
                break;
            case RPT_MODEL:
                modelNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(SHOW_NUMBER);
                vDataTypeEnum = VDataTypeEnum.RPT;
                returnFields.add(F_MONEY);
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum,
                        singleFormula, MemberReader.findModelNumberByShowNum(modelNum));
                break;
            case EB_MODEL:
                modelNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(SHOW_NUMBER);
                vDataTypeEnum = VDataTypeEnum.EB;
                returnFields.add(F_MONEY);
                extNum = ((DynamicObject) formView.getModel().getValue("ebmodelsel")).getString(NUMBER);
                // For EB, the model number is passed on unconverted, and the selected EB model
                // number travels as the extension number.
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum, singleFormula, modelNum);
                break;
            case ISC_METADATA:
                vDataTypeEnum = VDataTypeEnum.ISC;
                extNum = ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getString(NUMBER);
                // For integration metadata the metadata type stands in the model-number slot. It
                // is an empty string when the form has none.
                modelNum = formView.getModel().getValue(ISC_TYPE) == null ? ""
                        : formView.getModel().getValue(ISC_TYPE).toString();
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum,
                        singleFormula, null);
                if (singleFormula) {
                    returnFields.add(formView.getModel().getValue(RETURN_VALUE).toString());
                } else {
                    // For a multi-value formula, the metric field names are read from a page-cache
                    // set. Shown rows whose field is in that set are returned as values, and all
                    // other shown rows become text fields.
                    Set<String> metricFields = new HashSet<>(16);
                    String metricFieldStr = formView.getPageCache().getBigObject("metricField");
                    if (StringUtils.isNotBlank(metricFieldStr)) {
                        metricFields = SerializationUtils.deSerializeFromBase64(metricFieldStr);
                    }
                    DynamicObject[] rows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
                    for (DynamicObject row : rows) {
                        String field = row.getString(ENTRYENTITY_VALUE).split("\\|")[0];
                        if (row.getBoolean(ISAPPEAR)) {
                            if (metricFields.contains(field)) {
                                returnFields.add(field);
                            } else {
                                txtFields.add(field);
                            }
                        }
                    }
                }
                break;
            case EPM_DATAMANAGE:
                vDataTypeEnum = VDataTypeEnum.EPM;
                // For EPM the data-manage value goes into the extension slot, and the EPM data
                // type's code goes into the model slot.
                extNum = formView.getModel().getValue(DataSourceTypeEnum.EPM_DATAMANAGE.getMark()).toString();
                modelNum = EPMDataTypeEnum.getByValue(formView.getModel().getValue("epmtype").toString()).getType();
                conditionVos = getVDataRowVos(formView, fieldRows, vDataTypeEnum,
                        singleFormula, null);
                if (singleFormula) {
                    returnFields.add(formView.getModel().getValue(RETURN_VALUE).toString());
                } else {
                    Set<String> metricFields = new HashSet<>(16);
                    String metricFieldStr = formView.getPageCache().getBigObject("metricField");
                    if (StringUtils.isNotBlank(metricFieldStr)) {
                        metricFields = SerializationUtils.deSerializeFromBase64(metricFieldStr);
                    }
                    DynamicObject[] rows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
                    for (DynamicObject row : rows) {
                        String field = row.getString(ENTRYENTITY_VALUE).split("\\|")[0];
                        if (row.getBoolean(ISAPPEAR)) {
                            if (metricFields.contains(field)) {
                                returnFields.add(field);
                            } else {
                                txtFields.add(field);
                            }
                        }
                    }
                }
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("请检查数据来源选项是否正确。",
                        "VDataFormulaUtils_1", "fi-bcm-business", new Object[0]));
        }
        // The radio value is read only when the control exists. "1" selects NONE, and everything
        // else selects ROOT.
        String defaultCondition = formView.getControl(DEF_CONDITION) == null ? ROOT :
                "1".equals(formView.getModel().getValue(DEF_CONDITION).toString()) ? NONE : ROOT;
        // Aggregation is taken from the form only for multi-value formulas. Single formulas keep
        // false.
        if (!singleFormula) {
            isAgg = (boolean) formView.getModel().getValue("is_sum");
        }
        // 处理条件变量中多选F7对应的缓存值，作为条件
        if (ctxMap != null && !ctxMap.isEmpty()) {
            // In every dimension row whose dimension appears in the context map, the number of
            // each selected member is overwritten with the context value. The analysis overload of
            // parseFormula fills only members whose number is empty.
            for (VDataRowVo conditionVo : conditionVos) {
                if (conditionVo instanceof VDataDimNodeVo) {
                    MultiF7Results f7Results = ((VDataDimNodeVo) conditionVo).getMultiF7Results();
                    if (f7Results != null) {
                        f7Results.getList().forEach(e -> {
                            if (ctxMap.containsKey(conditionVo.getDimNum())) {
                                e.setNumber(ctxMap.get(conditionVo.getDimNum()));
                            }
                        });
                    }
                }
            }
        }
        return new VDataFormulaVo(singleFormula, vDataTypeEnum, modelNum, extNum,
                defaultCondition, conditionVos, returnFields, txtFields, isAgg);
    }

    /**
     * 表格 -> view
     * 数据源转化成被视图识别的值 shortNumber
     *
     * @param fieldRows     表格数据行
     * @param vDataTypeEnum 类型
     * @param cube          体系
     * @return VDataRowVo
     */
    private static List<VDataRowVo> getVDataRowVos(IFormView formView, DynamicObject[] fieldRows,
                                                   VDataTypeEnum vDataTypeEnum, boolean isSingleFormula, String cube) {
        // Turns grid rows into condition row VOs. A row's field value has the form "field|kind":
        // the part before "|" is the field or dimension number, and the kind suffix picks the VO
        // class.
        List<VDataRowVo> vDataRowVos = new ArrayList<>(fieldRows.length);

        Map<String, String> map = new HashMap<>(16);
        // CM-type models map full dimension numbers to short numbers, plus SourceEntity to SE. EB
        // maps its dimension numbers to short numbers from the selected EB model. ISC and EPM need
        // no map.
        if (vDataTypeEnum == VDataTypeEnum.RPT || vDataTypeEnum == VDataTypeEnum.CM
                || vDataTypeEnum == VDataTypeEnum.CM_ETX) {
            MemberReader.getDimensionShortNumber2NumberMap(cube).forEach((k, v) -> {
                map.put(v, k);
            });
            map.put(SOURCEENTITY, SE);
        } else if (vDataTypeEnum == VDataTypeEnum.EB) {
            List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(cube,
                    ((DynamicObject) formView.getModel().getValue("ebmodelsel")).getString(NUMBER));
            ebDimVos.forEach(e -> {
                map.put(e.getNumber(), e.getShortNumber());
            });
        }
        // Rows that are not in the map keep their original number through getOrDefault.
        for (DynamicObject fieldRow : fieldRows) {
            VDataRowVo vDataRowVo;
            String nodeId = fieldRow.getString(ENTRYENTITY_VALUE);
            String dimNum = fieldRow.getString(ENTRYENTITY_VALUE).split("\\|")[0];
            if (vDataTypeEnum == VDataTypeEnum.ISC) {
                vDataRowVo = new VDataIntegrateVo();
                vDataRowVo.setNumber(dimNum);
                vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
            } else if (vDataTypeEnum == VDataTypeEnum.EPM) {
                vDataRowVo = new VDataVoucherVo();
                vDataRowVo.setNumber(dimNum);
                vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
            } else if (vDataTypeEnum == VDataTypeEnum.EB) {
                vDataRowVo = new VDataEBVo();
                vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                vDataRowVo.setDimNum(dimNum);
                vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
                // Only the name and number kinds mark an EB row as a property row, and the kind
                // itself becomes the property.
                if (nodeId.endsWith("|name") || nodeId.endsWith("|number")) {
                    ((VDataEBVo) vDataRowVo).setProperty(nodeId.split("\\|")[1]);
                }
            } else {
                // A "|dim" row is a member selection. A float row's condition is "@" plus its
                // mapping dimension number. Otherwise the cached JSON list is both the condition
                // and, parsed, the MultiF7Results.
                if (nodeId.endsWith("|" + DIM)) {
                    vDataRowVo = new VDataDimNodeVo();
                    vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                    vDataRowVo.setDimNum(dimNum);
                    if (fieldRow.getBoolean(ENTRYENTITY_ISFLOAT)) {
                        vDataRowVo.setCondition("@" + fieldRow.getDynamicObject(ENTRYENTITY_MAPPING).getString(NUMBER));
                    } else {
                        String cache = formView.getPageCache().get(MULTI_F7 + fieldRow.getString(ENTRYENTITY_VALUE));
                        vDataRowVo.setCondition(cache);
                        ((VDataDimNodeVo) vDataRowVo).setMultiF7Results(transCacheToObj(cache));
                    }
                } else if (nodeId.endsWith("|" + NAME) || nodeId.endsWith("|" + NUMBER)
                        || nodeId.endsWith("|" + PROPERTY)) {
                    vDataRowVo = new VDataPropertyVo();
                    vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                    vDataRowVo.setDimNum(dimNum);
                    ((VDataPropertyVo) vDataRowVo).setProperty(fieldRow.getString(ENTRYENTITY_VALUE).split("\\|")[1]);
                    vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
                } else {
                    vDataRowVo = new VDataIntegrateVo();
                    vDataRowVo.setNumber(dimNum);
                    vDataRowVo.setCondition(fieldRow.getString(ENTRYENTITY_CONDITION));
                }
            }
            // A single formula records the float flag and a multi-value formula records the show
            // flag. The float check below then sets float again for every float row in either
            // mode.
            if (isSingleFormula) {
                vDataRowVo.setFloat(fieldRow.getBoolean(ENTRYENTITY_ISFLOAT));
            } else {
                vDataRowVo.setShow(fieldRow.getBoolean(ISAPPEAR));
            }
            // For a float row the mapping is stored as the mapping dimension's short number when
            // the model at KEY_MODEL_ID has one, otherwise as its full number. The custom
            // parameter must be present, because it is unboxed to long.
            if (fieldRow.getBoolean(ENTRYENTITY_ISFLOAT)) {
                vDataRowVo.setFloat(true);
                long modelId = (long) formView.getFormShowParameter().getCustomParam("KEY_MODEL_ID");
                Map<String, String> numToShort = new HashMap<>(16);
                Map<String, String> curMap = MemberReader.getDimensionShortNumber2NumberMap(
                        MemberReader.findModelNumberById(modelId));
                curMap.forEach((k, v) -> {
                    numToShort.put(v, k);
                });
                vDataRowVo.setFloatMapping(numToShort.getOrDefault(fieldRow.getDynamicObject(ENTRYENTITY_MAPPING)
                        .getString(NUMBER), fieldRow.getDynamicObject(ENTRYENTITY_MAPPING).getString(NUMBER)));
            }
            vDataRowVos.add(vDataRowVo);
        }
        return vDataRowVos;
    }

    /**
     * Gives the comma-joined return fields for the form's source, or "" when the source is
     * unknown. It mirrors parseFormulaFromView, except that for multi-value ISC and EPM formulas
     * only shown metric fields are listed and text fields are left out.
     */
    public static String getReturnField(IFormView formView, boolean singleFormula) {
        String type = (String) formView.getModel().getValue(SOURCE);
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(type);
        String appear = "";
        if (sourceTypeEnum != null) {
            switch (sourceTypeEnum) {
                case MERGE_MODEL:
                    if ((Boolean) formView.getModel().getValue(ISEXT)) {
                        if (singleFormula) {
                            appear = formView.getModel().getValue(RETURN_VALUE).toString();
                        } else {
                            appear = formView.getModel().getEntryEntity(ENTRYENTITY).stream()
                                    .filter(d -> d.getBoolean(ISAPPEAR) && d.getString(ENTRYENTITY_VALUE).endsWith(EXT))
                                    .map(d -> d.getString(ENTRYENTITY_VALUE).split("\\|")[0])
                                    .collect(Collectors.joining(","));
                        }
                    } else {
                        appear = F_MONEY;
                    }
                    break;
                case RPT_MODEL:
                case EB_MODEL:
                    appear = F_MONEY;
                    break;
                case ISC_METADATA:
                case EPM_DATAMANAGE:
                    if (singleFormula) {
                        appear = formView.getModel().getValue(RETURN_VALUE).toString();
                    } else {
                        Set<String> metricFields = new HashSet<>(16);
                        String metricFieldStr = formView.getPageCache().getBigObject("metricField");
                        if (StringUtils.isNotBlank(metricFieldStr)) {
                            metricFields = SerializationUtils.deSerializeFromBase64(metricFieldStr);
                        }
                        DynamicObject[] rows = ((EntryGrid) formView.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
                        List<String> apperCols = new ArrayList<>(16);
                        for (DynamicObject row : rows) {
                            String field = row.getString(ENTRYENTITY_VALUE).split("\\|")[0];
                            if (row.getBoolean(ISAPPEAR)) {
                                if (metricFields.contains(field)) {
                                    apperCols.add(field);
                                }
                            }
                        }
                        appear = String.join(",", apperCols);
                    }
                    break;
                default:
                    break;
            }
        }
        return appear;
    }

    /**
     * 从公式服务获得结果
     *
     * @param previewFormula JSONObject字符串格式
     * @return Object
     */
    public static Object getDataResult(String previewFormula) {
        // Calls getResult on the remote formula service with the preview formula text. Only a
        // Boolean false "ret" counts as failure and throws the service message, or a default text
        // when there is none. In every other case "result" is returned as it is.
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far",
                FormulaMsService, "getResult", new Object[]{previewFormula});
        if (res.get("ret") instanceof Boolean && !(Boolean) res.get("ret")) {
            throw new KDBizException(res.get("msg") == null ? ResManager.loadKDString("公式解析异常。", "VDataFormulaUtils_3",
                    "fi-bcm-business", new Object[0]) : res.get("msg").toString());
        }
        return res.get("result");
    }

    public static Object getDataResultWithTip(String previewFormula, IFormView formView) {
        // Same call as getDataResult, but a failure is shown as a tip on the form and "result" is
        // still returned, which may be null.
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far",
                FormulaMsService, "getResult", new Object[]{previewFormula});
        if (res.get("ret") instanceof Boolean && !(Boolean) res.get("ret")) {
            formView.showTipNotification(
                    res.get("msg") == null ? ResManager.loadKDString("公式解析异常。", "VDataFormulaUtils_3",
                            "fi-bcm-business", new Object[0]) : res.get("msg").toString());
        }
        return res.get("result");
    }

    /**
     * 解析字符串，封装成 model
     */
    public static VDataFormulaVo parseFormula(String formula) {
        // A parse error is only logged, so the caller gets null. When the parsed list holds
        // several fetch formulas, each one is converted and the last one wins.
        Pair<String, List<IFormula>> pair = null;
        VDataFormulaVo formulaVo = null;
        try {
            ExpressParser parser = new ExpressParser();
            pair = parser.parse(formula, new EncoderService());
        } catch (Exception ex) {
            log.error("vdata formula parse error:" + formula);
        }

        if (pair != null) {
            List<IFormula> formulas = new ArrayList<>(pair.p2);
            for (IFormula iformula : formulas) {
                if (iformula instanceof VDataFormula) {
                    // A single-value fetch formula carries five parameters in the order source,
                    // model, default condition, condition and return fields.
                    ParamList paramList = iformula.getParamList();
                    String source = paramList.get(0).toString();
                    String model = paramList.get(1).toString();
                    String defaultValue = paramList.get(2).toString();
                    String condition = paramList.get(3).toString();
                    String returnValue = paramList.get(4).toString();
                    formulaVo = parseVDataParam(source, model, defaultValue, condition, returnValue);
                } else if (iformula instanceof VSDataFormula) {
                    // A multi-value fetch formula carries six parameters: source, model,
                    // condition, return fields, extra fields, and the aggregation flag as text.
                    ParamList paramList = iformula.getParamList();
                    String source = paramList.get(0).toString();
                    String model = paramList.get(1).toString();
                    String condition = paramList.get(2).toString();
                    String backNum = paramList.get(3).toString();
                    String backExt = paramList.get(4).toString();
                    boolean agg = Boolean.parseBoolean(paramList.get(5).toString());
                    formulaVo = parseVSDataParam(source, model, condition, backNum, backExt, agg);
                }
            }
        }
        return formulaVo;
    }

    /**
     * 解析单值取数参数
     */
    public static VDataFormulaVo parseVDataParam(String type, String modelNum, String defaultCon,
                                                 String condition, String returnField) {
        // Turns single-value formula parameters into a VDataFormulaVo marked single, with no text
        // fields and no aggregation. The model argument may carry the extension after the first
        // comma, e.g. "M1,E1" gives model M1 and extension E1, and "M1,E1,X" gives extension
        // "E1,X".
        VDataTypeEnum vDataTypeEnum = VDataTypeEnum.getVDataTypeByType(type);
        String selModelNum = modelNum;
        String extNum = "";
        if (modelNum.contains(",")) {
            selModelNum = modelNum.split(",")[0];
            extNum = modelNum.substring(modelNum.indexOf(",") + 1);
        }
        List<VDataRowVo> conditionVos = getConditionVo(vDataTypeEnum, selModelNum, extNum, condition);
        // The return fields come from a fixed-size list, so they cannot grow later.
        List<String> fields = Arrays.asList(returnField.split(","));
        return new VDataFormulaVo(true, vDataTypeEnum, selModelNum, extNum,
                defaultCon, conditionVos, fields, Collections.emptyList(), false);
    }

    /**
     * 视图解析 vs
     */
    public static VDataFormulaVo parseVSDataParam(String type, String modelNum, String condition,
                                                  String backNum, String backExt, boolean agg) {
        // Multi-value counterpart of parseVDataParam. There is no default condition; backNum gives
        // the return fields and backExt the text fields.
        VDataTypeEnum vDataTypeEnum = VDataTypeEnum.getVDataTypeByType(type);
        String selModelNum = modelNum;
        String extNum = "";
        if (modelNum.contains(",")) {
            selModelNum = modelNum.split(",")[0];
            extNum = modelNum.substring(modelNum.indexOf(",") + 1);
        }
        List<VDataRowVo> propertyVo = getVsRowVo(vDataTypeEnum, selModelNum, extNum, condition, backNum, backExt);
        return new VDataFormulaVo(false, vDataTypeEnum, selModelNum, extNum, null,
                propertyVo, getStrList(backNum), getStrList(backExt), agg);
    }

    /**
     * Builds condition rows for a multi-value formula. Each chunk's column must exist in the
     * model's column map, or the parse fails. A row is marked shown when its field is listed among
     * either kind of returned field.
     */
    private static List<VDataRowVo> getVsRowVo(VDataTypeEnum vDataTypeEnum, String modelNum, String extNum,
                                               String filterStr, String backNum, String backExt) {
        List<VDataRowVo> propertyVos = new ArrayList<>(10);
        Map<String, String> filterChunks = resolveFilterChunks(filterStr);
        Map<String, ColumnInfoVo> colsMapInfo = getColumnMap(vDataTypeEnum, modelNum, extNum);
        Set<String> returnFields = getStrSet(backNum);
        returnFields.addAll(getStrSet(backExt));
        for (Map.Entry<String, String> entry : filterChunks.entrySet()) {
            String sourcePrefix = entry.getKey();
            String sourceSuffix = entry.getValue();
            // 先判断属性类型
            Pair<String, String> propertyPrefix = getPropertyPrefix(vDataTypeEnum, sourcePrefix);
            ColumnInfoVo columnInfoVo = colsMapInfo.get(propertyPrefix.p1);
            if (null == columnInfoVo) {
                throw new KDBizException(ResManager.loadKDString("公式解析异常。", "VDataFormulaUtils_0",
                        "fi-bcm-business", new Object[0]));
            }
            if (VDataTypeEnum.ISC == vDataTypeEnum) {
                VDataIntegrateVo rowVo = new VDataIntegrateVo();
                rowVo.setNumber(propertyPrefix.p1);
                // For ISC and EPM the condition is the text between the first "{" and the next
                // "}", and the filters are parsed from the full suffix.
                rowVo.setCondition(StringUtils.substringBetween(sourceSuffix, LEFT_BRACKET, RIGHT_BRACKET));
                rowVo.setFilters(getDatasetFilterVos(sourceSuffix));
                rowVo.setShow(returnFields.contains(propertyPrefix.p1));
                propertyVos.add(rowVo);
            } else if (vDataTypeEnum == VDataTypeEnum.EPM) {
                VDataVoucherVo vDataRowVo = new VDataVoucherVo();
                vDataRowVo.setNumber(propertyPrefix.p1);
                vDataRowVo.setCondition(StringUtils.substringBetween(sourceSuffix, LEFT_BRACKET, RIGHT_BRACKET));
                vDataRowVo.setFilters(getDatasetFilterVos(sourceSuffix));
                vDataRowVo.setShow(returnFields.contains(propertyPrefix.p1));
                propertyVos.add(vDataRowVo);
            } else if (vDataTypeEnum == VDataTypeEnum.EB) {
                VDataEBVo rowVo = new VDataEBVo();
                rowVo.setNumber(columnInfoVo.getShortNumber());
                rowVo.setDimNum(columnInfoVo.getNumber());
                String cond = replaceQuotation(sourceSuffix);
                rowVo.setCondition(cond);
                // An EB row floats when its suffix contains "@". The mapping is the suffix with
                // every "@" removed, so "@Entity" maps to Entity.
                rowVo.setFloat(sourceSuffix.contains("@"));
                if (rowVo.isFloat()) {
                    rowVo.setFloatMapping(StringUtils.remove(sourceSuffix, "@"));
                }
                if (isProperty(sourcePrefix, columnInfoVo)) {
                    rowVo.setProperty(propertyPrefix.p2);
                }
                propertyVos.add(rowVo);
            } else {
                // For CM-type models, a property chunk becomes a property filter row. Any other
                // chunk becomes a member multi-select row for its dimension.
                if (isProperty(sourcePrefix, columnInfoVo)) {
                    propertyVos.add(getPropertyVo(sourceSuffix, propertyPrefix, modelNum));
                } else {
                    // 构造多选F7
                    propertyVos.add(buildDim(sourcePrefix, sourceSuffix, modelNum));
                }
            }
        }
        return propertyVos;
    }

    /**
     * A blank string gives an empty but growable list. Commas split the rest, and String.split
     * drops trailing empty parts, so "a,b," gives [a, b].
     */
    private static List<String> getStrList(String str) {
        List<String> result = new ArrayList<>(16);
        if (StringUtils.isBlank(str)) {
            return result;
        }
        result.addAll(Arrays.asList(str.split(",")));
        return result;
    }

    /**
     * Like getStrList but removes duplicates. Used to test whether a field is returned.
     */
    private static Set<String> getStrSet(String str) {
        Set<String> result = new HashSet<>(16);
        if (StringUtils.isBlank(str)) {
            return result;
        }
        result.addAll(Arrays.asList(str.split(",")));
        return result;
    }

    /**
     * Builds condition rows for a single-value formula from the condition string. It differs from
     * getVsRowVo in three ways: conditions go through replaceQuotation, ISC and EPM rows may float
     * on "@", and only ISC rows get parsed filters.
     */
    public static List<VDataRowVo> getConditionVo(VDataTypeEnum vDataTypeEnum, String modelNum,
                                                  String extNum, String filterStr) {
        List<VDataRowVo> propertyVos = new ArrayList<>(10);
        Map<String, String> filterChunks = resolveFilterChunks(filterStr);
        Map<String, ColumnInfoVo> colsMapInfo = getColumnMap(vDataTypeEnum, modelNum, extNum);
        for (Map.Entry<String, String> entry : filterChunks.entrySet()) {
            String sourcePrefix = entry.getKey();
            String sourceSuffix = entry.getValue();
            // 先判断属性类型
            Pair<String, String> propertyPrefix = getPropertyPrefix(vDataTypeEnum, sourcePrefix);
            ColumnInfoVo columnInfoVo = colsMapInfo.get(propertyPrefix.p1);
            // An unknown column aborts the parse and names the column in the message.
            if (null == columnInfoVo) {
                throw new KDBizException(String.format(ResManager.loadKDString("条件字段%s不存在。",
                        "VDataFormulaUtils_2", "fi-bcm-business", new Object[0]), propertyPrefix.p1));
            }
            if (VDataTypeEnum.ISC == vDataTypeEnum || vDataTypeEnum == VDataTypeEnum.EPM) {
                VDataRowVo rowVo = VDataTypeEnum.ISC == vDataTypeEnum
                        ? new VDataIntegrateVo() : new VDataVoucherVo();
                rowVo.setNumber(propertyPrefix.p1);
                String cond = replaceQuotation(sourceSuffix);
                rowVo.setCondition(cond);
                rowVo.setFloat(sourceSuffix.contains("@"));
                if (rowVo.isFloat()) {
                    rowVo.setFloatMapping(StringUtils.remove(sourceSuffix, "@"));
                }
                if (rowVo instanceof VDataIntegrateVo) {
                    ((VDataIntegrateVo) rowVo).setFilters(getDatasetFilterVos(sourceSuffix));
                }
                propertyVos.add(rowVo);
            } else if (VDataTypeEnum.EB == vDataTypeEnum) {
                VDataEBVo rowVo = new VDataEBVo();
                rowVo.setNumber(columnInfoVo.getShortNumber());
                rowVo.setDimNum(columnInfoVo.getNumber());
                String cond = replaceQuotation(sourceSuffix);
                rowVo.setCondition(cond);
                rowVo.setFloat(sourceSuffix.contains("@"));
                if (rowVo.isFloat()) {
                    rowVo.setFloatMapping(StringUtils.remove(sourceSuffix, "@"));
                }
                if (isProperty(sourcePrefix, columnInfoVo)) {
                    rowVo.setProperty(propertyPrefix.p2);
                }
                propertyVos.add(rowVo);
            } else {
                // For CM-type property rows, the unquoted condition text is stored along with the
                // filters built by getPropertyVo.
                if (isProperty(sourcePrefix, columnInfoVo)) {
                    VDataRowVo vDataRowVo = getPropertyVo(sourceSuffix, propertyPrefix, modelNum);
                    vDataRowVo.setCondition(replaceQuotation(sourceSuffix));
                    propertyVos.add(vDataRowVo);
                } else {
                    // 构造多选F7
                    propertyVos.add(buildDim(sourcePrefix, sourceSuffix, modelNum));
                }
            }
        }
        return propertyVos;
    }

    /**
     * Lists the column keys each data type accepts. CM, RPT, CM_ETX and EB register both short and
     * full numbers, so a formula may use either. ISC registers properties and their "parent.child"
     * children with custom flag "3", which isProperty counts as a property. EPM registers detail
     * fields and uses id 0 when the detail id is not numeric.
     */
    private static Map<String, ColumnInfoVo> getColumnMap(VDataTypeEnum vDataTypeEnum, String modelNum, String extNum) {
        Map<String, ColumnInfoVo> map = new HashMap<>(16);
        switch (vDataTypeEnum) {
            case CM:
            case RPT:
                Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(
                        MemberReader.findModelNumberByShowNum(modelNum));
                for (Map.Entry<String, String> entry : shortMap.entrySet()) {
                    map.put(entry.getKey(), new ColumnInfoVo(entry.getValue(), entry.getKey(),
                            MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    // 全显示码也放进去
                    map.put(entry.getValue(), new ColumnInfoVo(entry.getValue(), entry.getKey(),
                            MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                }
                break;
            case EB:
                List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(modelNum, extNum);
                for (EbDimVo ebDimVo : ebDimVos) {
                    map.put(ebDimVo.getNumber(), new ColumnInfoVo(ebDimVo.getNumber(),
                            ebDimVo.getShortNumber(), ebDimVo.getMemberModel()));
                    // 短编码也放进去
                    map.put(ebDimVo.getShortNumber(), new ColumnInfoVo(ebDimVo.getNumber(),
                            ebDimVo.getShortNumber(), ebDimVo.getMemberModel()));
                }
                break;
            case ISC:
                for (IntegrateProperty item : getMetadataProperty(modelNum, extNum)) {
                    map.put(item.getPropNumber(), new ColumnInfoVo(null, item.getPropLabel(),
                            item.getPropNumber(), null, null, "3"));
                    if (!CollectionUtil.isEmpty(item.getChildPropertyList())) {
                        for (IntegrateProperty child : item.getChildPropertyList()) {
                            map.put(child.getPropNumber(), new ColumnInfoVo(null, child.getPropLabel(),
                                    child.getPropNumber(), null, null, "3"));
                        }
                    }
                }
                break;
            case EPM:
                EPMDataVo epmDataModel = VDataFormulaServiceHelper.getEPMDataModel(extNum, modelNum);
                for (EPMDataDetailVo detail : epmDataModel.getDetails()) {
                    map.put(detail.getField(),
                            new ColumnInfoVo(NumberUtils.isNumber(detail.getId()) ? LongUtil.toLong(detail.getId()) : 0L,
                                    detail.getLabel(), detail.getField(), null, null, "5"));
                }
                break;
            case CM_ETX:
                Map<String, String> shortMap2 = MemberReader.getDimensionShortNumber2NumberMap(
                        MemberReader.findModelNumberByShowNum(modelNum));
                for (Map.Entry<String, String> entry : shortMap2.entrySet()) {
                    map.put(entry.getKey(), new ColumnInfoVo(entry.getValue(), entry.getKey(),
                            MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    // 全显示码也放进去
                    map.put(entry.getValue(), new ColumnInfoVo(entry.getValue(), entry.getKey(),
                            MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    // The Entity dimension is also registered under SE and SourceEntity, so
                    // source-entity conditions resolve to the same column.
                    if ("Entity".equals(entry.getValue())) {
                        map.put(SE, new ColumnInfoVo(entry.getValue(), entry.getKey(),
                                MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                        map.put(SOURCEENTITY, new ColumnInfoVo(entry.getValue(), entry.getKey(),
                                MemberReader.getEntityNumberByDim(modelNum, entry.getValue())));
                    }
                }
                String selectFields = ID;
                // The extension model is found by its number within the model, and its extension
                // fields are added as columns of bcm_structofextend. No match adds no fields, and
                // only the first match is read.
                QFBuilder qfBuilder = new QFBuilder("number", "=", extNum)
                        .add("model", "=", MemberReader.findModelIdByShowNum(modelNum));
                DynamicObjectCollection query = QueryServiceHelper.query(
                        "bcm_extendsmodel", selectFields, qfBuilder.toArray());
                ExtendsModel extendsModel = query.isEmpty() ? null : new ExtendsModel(
                        query.get(0).getLong(ID));
                if (extendsModel != null) {
                    extendsModel.getExtFieldEntry().forEach(p -> {
                        map.put(p.getExtField().getNumber(),
                                new ColumnInfoVo(p.getExtField().getNumber(),
                                        p.getExtField().getNumber(), "bcm_structofextend"));
                    });
                }
                break;
            default:
                break;
        }
        return map;
    }

    /**
     * 构造多选F7
     *
     * @param sourcePrefix  前缀
     * @param sourceSuffix  后缀
     * @param modelNum      模型
     * @return 维度vo
     */
    private static VDataDimNodeVo buildDim(String sourcePrefix, String sourceSuffix, String modelNum) {
        // Builds a member multi-select row from a dimension prefix and a member list suffix. The
        // prefix is unescaped. Commas outside square brackets become ";" and the brackets are
        // dropped, so "[a,b],c" becomes "a,b;c". An outer "{...}" is stripped before the items are
        // split on both "," and ";".
        String handlePrefix = getDecodeStr(sourcePrefix);
        String handleSuffix = handleExpression(sourceSuffix);
        String selModelNum = MemberReader.findModelNumberByShowNum(modelNum);
        VDataDimNodeVo dimVo = getDimVo(handlePrefix, handleSuffix, selModelNum);
        dimVo.setCondition(handleSuffix);
        if (handleSuffix.startsWith(LEFT_BRACKET) && handleSuffix.endsWith(RIGHT_BRACKET)) {
            handleSuffix = handleSuffix.substring(1, handleSuffix.length() - 1);
        }
        String[] splits = handleSuffix.split(",");
        MultiF7Results f7Results = new MultiF7Results();
        for (String temp : splits) {
            for (String temp1 : temp.split(";")) {
                String[] split = temp1.split("\\.");
                RangeEnum rangeItem = RangeEnum.VALUE_10;
                String value = split[0];
                // An item with "@" makes the row float, and the text after "@" becomes the mapping
                // dimension. The item adds no member.
                if (value.contains("@")) {
                    dimVo.setFloat(true);
                    dimVo.setFloatMapping(value.substring(value.indexOf("@") + 1));
                } else {
                    // When the last dot part names a RangeEnum, it is taken as the range and
                    // removed from the member number. Otherwise the whole item is the member
                    // number with range VALUE_10.
                    if (RangeEnum.getRangeByNumber(split[split.length - 1]) != null) {
                        rangeItem = RangeEnum.getRangeByNumber(split[split.length - 1]);
                        value = temp1.substring(0, temp1.lastIndexOf("."));
                    } else {
                        value = temp1;
                    }
                    MultiF7Result mp = new MultiF7Result();
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(selModelNum,
                            dimVo.getDimNum(), value);
                    // The first member not found ends the parse. The row keeps only the members
                    // found so far, and its condition becomes the stripped suffix.
                    if (node == IDNumberTreeNode.NotFoundTreeNode) {
                        dimVo.setCondition(handleSuffix);
                        dimVo.setMultiF7Results(f7Results);
                        return dimVo;
                    }
                    mp.setId(node.getId());
                    mp.setName(node.getName());
                    mp.setScope(rangeItem.getValue());
                    mp.setNumber(node.getNumber());
                    f7Results.addMultiResultSet(mp);
                }
            }
        }
        dimVo.setMultiF7Results(f7Results);
        return dimVo;
    }

    /**
     * Removes one leading "[" and one trailing "]", so "[Account]" gives Account. Inner brackets
     * stay.
     */
    private static String removeSquareBrackets(String key) {
        return key.replaceAll("^\\[|]$", "");
    }

    /**
     * Joins a backslash-escaped character as a literal, drops square brackets, and turns commas
     * outside brackets into ";". A trace of "[a,b],c": the comma inside the brackets is kept and
     * the outer one becomes ";", giving "a,b;c".
     */
    private static String handleExpression(String suffix) {
        StringBuilder sb = new StringBuilder();
        boolean inSquareBrackets = false;
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c == '\\' && i < suffix.length() - 1) {
                // 跳过转义符并将下一个字符直接追加到结果中
                i++;
                sb.append(suffix.charAt(i));
            } else if (c == '[') {
                inSquareBrackets = true;
            } else if (c == ']') {
                inSquareBrackets = false;
            } else if (c == ',' && !inSquareBrackets) {
                sb.append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 去掉中括号
     *
     * @param key key
     * @return 维度number
     */
    private static String getDecodeStr(String key) {
        // Turns a bracketed key into a plain number. Escaped characters are kept and unescaped
        // syntax characters are dropped. "[A\.B]" gives "A.B", and "[A.B]" gives "AB".
        String removeSquareBrackets = removeSquareBrackets(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < removeSquareBrackets.length(); i++) {
            char c = removeSquareBrackets.charAt(i);
            if (c == '\\' && i < removeSquareBrackets.length() - 1) {
                // 跳过转义符并将下一个字符直接追加到结果中
                i++;
                sb.append(removeSquareBrackets.charAt(i));
            } else if (!SYSTEM_KEYS.contains(String.valueOf(c))) {
                // 处理非特殊字符
                sb.append(removeSquareBrackets.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * 判断是否属性， 不解析转义 如 A\.B.Name
     *
     * @param key key
     * @return true or false
     */
    private static boolean isProperty(String key, ColumnInfoVo columnInfoVo) {
        // A key wrapped in brackets with an unescaped "." in it is a property, e.g.
        // "[Account.name]". "[A\.B]" is not, because the escaped dot is skipped. Failing that, the
        // column's custom flag "2" or "3" decides.
        if (key.startsWith("[") && key.endsWith("]")) {
            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == '.') {
                    return true;
                }
            }
        }
        return (columnInfoVo.getCustom() != null
                && (columnInfoVo.getCustom().equals("2") || columnInfoVo.getCustom().equals("3")));
    }

    /**
     * 处理成datasetFilters
     *
     * @param sourceSuffix 路径
     * @return VDataFilterVos
     */
    private static List<VDataFilterVo> getDatasetFilterVos(String sourceSuffix) {
        // Turns a condition suffix into filter VOs. dealSourceSuffix first escapes syntax
        // characters inside values, then handleConditions splits the suffix into value and
        // operator pairs. Empty values are skipped, and a value with no mapped operator aborts the
        // parse.
        List<VDataFilterVo> filterVos = new ArrayList<>(12);
        sourceSuffix = dealSourceSuffix(sourceSuffix);
        List<Pair<String, String>> conditions = handleConditions(sourceSuffix);
        for (Pair<String, String> condition : conditions) {
            if (StringUtils.isNotEmpty(condition.p1)) {
                if (StringUtils.isEmpty(condition.p2)) {
                    throw new KDBizException(ResManager.loadKDString("公式解析异常。",
                            "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
                }
                filterVos.add(new VDataFilterVo(condition.p2, condition.p1));
            }
        }
        return filterVos;
    }

    /**
     * Works only on suffixes wrapped in "{...}". After an operator, any syntax or operator
     * character in the value gets a backslash, so it is read literally later. A comma followed by
     * a new operator ends the value; other commas are escaped. "{=a.b,>c}" gives "{=a\.b,>c}",
     * while "{=a,b}" gives "{=a\,b}". The last character is appended unchanged.
     */
    public static String dealSourceSuffix(String sourceSuffix) {
        if (sourceSuffix.trim().startsWith(LEFT_BRACKET) && sourceSuffix.trim().endsWith(RIGHT_BRACKET)) {
            sourceSuffix = sourceSuffix.substring(1, sourceSuffix.length() - 1);
            StringBuilder sb = new StringBuilder();
            sb.append(LEFT_BRACKET);
            boolean isIn = false;
            for (int i = 0; i < sourceSuffix.length() - 1; i++) {
                String cur = String.valueOf(sourceSuffix.charAt(i));
                String next = String.valueOf(sourceSuffix.charAt(i + 1));
                // An operator begins a value when no value is open yet and it does not form a
                // two-character operator with the next character.
                if (OPERATOR_KEYS.contains(cur) && (!OPERATOR_KEYS.contains(next)
                        || !OPERATOR_KEYS.contains(cur + next)) && !isIn) {
                    isIn = true;
                    sb.append(cur);
                } else if (isIn && !OPERATOR_KEYS.contains(next)) {
                    if (SYSTEM_KEYS.contains(cur) || OPERATOR_KEYS.contains(cur)) {
                        sb.append("\\").append(cur);
                    } else {
                        sb.append(cur);
                    }
                } else if (isIn && cur.equals(",")) {
                    isIn = false;
                    sb.append(",");
                } else {
                    sb.append(cur);
                }
            }
            sb.append(sourceSuffix.charAt(sourceSuffix.length() - 1));
            sb.append(RIGHT_BRACKET);
            sourceSuffix = sb.toString();
        }
        return sourceSuffix;
    }

    /**
     * 拆分出条件值和对应的比较符
     */
    public static List<Pair<String, String>> handleConditions(String suffix) {
        // Splits a suffix into (value, query operator) pairs. In "{...}" operators set the
        // comparison, and commas end a value. Without braces only commas split, and each value is
        // mapped through signs with no operator, giving "in". A trace of "{=a\.b,>c}" gives (a.b,
        // =) and (c, >). Unescaped syntax characters are dropped.
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> filters = new ArrayList<>(12);
        boolean inSquareBrackets = false;
        boolean singleFilters = true;
        if (suffix.startsWith(LEFT_BRACKET) &&
                suffix.endsWith(RIGHT_BRACKET)) {
            singleFilters = false;
        }
        String calType = "";
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c == '\\' && i < suffix.length() - 1) {
                // 跳过转义符并将下一个字符直接追加到结果中
                i++;
                sb.append(suffix.charAt(i));
            } else if (c == '{') {
                inSquareBrackets = true;
            } else if (c == '}') {
                inSquareBrackets = false;
            } else if (OPERATOR_KEYS.contains(String.valueOf(c)) && inSquareBrackets) {
                calType = String.valueOf(c);
                // A two-character operator such as ">=" is checked, and the index is moved past
                // its second character.
                if (i < suffix.length() - 1 && OPERATOR_KEYS.contains(String.valueOf(suffix.charAt(i + 1)))) {
                    checkNextOperateKey(String.valueOf(c), String.valueOf(suffix.charAt(i + 1)));
                    calType += String.valueOf(suffix.charAt(++i));
                }
            } else if (c == ',' && (inSquareBrackets || singleFilters)) {
                filters.add(new Pair<>(sb.toString(), signs.get(calType)));
                calType = "";
                sb.setLength(0);
            } else if (!SYSTEM_KEYS.contains(String.valueOf(c))) {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            // The last value is added only when it is non-empty, so a trailing comma adds nothing.
            filters.add(new Pair<>(sb.toString(), signs.get(calType)));
        }
        return filters;
    }

    /**
     * 校验后一个操作符
     *
     * @param pre  pre
     * @param next next
     */
    private static void checkNextOperateKey(String pre, String next) {
        // Rejects a doubled operator such as "==" and any pair that is not a listed operator such
        // as "=>". Only "<>", ">=" and "<=" pass.
        if (StringUtils.equals(pre, next)) {
            throw new KDBizException(ResManager.loadKDString("公式解析异常。",
                    "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
        }
        if (!OPERATOR_KEYS.contains(pre + next)) {
            throw new KDBizException(ResManager.loadKDString("公式解析异常。",
                    "VDataFormulaUtils_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 构建属性实体类
     *
     * @param sourceSuffix   后缀
     * @param propertyPrefix 前缀Pair
     * @param modelNum       模型
     * @return VDataRowVo
     */
    private static VDataRowVo getPropertyVo(String sourceSuffix, Pair<String, String> propertyPrefix, String modelNum) {
        // Builds a property filter row. The dimension may be given by its short or its full
        // number: number gets the short form and dimNum the full form, each falling back to the
        // prefix itself. The property comes from the prefix's second part, and the filters come
        // from the suffix.
        VDataPropertyVo propertyVo = new VDataPropertyVo();
        String selModelNum = MemberReader.findModelNumberByShowNum(modelNum);
        List<VDataFilterVo> filterVos = getDatasetFilterVos(sourceSuffix);
        Map<String, String> numhSortMap = new HashMap<>(10);
        Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(selModelNum);
        shortMap.forEach((k, v) -> {
            numhSortMap.put(v, k);
        });
        propertyVo.setNumber(numhSortMap.getOrDefault(propertyPrefix.p1, propertyPrefix.p1));
        propertyVo.setDimNum(shortMap.getOrDefault(propertyPrefix.p1, propertyPrefix.p1));
        propertyVo.setFilters(filterVos);
        propertyVo.setProperty(propertyPrefix.p2);
        return propertyVo;
    }

    /**
     * Builds a dimension row without members. SE maps to the Entity dimension, and other prefixes
     * are translated both ways like getPropertyVo. A suffix starting with "@" marks the row as
     * float and names the mapping dimension.
     */
    private static VDataDimNodeVo getDimVo(String prefix, String handleSuffix, String modelNum) {
        VDataDimNodeVo dimNodeVo = new VDataDimNodeVo();
        Map<String, String> numhSortMap = new HashMap<>(10);
        Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        shortMap.forEach((k, v) -> {
            numhSortMap.put(v, k);
        });
        if (SE.equals(prefix)) {
            dimNodeVo.setNumber(SE);
            dimNodeVo.setDimNum("Entity");
        } else {
            dimNodeVo.setNumber(numhSortMap.getOrDefault(prefix, prefix));
            dimNodeVo.setDimNum(shortMap.getOrDefault(prefix, prefix));
        }
        if (handleSuffix.startsWith("@")) {
            dimNodeVo.setFloat(true);
            dimNodeVo.setFloatMapping(handleSuffix.substring(1, handleSuffix.length()));
        }
        return dimNodeVo;
    }

    /**
     * 获取prefix中的维度(字段)和属性部分, 支持转义
     * 中括号内最后一个"."之前为维度，之后为属性；没有属性时整体作为维度。
     * ISC_METADATA 类型存在"."时，整体作为字段返回。
     *
     * @param vDataTypeEnum 公式类型
     * @param prefix        前缀
     * @return Pair<String, String>
     */
    public static Pair<String, String> getPropertyPrefix(VDataTypeEnum vDataTypeEnum, String prefix) {
        // Worked cases: "[Account.name]" gives (Account, name). "[A\.B.name]" gives (A.B, name). A
        // key with no dot, such as "[Account]", gives (Account, Account). With two unescaped dots,
        // "[A.B.C]" gives (AB, C), because dots are not kept in the dimension part.
        String preDimNum = "";
        String tailFields = "";
        boolean inSQ = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (c == '\\' && i < prefix.length() - 1) {
                // 跳过转义符并将下一个字符直接追加到结果中
                i++;
                sb.append(prefix.charAt(i));
            } else if (c == '[') {
                inSQ = true;
            } else if (c == ']') {
                inSQ = false;
            } else if (c == '.' && inSQ) {
                preDimNum = sb.toString();
            } else if (!SYSTEM_KEYS.contains(String.valueOf(c))) {
                // 处理非特殊字符
                sb.append(prefix.charAt(i));
            }
        }
        // 维度之后的部分作为属性；前一部分没有获取到时，整体作为维度
        if (sb.length() > preDimNum.length()) {
            // The property is whatever was collected after the last dot, since sb keeps growing
            // past preDimNum.
            tailFields = sb.substring(preDimNum.length());
        }
        if (StringUtils.isEmpty(preDimNum)) {
            preDimNum = tailFields;
        } else {
            if (VDataTypeEnum.ISC == vDataTypeEnum) {
                String field = preDimNum + "." + tailFields;
                return Pair.onePair(field, field);
            }
        }
        return new Pair<>(preDimNum, tailFields);
    }

    /**
     * 将筛选条件表达式解析成map，按照转义解析处理
     * eg.
     * "[A.B.num]"  ->  [A.B.num] -> ""
     * "name.number"  ->  name -> "number"
     *
     * @param filterStr "[A.B.number]"
     * @return filter 表达式分解后的，key-value集合，比如：Account.Number
     */
    public static Map<String, String> resolveFilterChunks(String filterStr) {
        // Surrounding double quotes are removed first. Commas outside braces and brackets end a
        // chunk, a dot outside them splits its key from its value, and backslash escapes are kept
        // as written. "[Account].{=1001},Entity.{E1}" gives [Account] to {=1001} and Entity to
        // {E1}. Insertion order is kept, and a repeated key keeps only its last value.
        String realFilterStr = filterStr.replaceAll("^\"|\"$", "");
        Map<String, String> chunkMaps = new LinkedHashMap<>(12);
        char[] c = realFilterStr.toCharArray();
        int len = c.length;
        StringBuilder sb = new StringBuilder();
        StringBuilder head = new StringBuilder();
        StringBuilder tail = new StringBuilder();
        boolean inSquareBrackets = false;
        boolean inCurlyBraces = false;
        for (int i = 0; i < len; i++) {
            if (c[i] == '\\' && i < len - 1) {
                sb.append(c[i]).append(c[++i]);
            } else if (c[i] == '{') {
                sb.append(c[i]);
                inCurlyBraces = true;
            } else if (c[i] == '}') {
                sb.append(c[i]);
                inCurlyBraces = false;
            } else if (c[i] == '[') {
                sb.append(c[i]);
                inSquareBrackets = true;
            } else if (c[i] == ']') {
                sb.append(c[i]);
                inSquareBrackets = false;
            } else if (c[i] == '.' && !inCurlyBraces && !inSquareBrackets) {
                head.append(sb);
            } else if (c[i] == ',' && !inCurlyBraces && !inSquareBrackets) {
                boolean notEmpty = head.length() > 0;
                // Without a top-level dot, the whole chunk is the key and the value is empty. With
                // one, the value is the text collected after the head.
                chunkMaps.put(notEmpty ? head.toString() : sb.toString(),
                        notEmpty ? tail.append(sb.substring(head.toString().length())).toString() : tail.toString());
                sb.setLength(0);
                head.setLength(0);
                tail.setLength(0);
            } else {
                sb.append(c[i]);
            }
        }
        if (sb.length() > 0) {
            boolean notEmpty = head.length() > 0;
            chunkMaps.put(notEmpty ? head.toString() : sb.toString(),
                    notEmpty ? tail.append(sb.substring(head.toString().length())).toString() : tail.toString());
        }
        return chunkMaps;
    }


    /**
     * Returns the id of the record chosen for the form's source, or 0 when the source value is
     * unknown.
     */
    public static long getModelId(IFormView formView) {
        String type = (String) formView.getModel().getValue(SOURCE);
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(type);
        if (sourceTypeEnum == null) {
            return 0;
        }
        return ((DynamicObject) formView.getModel().getValue(sourceTypeEnum.getMark())).getLong(ID);
    }

    /**
     * 缓存值 -> obj
     */
    public static MultiF7Results transCacheToObj(String cache) {
        // Reads the JSON list saved for a multi-select field into MultiF7Results. Each element
        // supplies id, name, scope and number, and id and scope are parsed as numbers. A blank
        // cache gives an empty result.
        MultiF7Results multiF7Results = new MultiF7Results();
        if (!StringUtils.isBlank(cache)) {
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(cache, Map.class);
            for (Map<String, String> map : list) {
                MultiF7Result mp = new MultiF7Result();
                mp.setId(Long.parseLong(map.get(ID)));
                mp.setName(map.get("name"));
                mp.setScope(Integer.parseInt(map.get("scope")));
                mp.setNumber(map.get("number"));
                multiF7Results.addMultiResultSet(mp);
            }
        }
        return multiF7Results;
    }

    /**
     * 获取元数据模板的属性
     *
     * @param metadataType  类型
     * @param schemaNumber  元数据模板编码
     * @return 树形结构的属性
     */
    public static List<IntegrateProperty> getMetadataProperty(String metadataType, String schemaNumber) {
        // Loads a metadata schema's properties as a two-level tree. For entity metadata, each REF
        // property loads its referenced schema and gains children named "parent.child". A blank
        // type or schema number gives an empty list, and a missing schema throws.
        if (StringUtils.isBlank(metadataType)
                || StringUtils.isBlank(schemaNumber)) {
            return Collections.EMPTY_LIST;
        }
        QFilter filter = new QFilter(NUMBER, "=", schemaNumber);
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", new QFilter[]{filter});
        if (integrateObject == null) {
            throw new KDBizException(ResManager.loadKDString("%s关联的实体对象不存在。",
                    "VDataFormulaPlugin_8", "fi-bcm-formplugin", new Object[]{schemaNumber}));
        }
        DynamicObjectCollection entryentityCollection = integrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
        List<IntegrateProperty> integratePropertyList = Lists.newArrayListWithExpectedSize(entryentityCollection.size());
        // 不存在元数据模板关联对象的节点
        List<String> nodeExistFields = Lists.newArrayListWithExpectedSize(5);
        IntegrateProperty integrateProperty = null;
        for (DynamicObject propEntryEntity : entryentityCollection) {
            String propName = propEntryEntity.getString(PROP_NAME);
            String propLabel = propEntryEntity.getString(PROP_LABEL);
            String propDataType = propEntryEntity.getString(DATA_TYPE);
            String propDataSchema = propEntryEntity.getString(DATA_SCHEMA);
            // Only entity-type metadata expands references, and only by one level, since child
            // properties are not expanded further.
            if ("REF".equals(propDataType) && MetaDataTypeEnum.ENTITY.getType().equals(metadataType)) {
                DynamicObject childIntegrateObject = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema",
                        new QFilter[]{new QFilter(NUMBER, "=", propDataSchema)});
                if (childIntegrateObject != null) {
                    DynamicObjectCollection childEntryentityCollection = childIntegrateObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
                    List<IntegrateProperty> childIntegratePropertyList = Lists.newArrayListWithExpectedSize(childEntryentityCollection.size());
                    childEntryentityCollection.forEach(childPropEntryEntity -> {
                        String childPropName = childPropEntryEntity.getString(PROP_NAME);
                        String childPropLabel = childPropEntryEntity.getString(PROP_LABEL);
                        String childPropDataType = childPropEntryEntity.getString(DATA_TYPE);
                        String childdPropDataSchema = childPropEntryEntity.getString(DATA_SCHEMA);
                        String childField = propName + "." + childPropName;
                        IntegrateProperty childIntegrateProperty = new IntegrateProperty(
                                childField, childPropLabel, childPropDataType, childdPropDataSchema, null);
                        childIntegratePropertyList.add(childIntegrateProperty);
                    });
                    integrateProperty = new IntegrateProperty(
                            propName, propLabel, propDataType, propDataSchema, childIntegratePropertyList);
                } else {
                    // Missing referenced schemas are collected, and after the loop they are all
                    // reported in one exception.
                    nodeExistFields.add(propLabel);
                    integrateProperty = new IntegrateProperty(
                            propName, propLabel, propDataType, propDataSchema, null);
                }
            } else {
                integrateProperty = new IntegrateProperty(
                        propName, propLabel, propDataType, propDataSchema, null);
            }
            // 添加第一级节点
            integratePropertyList.add(integrateProperty);
        }
        if (!nodeExistFields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("%s关联的实体对象不存在。",
                    "VDataFormulaPlugin_8", "fi-bcm-formplugin", new Object[]{nodeExistFields.toString()}));
        }
        return integratePropertyList;
    }

    /**
     * Widens float rows into a multi-value query. A single formula without float rows comes back
     * unchanged. A float row whose mapping dimension is in dimMap becomes an integration row
     * filtered by the joined members, e.g. E1 and E2 give "E1,E2", and its number is added to the
     * text fields. The result is always multi-value and aggregated.
     */
    public static VDataFormulaVo transferMultiRow(VDataFormulaVo vDataFormulaVo, Map<String, JSONArray> dimMap) {
        if (vDataFormulaVo.isSingleFormula() && vDataFormulaVo.getColumnVos().stream().noneMatch(VDataRowVo::isFloat)) {
            return vDataFormulaVo;
        }
        List<String> returnFields = vDataFormulaVo.getReturnFields();
        List<VDataRowVo> rows = new ArrayList<>(10);
        List<String> backExt = new ArrayList<>(10);
        for (VDataRowVo columnVo : vDataFormulaVo.getColumnVos()) {
            if (columnVo.isFloat() && dimMap.containsKey(columnVo.getFloatMapping())) {
                VDataIntegrateVo integrateVo = new VDataIntegrateVo();
                integrateVo.setNumber(columnVo.getNumber());
                integrateVo.setShow(columnVo.isShow());
                JSONArray mems = dimMap.get(columnVo.getFloatMapping());
                // A key present with a null value drops the row completely.
                if (mems == null) {
                    continue;
                }
                List<String> memList = (List<String>) JSONArray.toJavaObject(mems, List.class);
                String conditionStr = String.join(",", memList);
                // An empty member list keeps the row's original condition.
                if (StringUtils.isEmpty(conditionStr)) {
                    integrateVo.setCondition(columnVo.getCondition());
                } else {
                    integrateVo.setCondition(conditionStr);
                }
                rows.add(integrateVo);
                backExt.add(columnVo.getNumber());
            } else {
                rows.add(columnVo);
            }
        }
        return new VDataFormulaVo(false, vDataFormulaVo.getType(),
                vDataFormulaVo.getModelNum(), vDataFormulaVo.getExtNum(),
                null, rows, returnFields, backExt, true);
    }

    /**
     * Keeps the text between the first "{" and the next "}" when both braces occur, then turns
     * doubled quotes into single ones, e.g. {=""x""} gives ="x".
     */
    public static String replaceQuotation(String sourceSuffix) {
        String sub = sourceSuffix;
        if (sourceSuffix.contains(LEFT_BRACKET) && sourceSuffix.contains(RIGHT_BRACKET)) {
            sub = StringUtils.substringBetween(sourceSuffix, LEFT_BRACKET, RIGHT_BRACKET);
        }
        return sub.replaceAll("\"\"", "\"");
    }

    /**
     * Checks access only for CM, CM_ETX and RPT formulas; other types pass unchecked. The model
     * must exist by its show number. Its id must then be among the user's limited models or the
     * models the user's role grants for the matching application, or an exception is thrown.
     */
    public static void hasPermission(VDataFormulaVo vDataFormulaVo) {
        if (vDataFormulaVo.getType() == VDataTypeEnum.CM || vDataFormulaVo.getType() == VDataTypeEnum.CM_ETX
                || vDataFormulaVo.getType() == VDataTypeEnum.RPT) {
            Long modelId = MemberReader.findModelIdByShowNum(vDataFormulaVo.getModelNum());
            if (modelId == null || modelId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在", "VDataFormulaPlugin_23",
                        "fi-bcm-formplugin", new Object[]{vDataFormulaVo.getModelNum()})));
            }
            if (vDataFormulaVo.getType() == VDataTypeEnum.CM || vDataFormulaVo.getType() == VDataTypeEnum.CM_ETX) {
                Set<Long> ids = new HashSet<>(16);
                ids.addAll(MemberPermHelper.getLimitedModelListByUser());
                ids.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                        "bcm_model", ApplicationTypeEnum.CM, "bcm_templatelist", "47150e89000000ac"));
                if (!ids.contains(modelId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("体系%s无权", "VDataFormulaPlugin_22",
                            "fi-bcm-formplugin", new Object[]{vDataFormulaVo.getModelNum()})));
                }
            } else if (vDataFormulaVo.getType() == VDataTypeEnum.RPT) {
                Set<Long> ids = new HashSet<>(16);
                ids.addAll(MemberPermHelper.getLimitedModelListByUser());
                ids.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                        "bcm_model", ApplicationTypeEnum.RPT, "bcm_templatelist", "47150e89000000ac"));
                if (!ids.contains(modelId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("体系%s无权", "VDataFormulaPlugin_22",
                            "fi-bcm-formplugin", new Object[]{vDataFormulaVo.getModelNum()})));
                }
            }
        }
    }

    /**
     * Analysis-sheet counterpart of parseFormulaFromView. Only merge, report and EB sources are
     * accepted. The merge source counts as an extension model only when it is not MDD and names
     * one. Return fields are the cell's show fields, and only the first one for a single formula.
     * The default condition is always ROOT and aggregation is always true.
     */
    public static VDataFormulaVo parseFormula(RAnalyPosInfo analyPosInfo, CellField field,
                                              boolean singleFormula, Map<String, String> ctxMap, String cube) {
        String modelNum;
        VDataTypeEnum vDataTypeEnum;
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getByType(
                analyPosInfo.getSourceModel().getSourceTypeEnum().getType());
        String extNum = null;
        boolean isAgg = false;
        List<String> returnFields = new ArrayList<>(16);
        List<String> txtFields = new ArrayList<>(16);
        List<VDataRowVo> conditionVos;
        switch (Objects.requireNonNull(sourceTypeEnum)) {
            case MERGE_MODEL:
                modelNum = analyPosInfo.getSourceModel().getBcmShowNumber();
                boolean isExt = !analyPosInfo.getSourceModel().isMDD()
                        && StringUtils.isNotEmpty(analyPosInfo.getSourceModel().getExtModel());
                if (isExt) {
                    vDataTypeEnum = VDataTypeEnum.CM_ETX;
                    extNum = analyPosInfo.getSourceModel().getExtModel();
                    if (singleFormula) {
                        if (!field.getShowFields().isEmpty()) {
                            returnFields.add(field.getShowFields().get(0));
                        }
                    } else {
                        returnFields.addAll(field.getShowFields());
                    }
                } else {
                    vDataTypeEnum = VDataTypeEnum.CM;
                    returnFields.add(F_MONEY);
                }
                conditionVos = getVDataRowVos(analyPosInfo, field, vDataTypeEnum,
                        singleFormula, ctxMap, MemberReader.findModelNumberByShowNum(modelNum), txtFields);
                break;
            case RPT_MODEL:
                modelNum = analyPosInfo.getSourceModel().getBcmShowNumber();
                vDataTypeEnum = VDataTypeEnum.RPT;
                returnFields.add(F_MONEY);
                conditionVos = getVDataRowVos(analyPosInfo, field, vDataTypeEnum,
                        singleFormula, ctxMap, MemberReader.findModelNumberByShowNum(modelNum), txtFields);
                break;
            case EB_MODEL:
                modelNum = analyPosInfo.getSourceModel().getEbNumber();
                vDataTypeEnum = VDataTypeEnum.EB;
                returnFields.add(F_MONEY);
                extNum = analyPosInfo.getSourceModel().getExtModel();
                conditionVos = getVDataRowVos(analyPosInfo, field, vDataTypeEnum,
                        singleFormula, ctxMap, modelNum, txtFields);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("请检查数据来源选项是否正确。",
                        "VDataFormulaUtils_1", "fi-bcm-business", new Object[0]));
        }
        String defaultCondition = ROOT;
        // 处理条件变量中多选F7对应的缓存值，作为条件
        if (ctxMap != null && !ctxMap.isEmpty()) {
            for (VDataRowVo conditionVo : conditionVos) {
                if (conditionVo instanceof VDataDimNodeVo) {
                    MultiF7Results f7Results = ((VDataDimNodeVo) conditionVo).getMultiF7Results();
                    if (f7Results != null) {
                        f7Results.getList().forEach(e -> {
                            if (ctxMap.containsKey(conditionVo.getDimNum()) &&
                                    StringUtils.isEmpty(e.getNumber())) {
                                e.setNumber(ctxMap.get(conditionVo.getDimNum()));
                            }
                        });
                    }
                }
            }
        }
        return new VDataFormulaVo(singleFormula, vDataTypeEnum, modelNum, extNum,
                defaultCondition, conditionVos, returnFields, txtFields, true);
    }

    private static List<VDataRowVo> getVDataRowVos(RAnalyPosInfo analyPosInfo, CellField cellField,
                                                   VDataTypeEnum vDataTypeEnum, boolean isSingleFormula,
                                                   Map<String, String> ctxMap, String cube, List<String> txtFields) {
        // Turns analysis cell fields into row VOs. A field whose number is a full dimension number
        // of a CM-type cube becomes a member row, and any other field becomes an integration row.
        // For EB the map stays empty, so every field becomes an integration row.
        List<VDataRowVo> vDataRowVos = new ArrayList<>(cellField.getFieldSum());
        Map<String, String> map = new HashMap<>(16);
        if (vDataTypeEnum == VDataTypeEnum.RPT || vDataTypeEnum == VDataTypeEnum.CM
                || vDataTypeEnum == VDataTypeEnum.CM_ETX) {
            MemberReader.getDimensionShortNumber2NumberMap(cube).forEach((k, v) -> {
                map.put(v, k);
            });
            map.put(SOURCEENTITY, SE);
        } else if (vDataTypeEnum == VDataTypeEnum.EB) {
        }
        for (AbstractField field : cellField.getAllFields()) {
            VDataRowVo vDataRowVo;
            String dimNum = field.getNumber();
            if (map.containsKey(field.getNumber())) {
                vDataRowVo = new VDataDimNodeVo();
                vDataRowVo.setNumber(map.getOrDefault(dimNum, dimNum));
                vDataRowVo.setDimNum(dimNum);
                List<FieldScopeInfo> fieldScopeInfos = field.getFieldScopeInfos();
                // A fixed member is added as a VALUE_10 scope. If it is the current-period
                // variable, it is first replaced by a member named by the context value with id 0,
                // so ctxMap must be non-null here.
                if (field.getMember() != null) {
                    if (SystemVarsEnum.CURRENT.getNumber().equals(field.getMember().getNumber())) {
                        kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(
                                "", dimNum, DimEntityNumEnum.getEntieyNumByNumber(dimNum));
                        kd.fi.bcm.spread.model.DimMember member = new kd.fi.bcm.spread.model.DimMember(
                                "", ctxMap.get(dimNum), "", dimension);
                        member.setId(0L);
                        field.setMember(member);
                    }
                    field.getMember().setDimension(
                            new kd.fi.bcm.spread.model.Dimension("", field.getNumber(),
                                    DimEntityNumEnum.getEntieyNumByNumber(field.getNumber())));
                    fieldScopeInfos.add(
                            new FieldScopeInfo(field.getMember(), RangeEnum.VALUE_10.getValue(), false));
                }
                else if (field.getMember() == null && !fieldScopeInfos.isEmpty()
                        && ctxMap.containsKey(dimNum)) {
                    for (FieldScopeInfo scopeInfo : fieldScopeInfos) {
                        if (SystemVarsEnum.CURRENT.getNumber().equals(scopeInfo.getMember().getNumber())) {
                            scopeInfo.getMember().setNumber(ctxMap.get(dimNum));
                            scopeInfo.getMember().setId(0L);
                        }
                    }
                } else if (field.getMember() == null && fieldScopeInfos.isEmpty()
                        && ctxMap.containsKey(dimNum) && field instanceof CommonField) {
                    continue;
                }
                // A float field keeps the condition it builds itself. Otherwise the scopes are
                // turned into MultiF7Results, serialised to JSON as the condition, and attached to
                // the row.
                if (field.isFloat()) {
                    vDataRowVo.setCondition(field.buildCondition());
                }
                else {
                    MultiF7Results results = MultiF7Results.buildParam_Analy(MemberReader.findModelIdByNum(cube),
                            fieldScopeInfos);
                    vDataRowVo.setCondition(SerializationUtils.toJsonString(results.toList()));
                    ((VDataDimNodeVo) vDataRowVo).setMultiF7Results(results);
                }
            } else {
                vDataRowVo = new VDataIntegrateVo();
                vDataRowVo.setNumber(dimNum);
                // An integration field sets its show flag here only when it is a measure field.
                if (analyPosInfo.getMeasureFields().containsKey(dimNum)) {
                    vDataRowVo.setShow(field.isShowField());
                }
                vDataRowVo.setCondition(field.buildCondition());
            }
            if (isSingleFormula) {
                vDataRowVo.setFloat(field.isFloat());
            } else {
                vDataRowVo.setShow(field.isShowField());
            }
            if(field.isFloat()) {
                vDataRowVo.setFloat(true);
                // A float integration field that is not a measure is changed into a shown,
                // non-float field and recorded in txtFields, which the caller passes on as the
                // text fields.
                if (vDataRowVo instanceof VDataIntegrateVo && !analyPosInfo.getMeasureFields().containsKey(dimNum)) {
                    vDataRowVo.setFloat(false);
                    vDataRowVo.setShow(true);
                    txtFields.add(dimNum);
                }
                long modelId = MemberReader.findModelIdByNum(cube);
                Map<String, String> numToShort = new HashMap<>(16);
                Map<String, String> curMap = MemberReader.getDimensionShortNumber2NumberMap(
                        MemberReader.findModelNumberById(modelId));
                curMap.forEach((k, v) -> {
                    numToShort.put(v, k);
                });
            }
            vDataRowVos.add(vDataRowVo);
        }
        return vDataRowVos;
    }

    /**
     * Same widening as transferMultiRow, but keyed by dimension number with member sets such as
     * those from getFloatDimensionScope. The source's text fields are appended after the replaced
     * numbers. Member order inside a condition follows the set's iteration order.
     */
    public static VDataFormulaVo transferMultiRow_Analy(VDataFormulaVo vDataFormulaVo, Map<String, Set<String>> dimMap) {
        if (vDataFormulaVo.isSingleFormula() && vDataFormulaVo.getColumnVos().stream().noneMatch(VDataRowVo::isFloat)) {
            return vDataFormulaVo;
        }
        List<String> returnFields = vDataFormulaVo.getReturnFields();
        List<VDataRowVo> rows = new ArrayList<>(10);
        List<String> backExt = new ArrayList<>(10);
        for (VDataRowVo columnVo : vDataFormulaVo.getColumnVos()) {
            if (columnVo.isFloat() && dimMap.containsKey(columnVo.getDimNum())) {
                VDataIntegrateVo integrateVo = new VDataIntegrateVo();
                integrateVo.setNumber(columnVo.getNumber());
                integrateVo.setShow(columnVo.isShow());
                Set<String> mems = dimMap.get(columnVo.getDimNum());
                if (mems == null) {
                    continue;
                }
                String conditionStr = String.join(",", mems);
                if (StringUtils.isEmpty(conditionStr)) {
                    integrateVo.setCondition(columnVo.getCondition());
                } else {
                    integrateVo.setCondition(conditionStr);
                }
                rows.add(integrateVo);
                backExt.add(columnVo.getNumber());
            } else {
                rows.add(columnVo);
            }
        }
        backExt.addAll(vDataFormulaVo.getTxtFields());
        return new VDataFormulaVo(false, vDataFormulaVo.getType(),
                vDataFormulaVo.getModelNum(), vDataFormulaVo.getExtNum(),
                null, rows, returnFields, backExt, true);
    }



    /**
     * 提取condition中加减的偏移数值，解析失败时在formula上记录异常
     */
    private static int getConditionOffset(String condition, Formula formula) {
        // 形如 $Cur+N 或 $Cur-N
        if (condition.contains("+")) {
            // Only two parts around one "+" give an offset, so "$Cur+2" gives 2. "$Cur" gives 0,
            // and so does anything with more parts.
            String[] split = condition.split("\\+");
            if (split.length == 2) {
                try {
                    return Integer.parseInt(split[1].trim());
                } catch (Exception e) {
                    // A bad number does not throw. It records the message on the formula and gives
                    // 0, and callers check hasException.
                    formula.setExceptionMsg(ResManager.loadKDString("公式中包含非法字符。", "VDataFormulaUtils_4", "fi-bcm-business", new Object[0]));
                }
            }
        } else if (condition.contains("-")) {
            // Used only when there is no "+". "$Cur-1" gives -1, and "$Cur-1-1" gives 0 because it
            // has three parts.
            String[] split = condition.split("\\-");
            if (split.length == 2) {
                try {
                    return 0 - Integer.parseInt(split[1].trim());
                } catch (Exception e) {
                    formula.setExceptionMsg(ResManager.loadKDString("公式中包含非法字符。", "VDataFormulaUtils_4", "fi-bcm-business", new Object[0]));
                }
            }
        }
        return 0;
    }


    /**
     * 按公式中年、期间的偏移修正取数条件
     *
     * @param formula  原始公式
     * @param formulaVo 视图取数模型
     * @param modelId 体系id
     * @param oriyear 原始报表年
     * @param oriperiod 原始报表期间
     * @param scene 场景
     */
    public static void fixYearAndPeriod(Formula formula, VDataFormulaVo formulaVo,
                                        long modelId, String oriyear, String oriperiod, String scene) {
        // Rows with one selected member set the base year or period directly, and LastYear or
        // LastPeriod means the original value with offset -1. Other rows whose condition holds
        // $Cur take their offset from it. Parsing stops at the first error. When some offset is
        // non-zero, the shifted year and period replace the Year and Period rows.
        String yearmem = "";
        String periodmem = "";
        int yearOffset = 0;
        int periodOffset = 0;
        for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
            if (!(columnVo instanceof VDataDimNodeVo)) {
                continue;
            }
            String dimNum = columnVo.getDimNum();
            // A single-member row is settled here and the $Cur check below is skipped for it.
            if (((VDataDimNodeVo) columnVo).getMultiF7Results().getList() != null
                    && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
                MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
                if ("Year".equals(dimNum) && multiF7Result != null) {
                    yearmem = multiF7Result.getNumber();
                    if ("LastYear".equals(yearmem)) {
                        yearmem = oriyear;
                        yearOffset = -1;
                    }
                }
                if ("Period".equals(dimNum) && multiF7Result != null) {
                    periodmem = multiF7Result.getNumber();
                    if ("LastPeriod".equals(periodmem)) {
                        periodmem = oriperiod;
                        periodOffset = -1;
                    }
                }
                continue;
            }
            String condition = columnVo.getCondition();
            if (StringUtil.isEmptyString(condition) || !condition.contains(FORMULA_CUR)) {
                continue;
            }
            if ("Year".equals(dimNum)) {
                yearOffset = getConditionOffset(condition, formula);
                yearmem = oriyear;
                if (formula.hasException()) {
                    break;
                }
            }
            if (!"Period".equals(dimNum)) {
                continue;
            }
            periodOffset = getConditionOffset(condition, formula);
            periodmem = oriperiod;
            if (formula.hasException()) {
                break;
            }
        }
        // With both offsets at zero, the formula keeps its rows unchanged.
        if (yearOffset == 0 && periodOffset == 0) {
            return;
        }
        // A Year or Period not given, or given as $Cur, falls back to the original report value,
        // so the offset is applied from there.
        if (StringUtils.isEmpty(yearmem) || FORMULA_CUR.equals(yearmem)) {
            yearmem = oriyear;
        }
        if (StringUtils.isEmpty(periodmem) || FORMULA_CUR.equals(periodmem)) {
            periodmem = oriperiod;
        }
        String cube = MemberReader.findModelNumberById(modelId);
        long fyId = MemberReader.findFyMemberByNum(cube, yearmem).getId();
        long periodId = MemberReader.findPeriodMemberByNum(cube, periodmem).getId();
        Tuple<Long, Long> year2Period = PeriodUtils.getPeriodByOffset(modelId,
                ScenarioMemberEnum.getMemberByNumber(scene), fyId, periodId, yearOffset, periodOffset);
        // An id of 0 for either result leaves the rows unchanged.
        if (year2Period.item2 == 0 || year2Period.item1 == 0) {
            return;
        }
        String yearNum = BcmThreadCache.findNodeById(cube, "Year",
                year2Period.item1).getNumber();
        String periodNum = BcmThreadCache.findNodeById(cube, "Period",
                year2Period.item2).getNumber();
        log.debug("year : " + yearNum + " period : " + periodNum);
        dealYearPeriodVo(formulaVo, modelId, yearNum, periodNum);
    }


    /**
     * Removes non-float Year and Period rows through the iterator, since the list is changed
     * during the loop. It then adds member rows for the given year and period under the prefixes
     * FY and P. A float Year or Period row stays, and no fixed row is added for that dimension.
     */
    private static void dealYearPeriodVo(VDataFormulaVo formulaVo, long modelId, String yearNum, String periodNum) {
        List<VDataRowVo> columnVos = formulaVo.getColumnVos();
        Iterator<VDataRowVo> iterator = columnVos.iterator();
        boolean withYear = true;
        boolean withPeriod = true;
        while (iterator.hasNext()) {
            VDataRowVo columnVo = iterator.next();
            String dimNum = columnVo.getDimNum();
            if ("Year".equals(dimNum)) {
                if (columnVo.isFloat()) {
                    withYear = false;
                } else {
                    iterator.remove();
                }
            }
            if ("Period".equals(dimNum)) {
                if (columnVo.isFloat()) {
                    withPeriod = false;
                } else {
                    iterator.remove();
                }
            }
        }
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        if (withYear) {
            columnVos.add(buildDim("FY", yearNum, modelShowNumber));
        }
        if (withPeriod) {
            columnVos.add(buildDim("P", periodNum, modelShowNumber));
        }
    }
}
