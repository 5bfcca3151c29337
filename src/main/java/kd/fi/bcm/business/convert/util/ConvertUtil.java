/*
 * Static helpers used around currency conversion. The two getRate methods pick a stored rate from
 * a RateModel: the simple one goes by the account's ExchangeEnum, and the other goes first by the
 * change type's ChangewayEnum, falling back to the simple one. handleCurrency rounds the amounts
 * of loaded rows to each currency's scale. updateConvertStatusBatch writes one status update per
 * cell to t_bcm_convertstatus in a single batch on the bcm route.
 */
package kd.fi.bcm.business.convert.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * Conversion helpers: id parsing, the rate of an account and change type, currency scales, and
 * the conversion status of converted data (t_bcm_convertstatus).
 */
public class ConvertUtil {

    private ConvertUtil() {
    }

    /** The value as a Long: numbers and numeric text; null or blank gives null. */
    public static Long convertObjToLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Any Number is truncated by longValue, so 12.9 gives 12; other objects are parsed
            // from their text.
            return ((Number) value).longValue();
        }
        return convertStrToLong(value.toString());
    }

    public static Long convertStrToLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // The text is trimmed first, so " 42 " gives 42; non-numeric text throws
        // NumberFormatException from Long.valueOf.
        return Long.valueOf(value.trim());
    }

    /**
     * The stored rate an account is converted with: closing, average or user-defined rate, 1 for
     * ONE and 0 for NONE (not converted).
     */
    public static BigDecimal getRate(RateModel rateModel, ExchangeEnum exchange) {
        if (exchange == null) {
            return null;
        }
        // rateModel must not be null for the three rate cases. For EMPTY_RATE_MODEL those cases
        // give null, because it has no row.
        switch (exchange) {
            case NONE:
                return BigDecimal.ZERO;
            case ONE:
                return BigDecimal.ONE;
            case TERMINAL:
                return rateModel.getRateByNumber("ClosingRate");
            case AVERAGE:
                return rateModel.getRateByNumber("AverageRate");
            case UserdefinedRate:
                return rateModel.getRateByNumber("UserdefinedRate");
            default:
                return null;
        }
    }

    /**
     * The rate of an account and change type. The change type's way decides: not converted (0),
     * at the account's rate, at the rate of the beginning of the year (the BOY counterpart of the
     * account's rate), or at the period's average rate. At the rate of the day it arose there is no
     * stored rate: null, and the caller falls back to the account's rate.
     */
    public static BigDecimal getRate(String accountNumber, String changeTypeNumber, ExchangeEnum exchange,
                                     ChangewayEnum changeway, RateModel rateModel) {
        // A null way or ACCOUNT ignores the change type and uses the account's own rate.
        if (changeway == null || changeway == ChangewayEnum.ACCOUNT) {
            return getRate(rateModel, exchange);
        }
        switch (changeway) {
            case NONE:
                return BigDecimal.ZERO;
            // Only the three stored rates have a BOY counterpart. NONE and ONE fall through to the
            // account's rate below and still give 0 and 1.
            case EARLYYEARTURN:
                if (exchange == ExchangeEnum.AVERAGE) {
                    return rateModel.getRateByNumber("BOYAverageRate");
                }
                if (exchange == ExchangeEnum.UserdefinedRate) {
                    return rateModel.getRateByNumber("BOYUserdefinedRate");
                }
                if (exchange == ExchangeEnum.TERMINAL) {
                    return rateModel.getRateByNumber("BOYRate");
                }
                return getRate(rateModel, exchange);
            case THIS:
                // Uses the period's average rate, whatever the account's ExchangeEnum is.
                return rateModel.getRateByNumber("AverageRate");
            default:
                return null;
        }
    }

    public static Integer getCurrencyScale(String cubeNumber, String sceneNumber, String currencyNumber,
                                           String accountNumber) {
        // The cube number is turned into a model id before the scale lookup.
        return CurrencyScaleHandler.getNewCurrencyScale(MemberReader.findModelIdByNum(cubeNumber), sceneNumber,
                currencyNumber, accountNumber);
    }

    /**
     * Rounds the amount fields of extended data rows to the scale of each row's currency in its
     * scenario. Rows without a currency or scenario are left as they are.
     */
    public static void handleCurrency(String modelNum, DynamicObject[] extendDatas, Set<String> amountFields) {
        for (DynamicObject data : extendDatas) {
            String currency = memberNumber(data, "currency");
            String scenario = memberNumber(data, "scenario");
            if (currency == null || scenario == null) {
                continue;
            }
            // The scale is looked up for each row, since rows can differ in currency and scenario.
            Integer scale = CurrencyScaleHandler.getCurrencyScale(scenario, currency, modelNum);
            for (String field : amountFields) {
                if (!data.containsProperty(field)) {
                    continue;
                }
                Object value = data.get(field);
                // Only BigDecimal values are rounded, half up: with scale 2, 1.005 becomes 1.01
                // and 1.004 becomes 1.00. Other types and nulls are left unchanged.
                if (value instanceof BigDecimal) {
                    data.set(field, ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP));
                }
            }
        }
    }

    private static String memberNumber(DynamicObject data, String field) {
        if (!data.containsProperty(field)) {
            return null;
        }
        Object value = data.get(field);
        // A reference field holds the member object, whose number is taken; a plain field is used
        // through its text.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return value == null ? null : value.toString();
    }

    /**
     * Marks the conversions of the given cells as updated, so they are converted again: each row
     * names scenario, year, period and entity by number; cvtCurrencyNum, when given, limits it to
     * the conversions into that currency.
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrencyNum) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Long modelId = MemberReader.findModelIdByNum(cube);
        Long cvtCurrencyId = null;
        if (cvtCurrencyNum != null) {
            // The currency id is resolved once for the whole batch, not once per row.
            cvtCurrencyId = MemberReader.findCurrencyMemberByNum(cube, cvtCurrencyNum).getId();
        }
        // The optional currency condition is appended last, so its placeholder matches the
        // trailing element of each parameter array built below.
        String sql = "update t_bcm_convertstatus set fstatus = ? where fmodelid = ? and fsceneid = ? and fyearid = ?"
                + " and fperiodid = ? and fentityid = ?" + (cvtCurrencyId == null ? "" : " and fcvtcurrencyid = ?");
        List<Object[]> params = new ArrayList<>(rows.size());
        // Each row becomes one parameter array in placeholder order: status, model, scene, year,
        // period, entity, then the currency when it is given.
        for (Map<String, String> row : rows) {
            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(cube, row.get(PresetConstant.SCENE_DIM));
            IDNumberTreeNode year = MemberReader.findFyMemberByNum(cube, row.get(PresetConstant.FY_DIM));
            IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, row.get(PresetConstant.PERIOD_DIM));
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, row.get(PresetConstant.ENTITY_DIM));
            if (cvtCurrencyId == null) {
                params.add(new Object[]{ConvertStatusEnum.UPDATED.getIndex(), modelId, scene.getId(), year.getId(),
                        period.getId(), org.getId()});
            } else {
                params.add(new Object[]{ConvertStatusEnum.UPDATED.getIndex(), modelId, scene.getId(), year.getId(),
                        period.getId(), org.getId(), cvtCurrencyId});
            }
        }
        // All rows are sent in one batch call; a row that matches no status record updates
        // nothing.
        DB.executeBatch(new DBRoute("bcm"), sql, params);
    }
}
