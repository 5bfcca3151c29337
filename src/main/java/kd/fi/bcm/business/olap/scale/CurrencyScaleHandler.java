/*
 * Rounds the money values of an OLAP save request to their configured precision before they are
 * written. handle first builds a data-type lookup for the model's typed and user-defined dimension
 * members and reads the account scales for every account in the request. It then walks each money
 * cell, resolving each dimension from either the fixed dimensions or the cell key. Date cells are
 * reformatted to UTC, non-numeric cells of numeric types are removed, currency cells outside TCF
 * processes are rounded by account or scenario/currency scale, and all other numbers are capped at
 * 15 decimals. Lookups are memoised in the per-thread cache, and the TCF member set in the global
 * cache.
 */
package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.sdk.annotation.SdkDeprecated;

import kotlin.Pair;

/**
 * 保存数据时处理精度
 */
@SdkDeprecated
public class CurrencyScaleHandler {
	/**
     * 币种精度默认值
     */
    public static final int DEF_CURRENCY_SCALE = 2;

    /**
     * Sentinel meaning "no account scale"; it lies outside the scales handled by
     * handleByScaleEnum, so handleCurrency can tell an account override from the scenario/currency
     * fallback.
     */
    public static final int DISABLE_ACCOUNT_SCALE = -5;

    /**
     * Only static methods are offered, so construction is rejected outright.
     */
    private CurrencyScaleHandler() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * Mutates cellSets in place: cell values are replaced or cells removed; nothing is returned.
     * Throws KDBizException if Process, Account, Currency or Scenario is neither fixed nor a key
     * dimension when it is needed.
     */
    public static void handle(SaveCommandInfo info, CellSet cellSets, String cubeNumber) {
        List<String> dims = info.getDimensions();
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);

        // The order here sets priority in getDimCellDataType: the first dimension whose member has
        // a data type decides the cell's type, so typed dimensions win over user-defined ones.
        List<String> dimlist = new ArrayList<>();
        dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
        dimlist.addAll(userDefines.keySet());

        Map<String, DataTypeEnum> dataTypeCache = getDataTypeMap(modelId, dimlist);

        Pair<MembersKey, Object> entry;

        // Seeded once with the fixed members; the per-cell loop overwrites only the key
        // dimensions, so fixed entries stay valid for every cell.
        Map<String, String> cellDim = new HashMap<>(16);
        for (FixedDimension fixedDimension : fixedDimensions) {
            cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
        }
        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
        Iterator<Pair<MembersKey, Object>> iterator_account = cellSets.getMetricEntries(fMoney);
        // A first pass gathers the distinct accounts so their scales are read in one lookup
        // instead of once per cell.
        Set<String> accountNumberSet = new HashSet<String>(10);
        while (iterator_account.hasNext()) {
        	Pair<MembersKey, Object> entry_account = iterator_account.next();
        	MembersKey key = entry_account.getFirst();
        	String accountMember = getMemberNumberByKey("Account", key, info);
        	accountNumberSet.add(accountMember);
        }
        Map<String, Integer> accountMap = getAccountScale(modelId, accountNumberSet);
        // 配置精度只对money生效
        for (String measure : info.getMeasures()) {
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            String currencyNumber;
            String scenarioNumber;
            String accountNumber;

            // 获取factable的process
            Pair<Integer, String> processPair = getMemberInfoPair("Process", info);
            int processIndex = processPair.getFirst();
            // Process members whose long number starts with Process!TCF; cells under them skip
            // scale rounding and only get the 15-decimal cap.
            Set<String> tcfNumbers = getAllTcfChildMember(cubeNumber);
            // Keyed by scenario plus currency, shared by every cell of this save so each pair is
            // queried at most once.
            Map<String, Integer> scaleCache = new HashMap<>(16);
            // Cells are collected here and removed only after the iteration has finished.
            List<String[]> coordinates = new ArrayList<>(10);
			int accountScale;

            while (it.hasNext()) {
                entry = it.next();
                Object value = entry.getSecond();
                MembersKey key = entry.getFirst();
                // Key position i belongs to dims.get(i), so the key must follow the dimensions
                // order of info.
                for (int i = 0; i < dims.size(); i++) {
                    cellDim.put(dims.get(i), key.get(i).toString());
                }
                // A null result (an enum member whose item type is missing) equals neither DATETP
                // nor CURRENCY, so a numeric value then only gets the 15-decimal cap.
                DataTypeEnum dimCellDataType = getDimCellDataType(dataTypeCache, cellDim, dimlist);
                if (DataTypeEnum.DATETP == dimCellDataType) {
                    cellSets.set(getCoordinates(key), fMoney, DateTimeUtils.formatDateToUTC(String.valueOf(value)));
                } else {
                	// A non-number whose raw type is numeric (default, currency, uncurrency or
                	// proportion) is dropped from the save; a non-number of any other type is left
                	// unchanged.
                	if (!(value instanceof Number)) {
						// The raw type is used here, so an enum-typed member is judged as ENUMTP
						// rather than by its item type.
						DataTypeEnum oriDimCellDataType = getDimCellDataTypeNoEnum(dataTypeCache, cellDim, dimlist);
						if (DataTypeEnum.DEFAULT == oriDimCellDataType || DataTypeEnum.CURRENCY == oriDimCellDataType || DataTypeEnum.UNCURRENCY == oriDimCellDataType || DataTypeEnum.PROPORTION == oriDimCellDataType) {
							coordinates.add(getCoordinates(key));
						}
						continue;
					}
                    String processMember;
                    // Index -1 means Process is fixed for the whole request, so the fixed value is
                    // used instead of a key position.
                    if (processIndex == -1) {
                        processMember = processPair.getSecond();
                    } else {
                        processMember = key.getKey(processIndex);
                    }
                    if (!tcfNumbers.contains(processMember) && DataTypeEnum.CURRENCY == dimCellDataType) {
                        currencyNumber = getMemberNumberByKey("Currency", key, info);
                        scenarioNumber = getMemberNumberByKey("Scenario", key, info);
                        accountNumber = getMemberNumberByKey("Account", key, info);
                        // An account with no row in bcm_accountscale keeps DISABLE_ACCOUNT_SCALE
                        // and falls back to the scenario/currency scale.
                        accountScale = DISABLE_ACCOUNT_SCALE;
                        // accountMap holds every collected account, with null for those lacking a
                        // scale row, so the null check is what keeps the sentinel.
                        if (accountMap.get(accountNumber) != null) {
                        	accountScale = accountMap.get(accountNumber);
                        }
                        handleCurrency(cubeNumber, cellSets, fMoney, new Pair<>(scenarioNumber, currencyNumber), entry, scaleCache, accountScale);
                    } else {
                        // 精度最多保留15位
                        BigDecimal bigDecimal;
                        if (value instanceof BigDecimal) {
                            bigDecimal = (BigDecimal) value;
                        } else {
                            bigDecimal = new BigDecimal(value.toString());
                        }
                        // Example: 0.1234567890123456 has scale 16, so it becomes
                        // 0.123456789012346; values with 15 or fewer decimals are not written
                        // back.
                        if (bigDecimal.scale() > 15) {
                            value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                            cellSets.set(getCoordinates(key), fMoney, value);
                        }
					}
                }
            }
            // Each removal uses the full coordinate array built from the key.
            if (coordinates.size() > 0) {
            	coordinates.forEach(ele -> cellSets.remove(ele));
            }
        }
    }

	/**
	 * Groups enum value names of the model by their dimension number; values without a dimension
	 * are grouped under "newEnum". The map is cached per thread and model.
	 */
	private static Map<String, Set<String>> getAllEnumValue(Long modelId) {
		return (Map<String, Set<String>>) ThreadCache.get("getallEnumValue_olapsavedata" + modelId, () -> {
			String selectField = "id, name, dimension.number";
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			DynamicObjectCollection enumValueList = QueryServiceHelper.query("bcm_enumvalue", selectField, qfBuilder.toArray());
			Map<String, Set<String>> dim2Enums = new HashMap<>(enumValueList.size());
			for (DynamicObject enumvalue : enumValueList) {
				if (StringUtils.isEmpty(enumvalue.getString("dimension.number"))) {
					dim2Enums.computeIfAbsent("newEnum", k -> new HashSet<String>()).add(enumvalue.getString("name"));
				} else {
					dim2Enums.computeIfAbsent(enumvalue.getString("dimension.number"), k -> new HashSet<String>()).add(enumvalue.getString("name"));
				}
			}
			return dim2Enums;
		});
	}

    /**
     * 只处理超出15位的场景，限制数值的小数位数
     */
    public static void handleToOlapScale(SaveCommandInfo info, CellSet cellSets) {
        // Unlike handle, no data type or configured scale is consulted; only the 15-decimal cap is
        // applied.
        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();

        for (String measure : info.getMeasures()) {
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);

            Pair<MembersKey, Object> entry;
            while (it.hasNext()) {
                entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                // 精度最多保留15位
                if (value instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) value;
                    if (bigDecimal.scale() > 15) {
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        cellSets.set(getCoordinates(key), fMoney, value);
                    }
                }
            }
        }
    }

    /**
     * pair is (scenario, currency). A configured account scale always wins; otherwise the
     * scenario/currency scale comes from scaleCache or getCurrencyScale. Account scales are never
     * stored in scaleCache, so the cache holds only scenario/currency results.
     */
    public static void handleCurrency(String cubeNumber, CellSet cellSets, String fMoney,
                                      Pair<String, String> pair, Pair<MembersKey, Object> entry, Map<String, Integer> scaleCache, int accountScale) {
        String combinaKey = pair.getFirst() + pair.getSecond();
        Integer scale = scaleCache.get(combinaKey);
        if (accountScale != DISABLE_ACCOUNT_SCALE) {
        	scale = accountScale;
        } else if (scale == null) {
            scale = getCurrencyScale(pair.getFirst(), pair.getSecond(), cubeNumber);
            scaleCache.put(combinaKey, scale);
        }

        MembersKey key = entry.getFirst();
        Object value = entry.getSecond();
        // Non-BigDecimal numbers are converted through their string form, avoiding the binary
        // error of the double constructor.
        BigDecimal result = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        result = handleByScaleEnum(result, scale);
        cellSets.set(getCoordinates(key), fMoney, result);
    }

    /**
     * Power-of-ten cases round to a whole multiple: divide by 10^unit to zero decimals with
     * HALF_UP, then multiply back. With unit 3, 12345.6 becomes 12.3456, then 12, then 12000.
     * Decimal cases call setScale with the configured scale, so scale 2 turns 3.14159 into 3.14.
     * Any other enum constant returns the value unchanged.
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        // scale 配置的精度
        CurrencyScaleEnum scaleEnum = CurrencyScaleEnum.value(scale.toString());
        // The enum's string value is parsed and its sign dropped, giving the exponent used by the
        // power-of-ten cases.
        int unit = Math.abs(Integer.parseInt(scaleEnum.value));
        switch (scaleEnum) {
            case TENTHOUSAND:
            case THOUSAND:
            case HUNDRED:
            case TEN:
            case ONE:
                BigDecimal tenNum = BigDecimal.TEN.pow(unit);
                value = value.divide(tenNum, 0, RoundingMode.HALF_UP);
                value = value.multiply(tenNum);
                break;
            case ONESCALE:
            case TWOSCALE:
            case THIRDSCALE:
            case FOURSCALE:
            case FIVESCALE:
            case SIXSCALE:
            case SEVENSCALE:
            case EIGHTSCALE:
            case NINESCALE:
            case TENSCALE:
            case ELEVENSCALE:
            case TWELVESCALE:
            case THIRTYSCALE:
            case FOURTYSCALE:
            case FIFTYSCALE:
                // The decimal cases fall through into default, which only breaks, so no further
                // step follows the setScale.
                value = value.setScale(scale, RoundingMode.HALF_UP);
            default:
                break;
        }
        return value;
    }

    /**
     * Cached per thread under cube, scenario and currency. Queries the scenario member for a scale
     * entry of that currency, and returns DEF_CURRENCY_SCALE when there is no such row or its
     * scale is null.
     */
    public static Integer getCurrencyScale(String scenarioNumber, String currencyNumber, String cubeNumber) {

        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        return ThreadCache.get("getCurrencyScale" + cubeNumber + "_" + scenarioNumber + "_" + currencyNumber, () -> {
            String selectFields = "scaleentry.scale as scale";
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("number", "=", scenarioNumber);
            qf.add("scaleentry.currency.number", "=", currencyNumber);
            DynamicObject dimObj = QueryServiceHelper.
                    queryOne("bcm_scenemembertree", selectFields, qf.toArray());
            if (dimObj != null && dimObj.get("scale") != null) {
                return dimObj.getInt("scale");
            }
            return DEF_CURRENCY_SCALE;
        });
    }

	/**
     * 获取指定科目的精度
     *
     * @param modelId
     * @param accountNumberList
     * @return
     */
    public static Map<String, Integer> getAccountScale(long modelId, Collection<String> accountNumberList) {
        // Every requested account gets a key, mapped to null when it has no scale row; callers
        // must null-check rather than rely on containsKey.
        Map<String, Integer> accountMap = getAccountScale(modelId);
        Map<String, Integer> accountMapinlist = new HashMap<String, Integer>(accountNumberList.size());
        for (String account : accountNumberList) {
        	accountMapinlist.put(account, accountMap.get(account));
        }
        return accountMapinlist;
    }

	@SdkDeprecated
	public static Map<String, Integer> getAccountScale(long modelId) {
		// All account scales of the model are loaded in one query and cached per thread, so
		// repeated calls in one request reuse the map.
		return ThreadCache.get("accountScale" + modelId, () -> {
			String selectField = "accountnumber,scale";
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			DynamicObjectCollection accountList = QueryServiceHelper.query("bcm_accountscale", selectField, qfBuilder.toArray());
			Map<String, Integer> accountMap = new HashMap<String, Integer>(accountList.size());
			for (DynamicObject account : accountList) {
				// If an account number appears in several rows, the later row overwrites the
				// earlier one.
				accountMap.put(account.getString("accountnumber"), account.getInt("scale"));
			}
			return accountMap;
		});
	}

    /**
     * Returns the account scale if the account has one, else the scenario/currency scale. The
     * fallback argument is evaluated before getOrDefault runs, so getCurrencyScale is called even
     * when the account scale is used.
     */
    public static Integer getNewCurrencyScale(long modelId, String scenario, String currency, String accNum) {
        Map<String, Integer> accScaleMap = CurrencyScaleHandler.getAccountScale(modelId);
        return accScaleMap.getOrDefault(accNum, CurrencyScaleHandler.getCurrencyScale(scenario, currency, MemberReader.findModelNumberById(modelId)));
    }

    private static Set<String> getAllTcfChildMember(String cubeNumber) {
        // Held in the global cache per cube, so it is shared across threads rather than reloaded
        // each request.
        return GlobalCacheServiceHelper.getOrLoadNode("getAllTcfChild" + cubeNumber, () -> {
            QFilter tcfFilter = new QFilter("longnumber", "like", "Process!TCF%");
            QFilter modelFilter = new QFilter("model.number", "=", cubeNumber);
            Map<Object, DynamicObject> dimObj = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree",
                    "number", new QFilter[]{tcfFilter, modelFilter});
            return new ArrayList<>(dimObj.values()).stream().map(dyna -> dyna.getString("number"))
                    .collect(Collectors.toSet());
        });
    }

    /**
     * Merges the member data-type maps of all listed dimensions. Keys take the form
     * dimension_member, plus dimension_member_item for enum members, as read by the two
     * type-lookup methods below.
     */
    private static Map<String, DataTypeEnum> getDataTypeMap(Long modelId, List<String> dimNumbers) {
        Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
        for (String dimNum : dimNumbers) {
            Map<String, DataTypeEnum> dataTypeMap = MemberReader.getMemberDataType(modelId,
                    DimEntityNumEnum.getEntieyNumByNumber(dimNum), dimNum);
            dataTypeCache.putAll(dataTypeMap);
        }
        return dataTypeCache;
    }

    /**
     * Walks dimList in order and returns the type of the first dimension whose cell member is
     * typed; an ENUMTP member is replaced by its _item type. If no member is typed, the cell
     * counts as CURRENCY.
     */
    private static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache,
                                                   Map<String, String> cellDim, List<String> dimList) {
        for (String dimNum : dimList) {
            DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
            if (dataTypeEnum != null) {
                if (DataTypeEnum.ENUMTP == dataTypeEnum) {
                    return dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum) + "_item");
                }
                return dataTypeEnum;
            }
        }
        return DataTypeEnum.CURRENCY;
    }

    /**
     * Returns the fixed member when the dimension is fixed, otherwise the member at its key
     * position.
     */
    private static String getMemberNumberByKey(String dimKey, MembersKey key, SaveCommandInfo info) {
        Pair<Integer, String> pair = getMemberInfoPair(dimKey, info);
        int index = pair.getFirst();
        String member = null;
        if (index == -1) {
            member = pair.getSecond();
        } else {
            member = key.getKey(index);
        }
        return member;
    }

    /**
     * Copies the key's members in order, giving the coordinate array that CellSet.set and remove
     * take.
     */
    private static String[] getCoordinates(MembersKey key) {
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    /**
     * Fixed dimensions are checked first and yield index -1 with the member number; a key
     * dimension yields its position with an empty string. A dimension found in neither aborts the
     * whole save.
     */
    private static Pair<Integer, String> getMemberInfoPair(String dimension, SaveCommandInfo info) {
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        List<String> dimensions = info.getDimensions();
        for (FixedDimension dim : fixedDimensions) {
            if (dim.getName().equals(dimension)) {
                return new Pair<>(-1, dim.getValue());
            }
        }
        for (int i = 0; i < dimensions.size(); i++) {
            String dim = dimensions.get(i);
            if (dim.equals(dimension)) {
                return new Pair<>(i, "");
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("保存数据失败，处理精度时未获取到相关维度成员：%s。", "CurrencyScaleHandler_0",
                "fi-bcm-business", new Object[0]), dimension));
    }

	/**
	 * Same walk as getDimCellDataType, but ENUMTP is returned as is instead of being resolved to
	 * its item type.
	 */
	private static DataTypeEnum getDimCellDataTypeNoEnum(Map<String, DataTypeEnum> dataTypeCache,
			Map<String, String> cellDim, List<String> dimList) {
		for (String dimNum : dimList) {
			DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
			if (dataTypeEnum != null) {
				return dataTypeEnum;
			}
		}
		return DataTypeEnum.CURRENCY;
	}
}
