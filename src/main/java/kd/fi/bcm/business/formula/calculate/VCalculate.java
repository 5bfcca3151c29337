/*
 * Fills each V formula's dimension-to-member map with defaults taken from the calculation context,
 * then reads the money measure for all usable formulas in one OLAP query and hands the result back
 * to each formula. initFormula calls initDimNumMap first, because that loads the per-cube
 * dimension metadata (dimNumMap, dimOrderMap, hasMC) that fillDefaultParamItem and execCalculate
 * read later. Each formula then takes one of two paths: ordinary formulas keep their own members
 * and get context defaults for the missing ones, while exchange-rate formulas have their whole map
 * rebuilt. execCalculate skips formulas that carry a conversion message and gathers the members of
 * the rest per dimension. It sorts those dimensions by sequence, runs a single query, and passes
 * the full result map to each remaining formula.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.ListUtils;

/**
 * V form calculation
 * 1. Fill default dimension values
 * 2. Exchange rate calculation, fill default dimension values
 */
@SuppressWarnings("rawtypes")
public class VCalculate extends AbstractCalculate<VFormula> {

    /**
     * Maps a lower-cased dimension short number to the dimension number; execCalculate uses it to
     * turn the prefix of each "short.member" parameter into the key used in the query.
     */
    protected Map<String, String> dimNumMap = new HashMap<>(16);

    /**
     * Holds both the short number and the full number of each dimension, each mapped to its dseq;
     * the kvMap comparator unboxes both values, so every dimension key sent to the query must be
     * present here.
     */
    private Map<String, Integer> dimOrderMap = new HashMap<>(16);

    /**
     * Filled by initDimNumMap with the short numbers of dimensions whose issysdimension flag is
     * false.
     */
    protected List<String> userDefinedDim = new ArrayList<>(10);

    /**
     * Set when the cube has a MyCompany dimension; only then does fillDefaultParamItem add a
     * default MyCompany member.
     */
    private boolean hasMC = false;

    @Override
    protected void initFormula() {
        initDimNumMap();
        // The keys of this map have the form "entity,process,currency", as built by getConvertKey;
        // a non-empty set for a formula's key becomes its exception message, and execCalculate
        // later skips that formula.
        Map<String, Set<String>> convertResultMap = ConvertServiceHelper.convert4ProcessSpilt(_ctx, true);
        FormulaUtils.checkAndInitVFormulas(_ctx, originalFormulas, false, (ctx, f, paramItemMap) ->
        {
            Set<String> childResult = convertResultMap.isEmpty() ? null : convertResultMap.get(getConvertKey(f));
            if (!CollectionUtil.isEmpty(childResult))
            {
                f.setExceptionMsg(childResult.toString());
            }
            Pair<ParamItem, String> accountItem = paramItemMap.get(DimTypesEnum.ACCOUNT.getNumber());
            // The exchange-rate path is taken when the formula is an ExcRateFormula or its account
            // member is one of the rate numbers; a plain formula with no account item gets
            // ordinary defaults.
            if (!(f instanceof ExcRateFormula) && (accountItem == null || !SysMembConstant.rateNumbers.contains(accountItem.p2)))
            {
                fillDefaultParamItem(paramItemMap);
            } else
            {
                exchangeRateAccountHandle(paramItemMap);
            }
            // Reports only keys that the formula's map has and the context's number map lacks; for
            // keys {Entity, Account, Foo} against {Entity, Account}, dims is [Foo]. Keys found
            // only in the context raise nothing.
            if (paramItemMap.size() != ctx.getNumberMap().size())
            {
                List dims = ListUtils.subtract(new ArrayList<>(paramItemMap.keySet()), new ArrayList<>(ctx.getNumberMap().keySet()));
                if (!dims.isEmpty())
                {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式缺失维度“%1$s”。", "FormulaUtils_2",
                            "fi-bcm-business", new Object[0]), dims)));
                    log.error(String.format("V_initFormula() error:%s is empty", dims), f.getException());
                }
            }
        });
    }

    /**
     * Every parameter is expected in "short.member" form; a later parameter of the same dimension
     * overwrites an earlier one, and absent dimensions stay empty, so entity A1 with currency CNY
     * and no process gives "A1,,CNY".
     */
    private String getConvertKey(Formula f)
    {
        String entityNum = "";
        String processNum = "";
        String currencyNum = "";
        for (ParamItem p : f.getParamList())
        {
            String[] strArr = splitStr(p.toString());
            if (DimTypesEnum.ENTITY.getShortNumber().equals(strArr[0]))
            {
                entityNum = strArr[1];
            } else if (DimTypesEnum.PROCESS.getShortNumber().equals(strArr[0]))
            {
                processNum = strArr[1];
            } else if (DimTypesEnum.CURRENCY.getShortNumber().equals(strArr[0]))
            {
                currencyNum = strArr[1];
            }
        }
        return String.join(",", entityNum, processNum, currencyNum);
    }

    /**
     * Rebuilds the map in place: it copies the entries, clears the map, then puts one entry for
     * each dimension of the model. Only Account, Year and Period take their values from the
     * formula; the other dimensions come from context properties or fixed placeholder members.
     */
    protected void exchangeRateAccountHandle(final Map<String, Pair<ParamItem, String>> dim2member)
    {
        Map<String, Pair<ParamItem, String>> dim2memberCopy = new HashMap<>(dim2member);
        dim2member.clear();

        SchemeContext.getInstanceThreadCahce(_ctx.getModelId()).getDimensions().forEach(dim ->
        {
            Pair<ParamItem, String> itemPair = dim2memberCopy.get(dim.getNumber());
            String itemVal = "";
            switch (dim.getNumber())
            {
                case "Entity":
                    itemVal = (String) _ctx.getProperty("exchangeRate");
                    break;
                case "Account":
                    if (itemPair != null)
                    {
                        itemVal = itemPair.p2;
                    }
                    break;
                case "Scenario":
                    itemVal = _ctx.getScenario();
                    break;
                case "Year":
                    // Year and Period keep the formula's member when one is given and fall back to
                    // the context otherwise.
                    itemVal = itemPair == null ? _ctx.getYear() : itemPair.p2;
                    break;
                case "Period":
                    itemVal = itemPair == null ? _ctx.getPeriod() : itemPair.p2;
                    break;
                case "Process":
                    if (_ctx.getProperty("srcCurrency") != null)
                    {
                        itemVal = (String) _ctx.getProperty("srcCurrency");
                    }
                    break;
                case "Currency":
                    itemVal = _ctx.getCurrency();
                    break;
                case "AuditTrail":
                    itemVal = "ATNone";
                    break;
                case "ChangeType":
                    itemVal = "EndingBalance";
                    break;
                case "MyCompany":
                    itemVal = "MCNone";
                    break;
                case "InternalCompany":
                    itemVal = "ICNone";
                    break;
                case "MultiGAAP":
                    itemVal = DimTypesEnum.MULTIGAAP.getShortNumber() + "None";
                    break;
                case "DataSort":
                    itemVal = "Actual";
                    break;
                // A system dimension not named above keeps the empty string and is still put with
                // member "".
                default:
                    if (!dim.isIssys())
                    {
                        itemVal = dim.getShortnum() + "None";
                    }
            }
            // The value is null only when a context read returns null, for example when the
            // exchangeRate property is absent; such dimensions are left out of the rebuilt map.
            if (itemVal != null)
            {
                dim2member.put(dim.getNumber(),
                        Pair.onePair(new ParamItem(dim.getShortnum() + "." + itemVal), itemVal));

            }
        });
    }

    /**
     * Splits at the first dot only, so "X.a.b" gives ["X", "a.b"]; a process member "arpt" in any
     * case becomes "ARPT"; text without a dot gives an empty array.
     */
    private String[] splitStr(String param)
    {
        param = param.trim();
        int first = param.indexOf('.');
        if (first == -1)
        {
            return new String[0];
        }
        String dim = param.substring(0, first);
        String member = param.substring(first + 1);
        if (DimTypesEnum.PROCESS.getShortNumber().contentEquals(dim) && "ARPT".equalsIgnoreCase(member))
        {
            member = "ARPT";
        }
        return new String[]{dim, member};
    }

    private void fillDefaultParamItem(Map<String, Pair<ParamItem, String>> dim2member)
    {
        // This is a live key view, so entries added below count as present in later checks,
        // including the filter for user-defined dimensions.
        Set<String> dimKeys = dim2member.keySet();

        if (!dimKeys.contains(DimTypesEnum.ENTITY.getNumber()))
        {
            dim2member.put(DimTypesEnum.ENTITY.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + _ctx.getOrg()), _ctx.getOrg()));
        }
        if (!dimKeys.contains(DimTypesEnum.YEAR.getNumber()))
        {
            dim2member.put(DimTypesEnum.YEAR.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + _ctx.getYear()), _ctx.getYear()));
        }
        if (!dimKeys.contains(DimTypesEnum.PERIOD.getNumber()))
        {
            dim2member.put(DimTypesEnum.PERIOD.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + _ctx.getPeriod()), _ctx.getPeriod()));
        }
        if (!dimKeys.contains(DimTypesEnum.SCENARIO.getNumber()))
        {
            dim2member.put(DimTypesEnum.SCENARIO.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + _ctx.getScenario()), _ctx.getScenario()));
        }
        if (!dimKeys.contains(DimTypesEnum.CURRENCY.getNumber()))
        {
            dim2member.put(DimTypesEnum.CURRENCY.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + _ctx.getCurrency()), _ctx.getCurrency()));
        }
        if (!dimKeys.contains(DimTypesEnum.PROCESS.getNumber()))
        {
            dim2member.put(DimTypesEnum.PROCESS.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber())), _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber())));
        }
        // MyCompany defaults to the current org, but only on cubes that have that dimension.
        if (hasMC && !dimKeys.contains(DimTypesEnum.MYCOMPANY.getNumber()))
        {
            dim2member.put(DimTypesEnum.MYCOMPANY.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + _ctx.getOrg()), _ctx.getOrg()));
        }
        // An InterCompany member given as the CURRENT system variable is replaced by the current
        // org.
        if (dimKeys.contains(DimTypesEnum.INTERCOMPANY.getNumber()) &&
                SystemVarsEnum.CURRENT.getNumber().equals(dim2member.get(DimTypesEnum.INTERCOMPANY.getNumber()).p2))
        {
            dim2member.put(DimTypesEnum.INTERCOMPANY.getNumber(),
                    Pair.onePair(new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + _ctx.getOrg()), _ctx.getOrg()));
        }
        //Fills default values for user-defined dimensions
        SchemeContext.getInstanceThreadCahce(_ctx.getModelId()).getDimensions().stream()
                .filter(dimension -> !dimension.isIssys() && !dimKeys.contains(dimension.getNumber()))
                .forEach(dim -> dim2member.put(dim.getNumber(), Pair.onePair(
                        new ParamItem(dim.getShortnum() + "." + (dim.getShortnum() + "None")),
                        dim.getShortnum() + "None")));

        // Runs last because it needs the final Entity and Process members.
        replaceOrgByBp(dim2member);
    }

    /**
     * For an org-relation process, an entity member without "_" becomes orgpnumber + "_" + the
     * context org, e.g. P1 and O2 give "P1_O2". For other processes, an entity containing "_" is
     * cut to its second segment, so "P1_O2" gives "O2" and "a_b_c" gives "b". The existing
     * ParamItem is changed through fixParam and then stored again with the new member.
     */
    private void replaceOrgByBp(Map<String, Pair<ParamItem, String>> dim2member)
    {
        Pair<ParamItem, String> processPair = dim2member.get(DimTypesEnum.PROCESS.getNumber());
        Pair<ParamItem, String> orgPair = dim2member.get(DimTypesEnum.ENTITY.getNumber());
        if (orgPair != null)
        {
            if (processPair != null && OrgRelaProcessMembPool.isRelaProcess(processPair.p2))
            {
                if (!orgPair.p2.contains("_") && _ctx.getProperty("orgpnumber") != null)
                {
                    String orgPnumber = _ctx.getProperty("orgpnumber") + "_" + _ctx.getOrg();
                    orgPair.p1.fixParam(DimTypesEnum.ENTITY.getShortNumber() + "." + orgPnumber);
                    dim2member.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair(orgPair.p1, orgPnumber));
                }
            } else if (orgPair.p2.contains("_"))
            {
                String[] split = orgPair.p2.split("_");
                orgPair.p1.fixParam(DimTypesEnum.ENTITY.getShortNumber() + "." + split[1]);
                dim2member.put(DimTypesEnum.ENTITY.getNumber(), Pair.onePair(orgPair.p1, split[1]));
            }
        }
    }

    @Override
    protected void execCalculate(List<VFormula> formulas) {
        if (formulas.isEmpty()) return;
        // Orders the dimensions by dseq so that select fields and filters are added in dimension
        // sequence; two keys with equal dseq compare as equal, and the TreeMap keeps only one of
        // them.
        final TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) ->
                dimOrderMap.get(k1) - dimOrderMap.get(k2));
        // A set multimap drops duplicate members that several formulas share for the same
        // dimension.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        List<VFormula> resultFormula = new ArrayList<>();
        formulas.iterator().forEachRemaining(e ->
        {
            // A formula with a conversion message adds no filters and gets no fillBack.
            if (StringUtils.isEmpty(e.getExceptionMsg()))
            {
                for (ParamItem p : e.getParamList())
                {
                    String[] arrays = splitStr(p.toString());
                    // The prefix is lower-cased to match dimNumMap; an unknown prefix yields a
                    // null key.
                    dim2MembMap.put(dimNumMap.get(arrays[0].toLowerCase(Locale.ENGLISH)), arrays[1]);
                }
                resultFormula.add(e);
            }
        });
        if (dim2MembMap.isEmpty()) return;
        kvMap.putAll(dim2MembMap.asMap());
        SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
        kvMap.forEach((k, v) ->
        {
            sql.addSelectField(k);
            sql.addFilter(k, v.toArray(new String[0]));
        });
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> result = rs.asMap();
        // Each kept formula receives the same full result map.
        resultFormula.forEach(f -> f.fillBack(result));
    }

    /**
     * Loads the bcm_dimension rows of this cube through the cache; it must run before defaults are
     * filled or a query is built.
     */
    private void initDimNumMap()
    {
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,shortnumber,dseq,issysdimension",
                new QFBuilder().add("model.number", "=", _ctx.getCubeNumber()).toArray())
                .values().forEach(e ->
        {
            dimNumMap.put(
                    e.getString("shortnumber").toLowerCase(Locale.ENGLISH),
                    e.getString("number")
            );
            // Both keys are stored: the query keys come from dimNumMap values (full numbers),
            // while short numbers may also be looked up.
            dimOrderMap.put(e.getString("shortnumber"), e.getInt("dseq"));
            dimOrderMap.put(e.getString("number"), e.getInt("dseq"));
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("number"))) hasMC = true;
            if (!e.getBoolean("issysdimension")) userDefinedDim.add(e.getString("shortnumber"));
        });
    }
}
