/*
 * Moves middle-library rows into the cube through the flow-based template. execute runs the
 * scheme's service flow first, then the usual check, load, match and output, and times each phase.
 * match checks one library row against one combined mapping row and fills the target members. It
 * resolves "*" targets through followValue, which builds single-dimension mappings on demand. The
 * matched values are added to the context's result, and OlapOutput writes them.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StandardMultiDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.common.Pair;

/**
 * Integrates a middle library (standard multi-dimension data, bcm_dsmddata or the scheme's own
 * library) into the model cube. After the scheme's service flow, every library row is matched
 * against the combined mapping rows: a row whose source values all meet their conditions gives
 * one value with the mapping row's target members. A "*" target takes the source value of the
 * dimension that maps to it.
 */
public class MiddleLibIntegrationService extends AbstractFlowIntergrateService {

    private static final String AMOUNT = "amount";
    private static final String TEXT = "text";

    /**
     * Ids of dimension mappings whose source side has already been built, so buildSrc runs at most
     * once per mapping for this service instance.
     */
    private final Set<Long> builtPairs = new HashSet<>(8);

    public MiddleLibIntegrationService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new StandardMultiDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    @Override
    public void execute() {
        List<MappedGroup> groups = getServiceMappedGroup();
        if (groups == null || groups.isEmpty()) {
            return;
        }
        StringBuilder spendTimeMessage = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // The service flow runs before the provider and output are checked.
        callServiceflow(sw, spendTimeMessage);
        beforeExecute();
        // Each call labels the time spent since the previous call, so the message lists the phases
        // in order.
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business", new Object[0]));
        IDataSet<IRow> ds = _provider.loadData();
        ds.forEach(row -> groups.forEach(g -> g.forEach(mrow -> match(row, mrow))));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business", new Object[0]));
        _output.output();
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("输出耗时:", "MiddleLibIntegrationService_13", "fi-bcm-business", new Object[0]));
        afterExecute();
        sw.stop();
        // The timings are stored only when execute completes; IntegrationNewServiceHelper appends
        // this text to the collect log on success.
        _ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
    }

    @Override
    public void match(IRow row, MappedRow mappedRow) {
        ValueItem valueItem = new ValueItem();
        // Every source item must accept the row's value. The first rejection drops the row, so the
        // conditions combine as AND. A "*" source accepts any value, null included.
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            String value = rowValue(row, src.getMappedDim().getMappedKey());
            if (!"*".equals(src.getNumber()) && !FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
                return;
            }
            // The accepted source values are kept as properties under their mapped keys.
            valueItem.setProperty(src.getMappedDim().getMappedKey(), value);
        }
        for (MappedTargetItem tar : mappedRow.getTargMapped().values()) {
            String number = tar.getNumber();
            if ("*".equals(number)) {
                // A "*" target takes the member mapped from a source value. When none is found,
                // the whole row is dropped rather than written with a blank member.
                number = followValue(row, tar.getMappedDim().getNumber());
                if (number == null) {
                    return;
                }
            }
            // Target properties are keyed by the target dimension number; this is how the value
            // carries its members.
            valueItem.setProperty(tar.getMappedDim().getNumber(), number);
        }
        Object amount = row.get(AMOUNT);
        if (amount != null) {
            // The amount is parsed from its string form, so a non-numeric amount throws
            // NumberFormatException. With negate set, 12.50 is stored as -12.50.
            BigDecimal value = new BigDecimal(amount.toString());
            valueItem.setValue(mappedRow.isNegate() ? value.negate() : value);
        } else {
            // A row without an amount contributes its text value instead.
            valueItem.setValue(row.get(TEXT));
        }
        // With neither an amount nor a text value, nothing is recorded for this combination.
        if (valueItem.getValue() == null) {
            return;
        }
        // A trace is attached only when tracing is on globally and the row carries a trace item;
        // it records the value and that single item.
        if (isOpenTrace && row instanceof StdMdRow && ((StdMdRow) row).getTraceFromItem() != null) {
            DataTraceFrom trace = new DataTraceFrom();
            trace.setM(String.valueOf(valueItem.getValue()));
            List<DataTraceFromItem> items = new ArrayList<>(1);
            items.add(((StdMdRow) row).getTraceFromItem());
            trace.setDf(items);
            valueItem.setDataTraceFrom(trace);
        }
        Map<MappedRow, ValueList> result = _ctx.getResult();
        // Values of all matching rows accumulate in one list per mapping row.
        result.computeIfAbsent(mappedRow, k -> new ValueList()).addValue(valueItem);
    }

    /**
     * The source value of the dimension whose single mapping feeds the target dimension.
     */
    private String followValue(IRow row, String targetDim) {
        // Pairs are looked up by target dimension; with no pair for it, the "*" target cannot be
        // filled.
        List<DimMappedRelation.SingleDimRelationPair> pairs = _ctx.getMappedRelation().getTarDim2Pairs().get(targetDim);
        if (pairs == null) {
            return null;
        }
        for (DimMappedRelation.SingleDimRelationPair pair : pairs) {
            // A pair whose source dimension has no value in this row is skipped and the next pair
            // is tried.
            String value = rowValue(row, pair.getSourceDimItem().getDimItem().getMappedKey());
            if (value == null) {
                continue;
            }
            if (builtPairs.add(pair.getDimMappedId())) {
                singleMapModel.buildSrc(pair);
            }
            // A null result means this source value is not mapped; the loop moves on, and the
            // first pair that maps wins.
            Pair<Long, String> tar = singleMapModel.getTar(pair.getSourceDimItem().getDimItem().getNumber(), value);
            if (tar != null) {
                return tar.p2;
            }
        }
        return null;
    }

    private static String rowValue(IRow row, String key) {
        Object v = row.get(key);
        // The lower-case key is a fallback: for key "Entity" the row is read with "Entity", then
        // with "entity".
        if (v == null && key != null) {
            v = row.get(key.toLowerCase());
        }
        return v == null ? null : v.toString();
    }
}
