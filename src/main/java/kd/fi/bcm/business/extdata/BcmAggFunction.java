/*
 * Defines a group_concat aggregate that collects the distinct non-empty string forms of the values
 * it sees, in first-seen order. Partial results are merged by set union and returned joined with
 * semicolons.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.base.Joiner;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class BcmAggFunction extends CustomAggFunction<Set<String>> {
    
    public BcmAggFunction() {
        super("group_concat", DataType.StringType);
    }

    @Override
    public Set<String> newAggValue() {
        return new LinkedHashSet<>(10);
    }

    @Override
    public Set<String> addValue(Set<String> aggValue, Object value) {
        // Nulls, and values whose text fails the non-empty check, leave the set unchanged.
        if(Objects.isNull(value) || !StringUtils.isNotEmpty(value.toString())){
            return aggValue;
        }
        aggValue.add(value.toString());
        return aggValue;
    }
    @Override
    public Set<String> combineAggValue(Set<String> aggValue, Set<String> aggValue2) {
        // The first set is copied, so neither input is changed, and its entries stay ahead of new
        // ones from the second.
        LinkedHashSet<String> res = new LinkedHashSet<>(aggValue);
        res.addAll(aggValue2);
        return res;
    }


    @Override
    public Object getResult(Set<String> aggValue) {
        if (CollectionUtils.isEmpty(aggValue)) {
            return "";
        }
        // Values A, B, A give the set [A, B] and the result "A;B".
        return Joiner.on(";").join(aggValue);
    }
}
