// Stand-in for the platform's grouping step: aggregates are added, finish() yields one row per
// group with the key columns first.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias);

    DataSet finish();
}
