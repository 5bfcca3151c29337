/*
 * Writes the results of integration formulas into the OLAP cube. doOutput reads the target
 * dimensions from the first row of the first formula mapped group. It then builds the save
 * commands, one for each combination of default values of the remaining dimensions, and packs the
 * amounts into a CellSet keyed by target member numbers. The same cell set is saved once per
 * command. Formula errors gathered while packing are reported only after the save, by marking the
 * context "complete" and throwing a business exception.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class FormulaOutPut extends OlapOutput {
    private DimensionMsgCache dimensionMsgCache; // 维度信息缓存信息
    /**
     * Collects formula error messages from the context and from packCellSet; doOutput throws if
     * any are present when it finishes.
     */
    private List<String> errors;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(FormulaOutPut.class);
    private boolean IS_SINGLGESCENE = false;

    public FormulaOutPut(IIntegrateContext ctx) {
        super(ctx);
        // Built for the context model's p1; getSaveCommandInfo walks all its dimensions to find
        // the ones that need default values.
        dimensionMsgCache = new DimensionMsgCache(this._ctx.getModel().p1);
        errors = new ArrayList<>(10);
        // This field holds the single-scene flag of this instance. It is later passed to
        // IntegrationUtil.getDefValue when default values are resolved.
        IS_SINGLGESCENE = IntegrationUtil.intSingleScene(ctx, IntegrateProductEnum.NGACC_CProduct.getNumber(), IntegrateProductEnum.NGACCProduct.getNumber(),
                IntegrateProductEnum.EASACCProduct.getNumber(), IntegrateProductEnum.XKACCProduct.getNumber());
    }

    /**
     * Nothing is assembled per group; doOutput later reads every row's values from
     * _ctx.getResult() instead.
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        // 公式体系获取不需要组装数据返回
    }

    @Override
    protected void doOutput() {
        // An error message preset in the context is reported together with the formula errors
        // found here.
        if (StringUtils.isNotEmpty((CharSequence) _ctx.getCustomParam("errMsg"))) {
            errors.add((String) _ctx.getCustomParam("errMsg"));
        }
        // 先判断是否已经有数据
        if (_ctx.getResult().isEmpty()) {
            // The count is stored before the possible throw, so callers read 0 even when the
            // exception is raised.
            _ctx.putCustomParam("InsertOlapCount", 0);
            // 有错误公式
            if (errors.size() > 0) {
                _ctx.putCustomParam("complete", "complete");
                throw new KDBizException(String.format(ResManager.loadKDString("采集成功，存在错误公式：%s。", "FormulaOutPut_0", "fi-bcm-business", new Object[0]), errors));
            }
            return;
        }

        // Every row is assumed to share this sample row's target dimensions; the order of groupDim
        // fixes the slot order of every key built by getKey.
        MappedRow sample = _ctx.getFormulaMappedGroup().get(0).iterator().next();
        List<String> groupDim = new ArrayList<>(10);
        // 目标维度
        sample.getTargMapped().values().forEach(t -> groupDim.add(t.getMappedDim().getNumber()));

        // The save commands must exist before packing, because packCellSet checks locks against
        // infos.get(0) and records trace data for every command.
        List<SaveCommandInfo> infos = getSaveCommandInfo(groupDim);

        CellSet cellSets = packCellSet(groupDim, infos);

        log.info(String.format("集成公式取数 - infos:%n%s", infos));
        log.info(String.format("集成公式取数 - cellSets:%n%s", cellSets));

        int insertOlapCount = 0;
        // The same cellSets is saved once per command, so with 5 cells and 3 commands the count
        // adds up to 15.
        for (SaveCommandInfo info : infos) {
            OlapCommandUtil.addSourceMeasure(this._ctx.getModel().p2, info, OlapSourceEnum.I1);
            insertOlapCount = cellSets.getCount() + insertOlapCount;
            OlapServiceHelper.saveData(info, cellSets, this._ctx.getModel().p2);
        }

        if (isOpenTrace) {
            // Trace rows collected in temporary storage by addDataTraceInfo are made permanent
            // only after all saves have run.
            dtfs.saveCellDataPremanent("fromType_bus");
        }

        if (this._ctx.getResult() != null && !this._ctx.getResult().isEmpty()) {
            executeBizRule();
        }
        // 记录写入多维数据库的数量
        _ctx.putCustomParam("InsertOlapCount", insertOlapCount);

        // Data has already been saved at this point, so the exception reports the errors while
        // keeping the written cells.
        if (errors.size() > 0) {
            _ctx.putCustomParam("complete", "complete");
            throw new KDBizException(String.format(ResManager.loadKDString("采集成功，存在错误公式：%s。", "FormulaOutPut_0", "fi-bcm-business", new Object[0]), errors));
        }

    }

    /**
     * Loops over every row of every formula group and classifies each value item. An item with
     * "error" is only recorded. An item with "fitNumber" overrides key slots for its fit
     * dimensions. An item with "isNumber" true uses the row key as it is. Amounts for the same key
     * are summed through resultMap. Cells that checkLock reports as locked are skipped.
     */
    private CellSet packCellSet(List<String> groupDim, List<SaveCommandInfo> infos) {
        Map<MappedRow, ValueList> result = this._ctx.getResult();
        // 按维度组合累计金额
        Map<String, BigDecimal> resultMap = new HashMap<>(16);
        CellSet cellSets = new CellSet(groupDim.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (MappedGroup mg : _ctx.getFormulaMappedGroup()) {
            for (MappedRow row : mg) {
                String[] key = getKey(groupDim, row);
                BigDecimal amont = new BigDecimal(0);
                StringBuilder sb = new StringBuilder();
                ValueList vl = result.get(row);
                if (null != vl) {
                    for (IValueItem v : vl.getValueList()) {
                        if (v.getProperty("error") != null) {
                            errors.add(row.getExpression() + ":" + v.getProperty("error") + ";");
                            continue;
                        } else if (v.getProperty("fitNumber") != null) {
                            List<String> fitdimnum = (List<String>) v.getProperty("fitDim");
                            List<String> fitmemnum = (List<String>) v.getProperty("fitNumber");
                            // The key is cloned so that the row key stays unchanged for the row's
                            // later items.
                            String[] speckey = key.clone();
                            for (int i = 0; i < fitdimnum.size(); i++) {
                                // Fit dimensions absent from groupDim are ignored. With groupDim
                                // [Account, ChangeType], fitDim [ChangeType] and fitNumber [X],
                                // only the second slot becomes X.
                                int index = groupDim.indexOf(fitdimnum.get(i));
                                if (index >= 0) {
                                    speckey[index] = fitmemnum.get(i);
                                }

                            }
                            amont = (BigDecimal) v.getValue();
                            // Running total per key: items of 100 and then 50 on one key write 100
                            // and then 150, so the cell ends at 150.
                            amont = getValue(resultMap, speckey, amont);
                            String lockDim = (String) this._ctx.getCustomParam("lockDim");
                            Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(this._ctx);
                            // The lock check uses the first command's fixed dimensions together
                            // with the context's scene, org, year, period and currency.
                            boolean islock = IntegrationUtil.checkLock(infos.get(0), groupDim, speckey, lockDim, warnRpt,
                                    this._ctx.getModel().p1, this._ctx.getScene().p2, this._ctx.getOrg().p2, this._ctx.getFy().p2, this._ctx.getPeriod().p2, this._ctx.getCurrency().p2);
                            if (!islock) {
                                // Unless zero and null are kept apart, a zero total is written as
                                // null, so the cell is cleared instead of storing 0.
                                if (!isDistinguish0AndNull && BigDecimal.ZERO.compareTo(amont) == 0) {
                                    cellSets.set(speckey, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                                } else {
                                    cellSets.set(speckey, FacTabFieldDefEnum.FIELD_MONEY.getField(), amont);
                                }
                                if (isOpenTrace) {
                                    DataTraceFrom dataTraceFrom = v.getDataTraceFrom();
                                    addDataTraceInfo(dataTraceFrom, infos, groupDim, speckey);
                                }
                            }
                            continue;
                        } else if (((Boolean) v.getProperty("isNumber")).booleanValue()) {
                            // Converting through toString accepts any numeric type whose text is a
                            // valid decimal.
                            amont = new BigDecimal(v.getValue().toString());
                            amont = getValue(resultMap, key, amont);
                            String lockDim = (String) this._ctx.getCustomParam("lockDim");
                            Map<String, String> warnRpt = IntegrationUtil.getWarnRptFromCtx(this._ctx);
                            boolean islock = IntegrationUtil.checkLock(infos.get(0), groupDim, key, lockDim, warnRpt,
                                    this._ctx.getModel().p1, this._ctx.getScene().p2, this._ctx.getOrg().p2, this._ctx.getFy().p2, this._ctx.getPeriod().p2, this._ctx.getCurrency().p2);
                            if (!islock) {
                                if (!isDistinguish0AndNull && BigDecimal.ZERO.compareTo(amont) == 0) {
                                    cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                                } else {
                                    cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(), amont);
                                }
                                if (isOpenTrace) {
                                    DataTraceFrom dataTraceFrom = v.getDataTraceFrom();
                                    addDataTraceInfo(dataTraceFrom, infos, groupDim, key);
                                }
                            }
                            continue;
                        }
                        sb.append(v.getValue() == null ? "" : v.getValue().toString());
                    }
                }
            }
        }
        return cellSets;
    }

    /**
     * Records the trace source once per save command. Each record is a full dimension-to-member
     * map, built from that command's fixed dimensions plus the groupDim slots of key. Items
     * without a trace source add nothing.
     */
    private void addDataTraceInfo(DataTraceFrom dataTraceFrom, List<SaveCommandInfo> infos, List<String> groupDim, String[] key) {
        if (dataTraceFrom == null) {
            return;
        }
        for (SaveCommandInfo info : infos) {
            Map<String, String> temp = new HashMap<>(info.getFixedDimensions().size() + groupDim.size());
            info.getFixedDimensions().forEach(e -> temp.put(e.getName(), e.getValue()));
            for (int i = 0; i < groupDim.size(); i++) {
                temp.put(groupDim.get(i), key[i]);
            }
            dtfs.saveCellDataTemp(temp, dataTraceFrom, 2);
        }
    }

    /**
     * Keys are joined with Arrays.toString, for example "[A, B]", so equal member arrays share one
     * running total. A null slot shows as "null".
     */
    private BigDecimal getValue(Map<String, BigDecimal> resultmap, String[] key, BigDecimal amont) {
        String stringKey = Arrays.toString(key);
        BigDecimal value = resultmap.get(stringKey);
        if (null != value) {
            amont = amont.add(value);
        }
        resultmap.put(stringKey, amont);
        return amont;
    }

    /**
     * 组装key
     *
     * @param groupDim 目标维度
     * @param row 映射行
     * @return 按目标维度顺序排列的成员编码
     */
    private String[] getKey(List<String> groupDim, MappedRow row) {
        // Each target member goes to the index its dimension has in groupDim. Target dimensions
        // outside groupDim are dropped, and slots with no match stay null.
        String[] key = new String[groupDim.size()];
        int i = 0;
        for (Map.Entry<String, MappedTargetItem> entry : row.getTargMapped().entrySet()) {
            String dim = entry.getKey();
            i = groupDim.indexOf(dim);
            if (i >= 0) {
                key[i] = entry.getValue().getNumber();
                // 管理公司转化为当前组织
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(entry.getValue().getNumber())) {
                    // The member "MyCompany" on the MYCOMPANY dimension is replaced by the current
                    // organisation's number from the context.
                    key[i] = _ctx.getOrg().p2;
                }
            }

        }
        return key;
    }

    /**
     * 组装保存命令，未映射的维度使用默认值作为固定维度，
     * 有多个默认值时按每个默认值复制一份保存命令
     *
     * @param groupDim 目标维度
     * @return 保存命令
     */
    private List<SaveCommandInfo> getSaveCommandInfo(List<String> groupDim) {
        // The base command fixes entity, year, period and currency from the context and stores
        // only the money measure.
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        info.addfixedDimension(new String[]{DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2});
        info.addfixedDimension(new String[]{DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2});
        info.addfixedDimension(new String[]{DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2});
        info.addfixedDimension(new String[]{DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2});
        // 目标维度在group中为数据列
        info.setDimensions(groupDim);

        // 补全fixeddimension
        List<SaveCommandInfo> infos = new ArrayList<>(10);
        infos.add(info);
        // 其余维度使用默认值
        for (DimensionMsgCache.Dimension dim : dimensionMsgCache.getAllDimensionMsg()) {
            // 忽略group中的维度以及固定值
            if (!groupDim.contains(dim.getNumber()) && !DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())
                    && !DimTypesEnum.YEAR.getNumber().equals(dim.getNumber()) && !DimTypesEnum.PERIOD.getNumber().equals(dim.getNumber() )
                    && !DimTypesEnum.CURRENCY.getNumber().equals(dim.getNumber())) {
                // Every such dimension needs an entry in the target default map with at least one
                // default value, because de and defVals.get(0) are used directly.
                DimMappedRelation.DimAndDefValRela de = _ctx.getTargetDefaultValsMap().get(dim.getId());
                List<MappedDefaultVal> defVals = de.getDefVals();
                // 获取所有默认值
                defVals = IntegrationUtil.getDefValue(defVals, dim.getNumber(), IS_SINGLGESCENE, _ctx);
                // 添加第一个默认值
                for (SaveCommandInfo i : infos) {
                    // The first default goes on every command built so far, including copies made
                    // for earlier dimensions.
                    i.addfixedDimension(new String[]{de.getDimItem().getNumber(), defVals.get(0).getNumber()});
                }
                // 有多个默认值时添加
                if (defVals.size() > 1) {
                    // 复制数据
                    List<SaveCommandInfo> copys = new ArrayList<>(10);
                    for (int i = 1; i < defVals.size(); i++) {
                        for (SaveCommandInfo in : infos) {
                            // The copy leaves out this dimension's first value, which was just
                            // added, so that the alternate value can replace it.
                            SaveCommandInfo incopy = copySaveCommandInfo(in, de.getDimItem().getNumber());
                            incopy.addfixedDimension(new String[]{de.getDimItem().getNumber(), defVals.get(i).getNumber()});
                            copys.add(incopy);
                        }
                    }
                    // Copies are added only after both loops, so the loop over infos never reaches
                    // commands created in the same pass.
                    infos.addAll(copys);
                }
            }
        }
        return infos;
    }

    /**
     * 复制fixeddimension
     *
     * @param info 原保存命令
     * @param withoutDim 不复制的维度
     * @return 复制的保存命令
     */
    private SaveCommandInfo copySaveCommandInfo(SaveCommandInfo info, String withoutDim) {
        // Rebuilds the command with only the money measure, the same dimension columns, and every
        // fixed dimension except withoutDim.
        SaveCommandInfo copy = new SaveCommandInfo();
        copy.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        copy.setDimensions(info.getDimensions());
        info.getFixedDimensions().forEach(f -> {
            if (!f.getName().equals(withoutDim)) {
                copy.addfixedDimension(new String[]{f.getName(), f.getValue()});
            }
        });
        return copy;
    }

}
