/*
 * Holds a dynamic page as ordered lists of areas and entries and applies it to a live form. check
 * loads the entity metadata once and hands it to every element, bindCtrlMapping then adds missing
 * properties and controls, and addToFront builds the design appearances. updatePage runs both
 * steps and pushes the new area containers and entry grid columns to the client. Lookup methods
 * find areas, entries or elements by sign. For pages whose fields keep changing, cacheMainProp
 * keeps a serialized snapshot of the entity properties in the page cache and rebuildProperties
 * restores it.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class Page extends PageBasicInfo{

	private static final long serialVersionUID = 1L;
	

	private List<Area> areaList=new ArrayList<Area>();

	private List<DynamicEntry> entryList = new ArrayList<DynamicEntry>();
	
	private boolean isChangeable;
	
	private boolean unStable;
	
	
	public Page() {
		super();
	}

	public List<Area> getAreaList() {
		return areaList;
	}

	public void addArea(Area area){
		areaList.add(area);
	}

	public void addEntry(DynamicEntry entry){
		entryList.add(entry);
	}
	
	public void setChangeable(boolean changeable) {
	    isChangeable = changeable;
	}
	
	public boolean isChangeable() {
	    return this.isChangeable;
	}
	
	public void bulidPage(IFormView view){
		
	}
	
	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType=view.getModel().getDataEntityType();
        mainEntityType.getProperties();
        // check must come first so that every element has entityMeta before any area or entry
        // binds.
        check(view);
        bindAreaList(view);
        entryList.forEach(a -> a.bindCtrlMapping(view));
    }

    private void bindAreaList(IFormView view) {
        // Sorting applies only when some area has a non-zero sort; e.g. sorts 0, 2, 1 bind in
        // order 0, 1, 2, and the stable sort keeps list order among equal values. A copy is
        // sorted, so areaList, and with it addToFront, keeps insertion order.
        boolean useSort = areaList.stream().anyMatch(area -> area.getSort() != 0);
        if (useSort) {
            List<Area> sortedList = new ArrayList<>(areaList);
            sortedList.sort(Comparator.comparingInt(Area::getSort));
            sortedList.forEach(a -> a.bindCtrlMapping(view));
        } else {
            areaList.forEach(a -> a.bindCtrlMapping(view));
        }
    }

	@Override
	public void addToFront() {
		areaList.forEach(a -> a.addToFront());
		entryList.forEach(a -> a.addToFront());
	}
	
	/**
	 * find control by control sign
	 * @param view
	 * @param sign
	 * @return
	 */
	public Control findControlBySign(IFormView view, String sign){
		for(Area area:areaList){
			for(Element ele : area.getElementListList()){
				// Searches area elements only, matching case-sensitively, and returns getControl
				// of the first match.
				if(ele.getSign().equals(sign))
					return ele.getControl(view);				
			}			
		}
		return null;
	}
	/**
	 * find element by control sign
	 * @param sign
	 * @return
	 */
	public Element findElementBySign(String sign){
		for(Area area:areaList){
			for(Element ele : area.getElementListList()){
				// Matches case-insensitively, and entries are searched after all areas, so an area
				// element wins over an entry element with the same sign.
				if(ele.getSign().equalsIgnoreCase(sign))
					return ele;				
			}			
		}
		for (DynamicEntry entry : entryList) {
			for(Element ele : entry.getElementListList()){
				if(ele.getSign().equalsIgnoreCase(sign))
					return ele;				
			}
		}
		return null;
	}	
	
	
	
	public Area findAreaBySign(String sign){
		for(Area area:areaList){
			if(area.getSign().equals(sign))
				return area;				
		}		
		return null;
	}
	
	public DynamicEntry findEntryBySign(String sign){
		for(DynamicEntry area:this.entryList){
			if(area.getSign().equals(sign))
				return area;				
		}		
		return null;
	}
	
	public void updatePage(IFormView view){
		//megre page bean to existing
		bindCtrlMapping(view);
		addToFront(); 
		//update area list
		this.areaList.forEach(a -> view.updateControlMetadata(a.getSign(), a.getContainerap().createControl()));
		this.entryList.forEach(a -> {			
			Map<String,Object> mapEntry = new HashMap<String,Object>();
			mapEntry.put("id", a.getSign());
			// Only the columns part of the entry's created control is sent; the client grid keyed
			// by the entry's sign is told to create its columns from it, and then the entry is
			// refreshed.
			mapEntry.put("columns", a.getEntryAp().createControl().get("columns"));	
			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			clientViewProxy.preInvokeControlMethod(a.getSign(),"createGridColumns",new Object [] {mapEntry});
			view.updateView( a.getSign());
		});
		
	}
	
	/**
	 * grid columns are sent to the control given by entityNumber
	 * @param view
	 * @param entityNumber
	 */
	public void updatePage(IFormView view,String entityNumber){
		//megre page bean to existing
		bindCtrlMapping(view);
		addToFront(); 
		//update area list
		this.areaList.forEach(a -> view.updateControlMetadata(a.getSign(), a.getContainerap().createControl()));
		this.entryList.forEach(a -> {			
			Map<String,Object> mapEntry = new HashMap<String,Object>();
			mapEntry.put("id", a.getSign());
			mapEntry.put("columns", a.getEntryAp().createControl().get("columns"));	
			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			// Here the columns go to the control keyed by entityNumber, while the refresh still
			// targets the entry's sign.
			clientViewProxy.preInvokeControlMethod(entityNumber,"createGridColumns",new Object [] {mapEntry});
			view.updateView( a.getSign());
		});
		
	}
	
	
	/**
	 * Checks each area's own sign before its elements, in list order; entries are not searched.
	 */
	public PageBasicInfo seaechSign(String sign){
		for(Area area : this.areaList){
			if(area.getSign().equals(sign))
				return area;
			for(Element ele : area.getElementListList()){
				if(ele.getSign().equals(sign))
					return ele;
			}
			
		}
		return null;
	}
	
	public void clearOldValue(AbstractFormPlugin plugin){
		for(Area area : this.areaList){
			for(Element ele : area.getElementListList()){
				// Clears each area element in three places: the data entity property, the
				// element's value and the page cache entry under its sign.
				plugin.getView().getModel().getDataEntity().set(ele.getSign(), null);
				ele.setValue(plugin.getPageCache(), null);
				plugin.getPageCache().put(ele.getSign(), null);
			}
			
		}
	}

	@Override
	public void check(IFormView view) {
		super.check(view);
		if (entityMeta == null) {
			// Loaded only while entityMeta is null. The ThreadCache key is the page id, and the
			// loader reads the form metadata by the entity type's name, then the entity metadata
			// by the form's entity id.
			entityMeta = (EntityMetadata) ThreadCache.get(view.getPageId(), ()->{
				MainEntityType mainEntityType=view.getModel().getDataEntityType();
				FormMetadata formMeta=(FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
				EntityMetadata entityMeta= (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);	
				return entityMeta;
			});
		}
		areaList.forEach(a -> {
			a.getElementListList().forEach(e -> e.setEntityMeta(entityMeta));
		});
		entryList.forEach(a -> {
			a.getElementListList().forEach(e -> e.setEntityMeta(entityMeta));
		});
	}

	public void setUnStable(boolean unStable) {
		this.unStable = unStable;
	}
	
	public boolean isUnStable() {
		return this.unStable;
	}
	
	public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
		// The first snapshot is kept; later calls do nothing once mainProp is set, and stable
		// pages never store one.
		if (isUnStable() && pageCache.get("mainProp") == null) {
			pageCache.put("mainProp", ObjectSerialUtil.toByteSerialized(properties));
		}
	}
	
	public DataEntityPropertyCollection getProperties(IPageCache pageCache) {
		String pc = pageCache.get("mainProp");
        // Returns null when no snapshot was stored or the stored string is empty.
        if (StringUtils.isNotEmpty(pc)) {
        	return (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
        }
        return null;
	}
	
	/**
	 * 模板实体字段是非恒定的(即字段个数和字段key是经常变化的），
	 * 用pagecache中保存的原始字段替换当前模型的字段
	 */
	public void rebuildProperties(IFormView view) {
		if (this.isUnStable()) {
        	DataEntityPropertyCollection pro = getProperties(view.getPageCache());
        	if (pro != null) {
        		DataEntityPropertyCollection curpro = view.getModel().getDataEntityType().getProperties();
        		// The live collection is cleared and refilled in place, so properties added after
        		// the snapshot, such as those from bindCtrlMapping, are dropped.
        		curpro.clear();
        		curpro.addAll(pro);
        	}
		}
	}
}
