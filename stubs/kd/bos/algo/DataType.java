// Stand-in for the platform's data set column types.
package kd.bos.algo;

public final class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType UnknownType = new DataType("Unknown");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a value; null and other classes give UnknownType. */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Number) {
            return BigDecimalType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof java.util.Date || value instanceof java.time.temporal.Temporal) {
            return DateType;
        }
        return UnknownType;
    }

    public boolean isIntegral() {
        return this == IntegerType || this == LongType;
    }

    @Override
    public String toString() {
        return name;
    }
}
