/*
 * Provides a stream collector that totals BigDecimal amounts taken from each element by a mapper.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * 差异处理用的收集器
 */
public class ColletorsExt {

    private ColletorsExt() {
    }

    /**
     * BigDecimal 求和；null 按 0 计，没有元素时为 0。
     */
    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        // Reduces from ZERO with BigDecimal.add, so the sum is exact with no rounding; mapping
        // 1.50, null and 2 gives 3.50.
        return Collectors.reducing(BigDecimal.ZERO, t -> {
            BigDecimal v = mapper.apply(t);
            return v == null ? BigDecimal.ZERO : v;
        }, BigDecimal::add);
    }
}
