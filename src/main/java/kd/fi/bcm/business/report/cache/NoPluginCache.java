/*
 * Keeps page cache entries in a plain HashMap that belongs to each instance, so put, get and
 * remove affect only this object. The big-object, expiry, save and batch-remove calls do nothing,
 * and getBigObject and getPageId return null.
 */
package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 *<h1>基于内存Map的页面缓存实现，不支持大对象缓存和过期</h1>
 */
public class NoPluginCache implements IPageCache
{

	@Override
	public String getPageId()
	{	
		return null;
	}

	private Map<String,String> cacheMap = new HashMap<>(16);

	@Override
	public void put(String key, String value)
	{
		cacheMap.put(key, value);
	}

	@Override
	public void put(Map<String, String> value)
	{
		cacheMap.putAll(value);
	}

	@Override
	public String get(String key)
	{
		return cacheMap.get(key);
	}

	@Override
	public void remove(String key)
	{
		cacheMap.remove(key);
	}

	public void expireAfter(int time){

	}

	/**
	 * Returns the live map rather than a copy, so callers that change it change the cache.
	 */
	public Map<String, String> getAll(){
		return cacheMap;
	}

	@Override
	public void putBigObject(String key, String value)
	{
		
	}

	@Override
	public String getBigObject(String key)
	{
		return null;
	}

	@Override
	public void removeBigObject(String key)
	{
		
	}

	public void saveChanges()
	{
		
	}

	public void batchRemove(List<String> keys)
	{
		
	}

}
