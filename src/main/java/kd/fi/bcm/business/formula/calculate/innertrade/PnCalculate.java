/*
 * Pn requires four parameters, parses the unit and two dates, then counts whole periods between
 * the dates with ChronoUnit. Each date is either literal ISO text or a model.field read from the
 * row data on the context.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.PnFormula;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * Pn(unit, start, end, row key): the number of whole periods from start to end; the unit is D
 * (days), M (months), Q (quarters) or Y (years). A date is written yyyy-MM-dd, or as "model.field"
 * of the row.
 */
public class PnCalculate extends AbstractCalculate<PnFormula> {

    /**
     * The rows are on the context; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the rows are on the context
    }

    @Override
    protected void execCalculate(List<PnFormula> formulas) {
        for (PnFormula f : formulas) {
            try {
                if (f.getParamList().size() < 4) {
                    throw new EvalException("Pn needs unit, start, end and row key.");
                }
                // Locale.ENGLISH keeps the unit match independent of the default locale, so "m"
                // matches M.
                String unit = f.getParamList().get(0).toString().trim().toUpperCase(Locale.ENGLISH);
                LocalDate start = date(f, f.getParamList().get(1).toString());
                LocalDate end = date(f, f.getParamList().get(2).toString());
                // Quarters and years come from whole months by integer division, so they truncate
                // toward zero, and an end before the start gives negative counts.
                long months = ChronoUnit.MONTHS.between(start, end);
                long n;
                switch (unit) {
                    case "D":
                        n = ChronoUnit.DAYS.between(start, end);
                        break;
                    case "Q":
                        // For example, 2023-01-15 to 2024-04-14 is 14 whole months, since the 14th
                        // falls before the 15th, giving Q 4 and Y 1.
                        n = months / 3;
                        break;
                    case "Y":
                        n = months / 12;
                        break;
                    case "M":
                        n = months;
                        break;
                    default:
                        throw new EvalException(String.format("unknown period unit \"%s\".", unit));
                }
                f.setValue(BigDecimal.valueOf(n));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private LocalDate date(PnFormula f, String text) {
        String value = text.trim();
        int dot = value.indexOf('.');
        // Text with a dot and a non-digit first character is read as model.field; text starting
        // with a digit is taken as a literal date.
        if (dot > 0 && !Character.isDigit(value.charAt(0))) {
            Map<?, ?> row = FormulaUtils.getModelData(_ctx, f.getParamList(), value.substring(0, dot));
            Object v = row == null ? null : row.get(value.substring(dot + 1));
            if (v instanceof java.util.Date) {
                // A java.util.Date is turned into a LocalDate through java.sql.Date, which uses
                // the JVM's default time zone.
                return new Date(((java.util.Date) v).getTime()).toLocalDate();
            }
            // A missing row or field becomes empty text, which then fails to parse.
            value = v == null ? "" : v.toString().trim();
        }
        if (value.length() > 10) {
            // Keeping the first ten characters drops a time part, so "2024-03-01 00:00:00" parses
            // as 2024-03-01.
            value = value.substring(0, 10);
        }
        try {
            return LocalDate.parse(value);
        } catch (Exception e) {
            // The message names the original parameter text, not the looked-up value.
            throw new EvalException(String.format("\"%s\" is not a date.", text));
        }
    }
}
