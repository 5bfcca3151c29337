/*
 * Contract an integration output implements: one output call, plus hooks for removing old data and
 * for reporting merge mode, new ids and target default values.
 */
package kd.fi.bcm.business.integration.di.output;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DIIOutput {

    void output();

    void removeOldData(Set<String> idNews, Map<String, String> filters, Map<String, String> fixedMember, Map<String, String> fixDim, List<Map<String, Object>> valueList);

    boolean isMerge();

    List<String> getIdNews();

    Map<String, String> getTrgDefValuesByOut();
}
