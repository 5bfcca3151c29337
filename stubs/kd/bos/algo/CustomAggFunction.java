// Stand-in for the platform's custom aggregate: a group's values are added one by one to an
// accumulator, partial accumulators are combined, and the result is read from the last one.
package kd.bos.algo;

public abstract class CustomAggFunction<T> {

    private final String name;
    private final DataType resultType;

    protected CustomAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public String getName() {
        return name;
    }

    public DataType getResultType() {
        return resultType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue1, T aggValue2);

    public abstract Object getResult(T aggValue);
}
