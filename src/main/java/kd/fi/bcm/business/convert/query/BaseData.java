/*
 * Resolves a rate query's model, scenario, year and period into id and number values, and builds
 * the key ExchangeQueryHelper caches rates under. The public constructors that take a model id or
 * number look up the other half of the model. Each remaining member then passes through toVo,
 * which accepts whatever form the caller holds.
 */
package kd.fi.bcm.business.convert.query;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The model, scenario, year and period a rate query runs in. The callers hold these members in
 * several forms (ids, numbers, tree nodes, items, id-number pairs); each is resolved to a
 * {@link SimpleVo} of id and number.
 */
public class BaseData {

    private final SimpleVo model;
    private final SimpleVo scenario;
    private final SimpleVo year;
    private final SimpleVo period;

    public BaseData(SimpleVo model, SimpleVo scenario, SimpleVo year, SimpleVo period) {
        this.model = model;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
    }

    /**
     * Used by ExchangeQueryHelper.getAutoConvert with raw ids, which toVo resolves through lookups
     * by id.
     */
    public BaseData(Long modelId, Object scenario, Object year, Object period) {
        this(SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId), scenario, year, period);
    }

    public BaseData(String modelNumber, Object scenario, Object year, Object period) {
        this(SimpleVo.newOne(modelNumber, MemberReader.findModelIdByNum(modelNumber)), scenario, year, period);
    }

    private BaseData(SimpleVo model, Object scenario, Object year, Object period) {
        this.model = model;
        this.scenario = toVo(model.number, DimTypesEnum.SCENARIO, scenario);
        this.year = toVo(model.number, DimTypesEnum.YEAR, year);
        this.period = toVo(model.number, DimTypesEnum.PERIOD, period);
    }

    private static SimpleVo toVo(String modelNumber, DimTypesEnum dim, Object member) {
        // Null comes back as null, and a SimpleVo is kept as given without any lookup.
        if (member == null || member instanceof SimpleVo) {
            return (SimpleVo) member;
        }
        if (member instanceof IDNumberTreeNode) {
            return SimpleVo.newOne((IDNumberTreeNode) member);
        }
        if (member instanceof SimpleItem) {
            return SimpleVo.newOne((SimpleItem) member);
        }
        if (member instanceof Pair) {
            Pair<?, ?> pair = (Pair<?, ?>) member;
            // A pair may hold id then number or number then id, and a Number first element decides
            // which: (5L, "P01") and ("P01", 5L) both give P01 with id 5.
            if (pair.p1 instanceof Number) {
                return SimpleVo.newOne((String) pair.p2, ((Number) pair.p1).longValue());
            }
            return SimpleVo.newOne((String) pair.p1, ((Number) pair.p2).longValue());
        }
        IDNumberTreeNode node;
        if (member instanceof Number) {
            long id = ((Number) member).longValue();
            // Any dimension other than scenario and year is looked up as a period.
            node = dim == DimTypesEnum.SCENARIO ? MemberReader.findScenaMemberById(modelNumber, id)
                    : dim == DimTypesEnum.YEAR ? MemberReader.findFyMemberById(modelNumber, id)
                    : MemberReader.findPeriodMemberById(modelNumber, id);
        } else {
            // Anything else is taken as a member number through its toString.
            node = MemberReader.findMemberByNumber(modelNumber, dim.getNumber(), member.toString());
        }
        // An id that names no member keeps the id with a null number, so the cache key still
        // carries it; a number that is not found yields whatever id and number the not-found node
        // holds.
        if (node == IDNumberTreeNode.NotFoundTreeNode && member instanceof Number) {
            return SimpleVo.newOne(null, ((Number) member).longValue());
        }
        return SimpleVo.newOne(node);
    }

    public SimpleVo getModel() {
        return model;
    }

    public SimpleVo getScenario() {
        return scenario;
    }

    /** The model's cube: the model number. */
    public String getCube() {
        return model.number;
    }

    /**
     * Returns the same member as getScenario.
     */
    public SimpleVo getScene() {
        return scenario;
    }

    public SimpleVo getYear() {
        return year;
    }

    public SimpleVo getPeriod() {
        return period;
    }

    /** The cache key of this query scope: model, scenario, year and period ids. */
    public String getKey() {
        // All four members must be non-null: ids 1, 2, 3 and 4 give 1|2|3|4, and a null id prints
        // as null.
        return model.id + "|" + scenario.id + "|" + year.id + "|" + period.id;
    }
}
