/*
 * Integrates general-ledger formula results into the context's shared result map, keyed by mapped
 * row. check refuses to run when a currency mapping is defined but the model's "CM031" parameter
 * is off. execute returns early when there are no formula mapped groups or the currency
 * parameter's second value is not "EC". Otherwise it loads rows from a GLFormulaDataProvider and
 * calls match for each loaded row against every mapped row of every service mapped group. It then
 * writes the output, and afterExecute finally raises any message stored in the context's "error"
 * parameter.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaRow;
import kd.fi.bcm.business.integrationnew.provider.formula.GLFormulaDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

public class GLFormulaIntegrateService extends FormulaIntegrateService {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaIntegrateService.class);

    public GLFormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLFormulaDataProvider(_ctx);
    }

    @Override
    protected void check() {
        super.check();

        // 开启多币时，若系统参数'CM031'未启用，阻断取数
        long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        // A currency map id of 0 means no mapping is defined, so any nonzero id counts as
        // multi-currency and needs CM031.
        boolean multiCurrency = currencyMapId != 0;
        if (multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
            throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。",
                    "GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    public void execute() {
        // 获取待集成的映射组
        if (_ctx.getFormulaMappedGroup() == null || _ctx.getFormulaMappedGroup().size() == 0) {
            return;
        }
        // The "currency" custom parameter is read as a Pair. Any second value other than "EC"
        // returns here, before beforeExecute, so neither output nor the afterExecute error check
        // runs.
        if (!"EC".equals(((Pair) _ctx.getCustomParam("currency")).p2)) {
            return; // 不处理折算币
        }

        log.startWatch();

        beforeExecute();

        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        log.info(String.format("集成总账公式取数[%s]预处理耗时", schemeAndOrg));

        // 查询获取数据
        IDataSet<IRow> ds = _provider.loadData();

        log.info(String.format("集成总账公式取数[%s]查询耗时", schemeAndOrg));

        Recorder<Integer> rowSize = new Recorder<>(0);
        // Every loaded row is tested against every mapped row, so the cost is rows times mapped
        // rows. match ignores the pairs whose keys differ.
        ds.forEach(row -> getServiceMappedGroup().forEach(g -> {
            // 匹配
            g.forEach(mrow -> match(row, mrow));
            rowSize.setRecord(rowSize.getRecord() + g.rowSize());
        }));
        log.info(String.format("集成总账公式取数[%s]匹配耗时", schemeAndOrg));
        // Output runs only after all matching, so it sees the complete result map.
        _output.output();
        log.info(String.format("集成总账公式取数[%s]输出耗时", schemeAndOrg));
        // This runs after output, so a stored error message fails the call even though output has
        // already been written.
        afterExecute();
    }

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        FormulaRow row = (FormulaRow) resultRow;
        // 执行公式赋值
        Map<MappedRow, ValueList> result = _ctx.getResult();
        String[] tempKey = row.getFormulaKey().split("!");
        // The list is created before the key test, so every mapped row visited gets an entry in
        // the result map, even an empty one.
        result.computeIfAbsent(mappedRow, l -> new ValueList());
        ValueList valueList = result.get(mappedRow);

        // 对于普通公式项，存uuid
        if (tempKey.length == 1 && (mappedRow.getUuid().equals(row.getFormulaKey()))) {
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", row.getFitNumber());
            valueItem.setProperty("fitDim", row.getFitDim());
            valueItem.setProperty("error", row.getError());
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
        // 动态行处理，key形如 uuid!fitDim!fitNumber
        if (tempKey.length > 1 && (mappedRow.getUuid().equals(tempKey[0]))) {
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", tempKey[2]);
            valueItem.setProperty("fitDim", tempKey[1]);
            valueItem.setProperty("error", row.getError());
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
    }


    @Override
    protected void afterExecute() {
        // The "error" custom parameter carries a message for the whole run; any non-empty text
        // becomes a business exception.
        String errMsg = (String) _ctx.getCustomParam("error");
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(errMsg);
        }
    }

}
