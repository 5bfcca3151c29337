/*
 * Derives new rows in an import table from rows already imported for one execution. It selects the
 * original rows (fdatafrom '0') that match every rule's condition, rewrites the rule fields with a
 * prefix or suffix, marks each copy as derived with a new id, and inserts the copies back into the
 * same table. excute runs extract, transform and save in that order. The three steps share the
 * dataList field, which carries the row maps from the query through to the insert.
 */
package kd.fi.bcm.business.integration.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.di.ctx.DIDeriveRuleContext;
import kd.fi.bcm.business.integration.di.model.DIDeriveRule;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.di.DIRuleEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 导入表数据管理-导入数据后置派生
 */
public class DIDeriveRuleETLService {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIDeriveRuleETLService.class);

    private DIDeriveRuleContext _ctx;

    /**
     * Rows read by extract, rewritten in place by transform and emptied row by row by save; its
     * size stays the row count that excute returns.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>(10);

    public DIDeriveRuleETLService(DIDeriveRuleContext _ctx) {
        this._ctx = _ctx;
    }

    private Pair<String, List<Object>> getSql() {
        List<Object> params = new ArrayList<>(10);

        StringJoiner sj = new StringJoiner(" ", "", ";");

        // Columns are read from the live table, so the select lists them exactly and each rule
        // field can be checked against them.
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, _ctx.getTableName());

        // Collects the rule field names that match no column, ignoring case; any such name stops
        // the run before a query is built.
        List<String> collect = _ctx.getDiDeriveRuleList().stream()
                .filter(e -> !(columnNames.stream().anyMatch(n -> n.equalsIgnoreCase(e.getFieldName())))).map(DIDeriveRule::getFieldName).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("派生规则字段设置[%s]不匹配，请检查原因。",
                    "DIDeriveRuleETLService_1", "fi-bcm-business"), collect));
        }

        // Only rows of this execution whose fdatafrom is '0' are read, so rows already derived
        // (written with '1' by transform) are not derived again.
        sj.add("/*dialect*/")
                .add("select")
                .add(String.join(",", columnNames))
                .add("from")
                .add(_ctx.getTableName())
                .add("where")
                .add("fexecuteid =")
                .add(_ctx.getExecuteId().toString())
                .add(" and fdatafrom='0'");

        // A rule with no condition adds nothing here; each other rule adds one 'and' clause, and
        // its values go into params in the same order as its clause, so the positional
        // placeholders line up.
        _ctx.getDiDeriveRuleList().forEach(e -> {
            if (null != e.getConditionEnum()) {
                sj.add("and");
                // A null test on a string field also accepts the empty string and a single space,
                // and the three tests are grouped in parentheses so the surrounding 'and' applies
                // to all of them.
                if (e.getConditionEnum() == DiConditionEnum.NULL && e.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.STRING) {
                    sj.add("(")
                            .add(e.getFieldName());
                    //字段为null值的参数处理，需要忽略掉字段为:空""的这一类情况
                    sj.add(e.getConditionEnum().getSign());

                    sj.add("or")
                            .add(e.getFieldName()).add("=").add("''");

                    sj.add("or")
                            .add(e.getFieldName()).add("=").add("' '");

                    sj.add(")");
                } else if (e.getConditionEnum() == DiConditionEnum.NOT_NULL && e.getFieldTypeEnum() == DiDeriveRuleFieldTypeEnum.STRING) {
                    sj.add("(")
                            .add(e.getFieldName());
                    //字段为not null值的参数处理，需要忽略掉字段为:空""的这一类情况
                    sj.add(e.getConditionEnum().getSign());

                    sj.add("and")
                            .add(e.getFieldName()).add("!=").add("''");

                    sj.add("and")
                            .add(e.getFieldName()).add("!=").add("' '");

                    sj.add(")");
                } else if (DiConditionEnum.NOT_IN == e.getConditionEnum() || DiConditionEnum.IN == e.getConditionEnum()) {
                    sj.add(e.getFieldName());

                    // One placeholder per value: a list of three values gives '?,?,?', which is
                    // formatted into the operator's sign.
                    List<Object> conditionValue = (List<Object>) e.getConditionValue();
                    StringJoiner sb = new StringJoiner(",");
                    conditionValue.forEach(value -> sb.add("?"));

                    sj.add(String.format(e.getConditionEnum().getSign(), sb.toString()));

                    params.addAll(conditionValue);
                } else { //其他的参数拼接方式

                    sj.add(e.getFieldName());
                    sj.add(e.getConditionEnum().getSign());

                    // Between takes the first two list items as its lower and upper bounds.
                    if (DiConditionEnum.BETWEEN == e.getConditionEnum()) {
                        List<Object> conditionValue = (List<Object>) e.getConditionValue();
                        params.add(conditionValue.get(0));
                        params.add(conditionValue.get(1));
                    } else if (DiConditionEnum.NOT_LIKE == e.getConditionEnum() || DiConditionEnum.LIKE == e.getConditionEnum()) {
                        // Like and not-like match anywhere, so the value ab becomes %ab%; rlike
                        // keeps only a leading % (%ab) and llike only a trailing one (ab%).
                        params.add("%" + e.getConditionValue() + "%");
                    } else if (DiConditionEnum.RLIKE == e.getConditionEnum()) {
                        params.add("%" + e.getConditionValue());
                    } else if (DiConditionEnum.LLIKE == e.getConditionEnum()) {
                        params.add(e.getConditionValue() + "%");
                    } else {
                        params.add(e.getConditionValue());
                    }
                }

            }
        });

        return Pair.onePair(sj.toString(), params);

    }

    private void extract() {
        if (CollectionUtils.isEmpty(_ctx.getDiDeriveRuleList())) {
            return;
        }
        Pair<String, List<Object>> sql = getSql();
        log.info("DIDeriveRuleETLService--query sql:" + sql.p1);
        log.info("DIDeriveRuleETLService--query param:" + sql.p2);

        // Each row becomes a map keyed by the dataset's field names and holds every selected
        // column; any failure is logged with the context number and name and rethrown as a
        // business exception.
        try (DataSet dataSet = DB.queryDataSet(_ctx.getTableName(), BCMConstant.DBROUTE, sql.p1, sql.p2.toArray(new Object[]{}))) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> dataMap = new HashMap<>(16);
                for (Field f : dataSet.getRowMeta().getFields()) {
                    Object v = row.get(f.getName());
                    dataMap.put(f.getName(), v);
                }
                dataList.add(dataMap);
            }
        } catch (Exception ex) {
            log.error(String.format("di_dervieRule query fail[%s %s]", _ctx.getNumber(), _ctx.getName()), ex);
            throw new KDBizException(ThrowableHelper.toString(ex));
        }
        log.info("DIDeriveRuleETLService--query count:" + dataList.size());
    }

    private void transform() {
        if (dataList.isEmpty()) {
            return;
        }

        // Only rules with a code rule change field values; rules that have just a condition served
        // the query.
        List<DIDeriveRule> rule = _ctx.getDiDeriveRuleList().stream().filter(e -> (null != e.getCodeRuleEnum())).collect(Collectors.toList());
        log.info("DIDeriveRuleETLService--transform");

        // One new global id per row, fetched in a single call before the loop.
        long[] ids = GlobalIdUtil.genGlobalLongIds(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            // Must run before ffid is replaced below, so that fdatafromid keeps the id of the
            // source row.
            if (_ctx.isAddFromId()) {
                dataMap.put("fdatafromid", dataMap.get("ffid"));
            }
            //执行字段赋值
            rule.forEach(e -> {
                // Resolves the rule field to the map's own key spelling, ignoring case, and falls
                // back to the rule's name, which then adds a new key.
                String key = dataMap.keySet().stream().filter(k -> k.equalsIgnoreCase(e.getFieldName())).findFirst().orElse(e.getFieldName());
                Object t = dataMap.get(key);
                // A null value counts as empty: with value 1001 and rule value _X, suffix gives
                // 1001_X and prefix gives _X1001, and with a null value either gives _X.
                if (e.getCodeRuleEnum() == DIRuleEnum.SUFFIX) { //后缀
                    dataMap.put(key, (t == null ? "" : t.toString()) + e.getCodeRuleValue());
                } else { //前缀
                    dataMap.put(key, e.getCodeRuleValue() + (t == null ? "" : t.toString()));
                }
            });

            // Marks the row as derived and gives it a new id, so the insert does not reuse the
            // source row's id.
            dataMap.put("fdatafrom", "1");
            dataMap.put("ffid", ids[i]);
        }
    }

    private void save() {
        if (dataList.isEmpty()) {
            return;
        }

        // The column list and its order come from the first row's keys, and each row's values are
        // read by those same keys.
        List<String> keys = dataList.get(0).keySet().stream().collect(Collectors.toList());
        StringJoiner placeholders = new StringJoiner(",", "(", ")");
        keys.forEach(k -> placeholders.add("?"));
        StringBuilder insertSql = new StringBuilder("/*dialect*/ insert into ");
        insertSql.append(_ctx.getTableName())
                .append(" (")
                .append(String.join(",", keys))
                .append(") values ")
                .append(placeholders.toString());

        final String excuteSql = insertSql.toString();
        final List<Object[]> batch = new ArrayList<>(2000);
        Consumer<List<Object[]>> consumer = values -> {
            DB.executeBatch(BCMConstant.DBROUTE, excuteSql, values);
            log.info("DIDeriveRuleETLService--save:" + excuteSql + " rows:" + values.size());
        };

        // All batches run in one transaction; any failure marks it for rollback, so none of this
        // run's derived rows are kept.
        try (TXHandle txHandle = TX.required()) { //开启事务
            try {
                for (int i = 0; i < dataList.size(); i++) {
                    // Flushes before the row is added: rows 0 to 1999 go out when i reaches 2000,
                    // and the remaining rows, at least one, go out after the loop.
                    if (0 == i % 2000 && i != 0) { //每2000行数据执行一次插入
                        consumer.accept(batch);
                        batch.clear();
                    }
                    Map<String, Object> dataMap = dataList.get(i);
                    Object[] v = new Object[keys.size()];
                    for (int j = 0; j < keys.size(); j++) {
                        Object o = dataMap.get(keys.get(j));
                        if (o instanceof BigDecimal) {
                            // Decimals are passed without trailing zeros, e.g. 12.500 becomes
                            // 12.5.
                            v[j] = ((BigDecimal) o).stripTrailingZeros();
                        } else {
                            //字符串，数值，日期，布尔值等
                            v[j] = o;
                        }
                    }

                    batch.add(v);

                    // Clears each map once its values are copied into the batch; the list keeps
                    // its length, so excute still returns the row count.
                    dataMap.clear();
                }
                consumer.accept(batch);

            } catch (Exception ex) {
                txHandle.markRollback();
                log.error(String.format("di_dervieRule save fail[%s %s]", _ctx.getNumber(), _ctx.getName()), ex);
                throw new KDBizException(ThrowableHelper.toString(ex));
            }
        }
    }

    /**
     * 流程执行
     */
    public int excute() {
        log.info(String.format("DIDeriveRuleETLService--start[%s,%s]", _ctx.getNumber(), _ctx.getName()));
        //数据抽取
        extract();
        //数据转换
        transform();
        //数据保存
        save();
        log.info(String.format("DIDeriveRuleETLService--end[%s,%s]", _ctx.getNumber(), _ctx.getName()));
        // Number of rows derived and inserted, which is zero when there are no rules or no
        // matching rows.
        return dataList.size();
    }
}
