/*
 * Formats numeric strings with comma thousands grouping through DecimalFormat. Each public
 * formatter returns empty or non-numeric input unchanged, and otherwise parses a BigDecimal and
 * applies its own pattern through parseNumber. They differ only in how many fraction digits the
 * pattern fixes or allows.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class NumberQuantileValueUtil {

    /**
     * 将字符串表示的数字转换成千分位值表示的字符串
     *
     * @param value
     * @return
     */
    public static String change2QuantileValue(String value, String scaleStr) {
        if (StringUtils.isEmpty(value)) {
            return value;
        } else if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // scaleStr is appended to the integer pattern, so ".0" yields one fixed decimal place.
            return parseNumber(",###,##0" + scaleStr, bd);
        } else {
            return value;
        }

    }

    public static String change2QuantileValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        } else if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Always two decimals, for example 1234567.891 becomes "1,234,567.89".
            return parseNumber(",###,##0.00", bd);
        } else {
            return value;
        }

    }


    /**
     * 转换成千分位字符串，至少保留两位、至多六位小数
     *
     * @param value
     * @return
     */
    public static String change2QuantileValueDefault2Zero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        } else if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // At least two and at most six decimals, so 0.5 becomes "0.50" and 1.1234567 becomes
            // "1.123457".
            return parseNumber(",###,##0.00####", bd);
        } else {
            return value;
        }

    }


    /**
     * 将字符串表示的数字转换成千分位值表示的字符串,末尾0不显示
     *
     * @param value
     * @return
     */
    @SDKMark
    public static String change2QuantileValueNoEndZero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        } else if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Up to six decimals with trailing zeros dropped, so 2.50 becomes "2.5" and 3 becomes
            // "3".
            return parseNumber(",###,##0.######", bd);
        } else {
            return value;
        }

    }


    /**
     * 增加参数获取度量的小数位数
     * 将字符串表示的数字转换成千分位值表示的字符串
     *
     * @param value
     * @return
     */
    public static String change2QuantileValueByCM068(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        } else if (NumberUtils.isNumber(value)) {

            BigDecimal bd = new BigDecimal(value);
            // The decimal count comes from the parameter CM068. When it is unset, the
            // two-to-six-decimal pattern is used.
            Long l = ParamSettingServiceHelper.getInt(0L, "CM068");
            if (l == null) {
                return parseNumber(",###,##0.00####", bd);
            }
            // A value outside the int range makes parseInt throw NumberFormatException.
            int len = Integer.parseInt(l.toString());
            // One fixed zero is appended per decimal place. A count of 3 gives ",###,##0.000",
            // turning 1234.5 into "1,234.500"; zero or a negative count gives no fraction, turning
            // 1234.56 into "1,235".
            StringBuilder pattern = new StringBuilder(len > 0 ? ",###,##0." : ",###,##0");
            for (int i = 0; i<len;i++){
                pattern.append("0");
            }
            return parseNumber(pattern.toString(), bd);
        } else {
            return value;
        }

    }




    /**
     * Java数字按千分位显示
     *
     * @param pattern 要转换的格式
     * @param bd      要转换的数
     */
    public static String parseNumber(String pattern, BigDecimal bd) {
        // A new DecimalFormat is built on each call, using its default HALF_EVEN rounding and the
        // default locale's symbols.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(bd);
    }

}
