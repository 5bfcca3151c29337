/*
 * Declares the shared state that a check run reads and extends. It covers the starting CheckParam,
 * the model, entity and currency, dimension and field mappings, and entity sets split into leaf,
 * non-leaf and adjustment groups. It also holds template lists, batch and group sizes, and feature
 * switches. Parent map, currency mapping, monitoring flag, scopes, properties and the current
 * CheckResult are writable, so implementations keep mutable state that later steps read back.
 */
package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

public interface ICheckContext {

	boolean isSpptMultRule();

	boolean isSpptDataSort();

	boolean isSpptMyCompany();

	boolean isBatchDiff();

	Set<Long> getCheckRecordIds();

	Pair<Long, String> getModel();

	String[] getSelectField();

	String[] getMeasures();

	void addScope(String scopeName, Pair<String, String[]> scope);

	Collection<Pair<String, String[]>> getScopes();

	List<String> getAllDims();
	
	List<String> getUserDefineDims();

	CheckParam getCheckParam();

	Map<String, String> getUserDefineNumberMap();
	
	Map<String, String> getFieldMapped();

	Tuple<Long, String, String> getEntity();

	String getCurrencyNumber();

	boolean isCompany();

	Map<EntityKey, Pair<Long, String>> getParentMap();

	void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap);

	Map<String, List<CheckTmpl>> getCheckTmplMap();

	Map<String, Long> getAllDimNumberIdMapped();

	Map<Long, String> getAllDimIdNumberMapped();

	Map<String, String> getEntCurrencyMapped();

	void setEntCurrencyMapped(Map<String, String> entCurrencyMapped);

	boolean isNeedMonitorDataStatus();

	void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

	Set<String> getLeafEntitySet();

	Set<String> getUnLeafEntitySet();

	boolean isAvailable();

	CheckResult getCheckResult();

	<T> void putProperty(String key, T value);

	<T> T getProperty(String key);

	boolean isIncludeADJ();

	Set<String> getAdjEntitySet();

	Set<String> getNoMerge();

	void setCheckResult(CheckResult checkResult);

	Set<String> getSrptUnLeafEntitySet();

	Set<String> getCsteUnLeafEntitySet();

	Set<Long> getUnLeafEntityIds();

	int getBatchSize();

	Map<String, Pair<Long, String>> getSortedOrgByChangeType();

	int getCheckJNGroupSize();
}
