// Stand-in for the platform's join step: key pairs are added with on(...), the output columns with
// select(...), and finish() yields the joined rows.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
