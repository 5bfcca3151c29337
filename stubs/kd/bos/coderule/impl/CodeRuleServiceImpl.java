// Stand-in for the platform's code rule service: every entity has one rule, its number in upper
// case, a dash and the next value of its own sequence in the store, eight digits wide
// (BCM_RPTADJUST-00000001).
package kd.bos.coderule.impl;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.H2Store;

public class CodeRuleServiceImpl implements ICodeRuleService {

    private static final Pattern ENTITY_NUMBER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    @Override
    public boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return entityNumber != null && ENTITY_NUMBER.matcher(entityNumber).matches();
    }

    @Override
    public List<String> getNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        return nextNumbers(entityNumber, dataEntities.size());
    }

    /** The next count numbers of the entity's rule. */
    public List<String> nextNumbers(String entityNumber, int count) {
        if (!isExist(entityNumber, null, null)) {
            throw new IllegalArgumentException("No code rule for entity " + entityNumber);
        }
        String prefix = entityNumber.toUpperCase(Locale.ENGLISH);
        String sequence = "seq_coderule_" + entityNumber.toLowerCase(Locale.ENGLISH);
        return H2Store.execute(con -> {
            List<String> numbers = new ArrayList<>(count);
            try (Statement st = con.createStatement()) {
                st.execute("create sequence if not exists " + sequence);
                for (int i = 0; i < count; i++) {
                    try (ResultSet rs = st.executeQuery("select next value for " + sequence)) {
                        rs.next();
                        numbers.add(String.format("%s-%08d", prefix, rs.getLong(1)));
                    }
                }
            }
            return numbers;
        });
    }
}
