/*
 * Converts a template's view-point rows between the platform's entity collection and in-memory
 * entries, each entry pairing a dimension with one member. genDynamicObjectCollection writes one
 * row holding the dimension id, the member id and a sequence number drawn from a shared counter.
 * loadDynaObject reads in two passes. The first pass builds entries with their dimension and an
 * empty member, and groups member ids by member entity number. The second pass fills each member's
 * id, name and number, either from the shared member cache map or, when that map is null, by one
 * cached query per member entity.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 视角
 *
 */
public class ViewPointDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection,List<ViewPointDimensionEntry>,TemplateModel> {
    private static final long serialVersionUID = 1L;

    public ViewPointDimensionEntry(TemplateModel template) {
        super(template);
        // The data entity number names the view-point entry on the template entity, so rows built
        // here belong to that entry.
        this.setDataEntityNumber("bcm_templateentity.viewpointmembentry");
    }
    
    /**
     * 从BCM格式化为平台的DynamicObjectCollection
     * @param parent 所属动态对象
     * @param incrementer 增量序列
     * @return
     */
    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        
        dyna.set("viewdimension", this.getDimension().getId());
        dyna.set("viewmembid", this.getMember().getId());
        // Each call uses one value from the shared counter; if it stands at 3, this row gets seq 3
        // and the next caller gets 4.
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }
    
   
    @Override
    @SdkDeprecated
    public Dimension getDimension() {
        return super.getDimension();
    }
    @Override
    @SdkDeprecated
    public Member getMember() {
        return super.getMember();
    }

    @Override
    public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection dynaObjects, Supplier<TemplateModel> templateSupplier) {
        List<ViewPointDimensionEntry> entries = new ArrayList<>();
        // Member ids are grouped by member entity number in insertion order, so the second pass
        // runs one lookup per member entity rather than one per row.
        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
        // Keyed by member id; if two rows carry the same viewmembid, the later entry replaces the
        // earlier one here, and only that later entry gets its member filled.
        Map<Long,ViewPointDimensionEntry> viewPointDimEntityMap = new LinkedHashMap<>();
        for (DynamicObject o : dynaObjects) {
        	ViewPointDimensionEntry entry = new ViewPointDimensionEntry(templateSupplier.get());
        	entry.setId(o.getLong("id"));
        	entry.setSeq(o.getInt("seq"));
        	Dimension d = new Dimension();
        	DynamicObject dyna = o.getDynamicObject("viewdimension");
        	d.loadSimpleDynamicObject(dyna);
        	// The entity number is taken from the loaded dimension object's own type rather than
        	// from a fixed string.
        	d.setDataEntityNumber(dyna.getDataEntityType().getName());
        	
        	//嵌套加载维度成员实体
        	d.setMemberEntityNumber(dyna.getString("membermodel"));
        	d.setFieldmapped(dyna.getString("fieldmapped"));
        	entry.setDimension(d);
        	
        	if(!memberEntityMap.containsKey(d.getMemberEntityNumber())){
        		memberEntityMap.put(d.getMemberEntityNumber(), new ArrayList<>());
        	}
        	// Every row's member id is recorded, including 0; only the cache-map branch below
        	// filters out 0.
        	memberEntityMap.get(d.getMemberEntityNumber()).add(o.getLong("viewmembid"));
            //维度还未加载成员实体
            Member m = new Member();
            m.setDimension(d);
            m.setDataEntityNumber(d.getMemberEntityNumber());
            entry.setMember(m);

        	entries.add(entry);
        	viewPointDimEntityMap.put(o.getLong("viewmembid"),entry);
		}
        //加载成员实体缓存
        String entryMember="";
        String selectFields = "id,name,number";
        // When present, the map is keyed "memberEntityNumber|memberId", which the lookup below
        // rebuilds for each id.
        Map<String,DynamicObject> map =TemplateUtil.getMemCacheMap("dim-mem-viewpoint");
        for(Map.Entry<String, List<Long>> entryMemberEntry:memberEntityMap.entrySet()){

            entryMember = entryMemberEntry.getKey();
            List<Long> viewMembIdList = entryMemberEntry.getValue();
            Collection<DynamicObject> dyEntryMemberCol = null;
            QFilter filterEntryMember = new QFilter("id", "in", viewMembIdList);
            if(map != null){
                dyEntryMemberCol = new DynamicObjectCollection();
                for (Long memId : viewMembIdList) {
                    if(memId != 0L){
                        dyEntryMemberCol.add(map.get(entryMember+"|"+memId));
                    }
                }
            }else{
                // Without the cache map, only id, name and number of the grouped ids are read
                // through the platform's cached load for that member entity.
                dyEntryMemberCol = BusinessDataServiceHelper.loadFromCache(entryMember, selectFields, filterEntryMember.toArray()).values();
            }
            for (DynamicObject item : dyEntryMemberCol) {
                Long entryMemberId = item.getLong("id");
                // Each loaded member row is matched back to its entry by id and copied into the
                // placeholder member built in the first pass.
                ViewPointDimensionEntry entry = viewPointDimEntityMap.get(entryMemberId);
                Member m = entry.getMember();
                m.loadSimpleDynamicObject(item);
                m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
            }
        }
        return entries;
    }
    
    /**
     * 
     * 判断字段是否参与复制，额外包含成员和维度
     * 
     * @return
     */
    @Override
    protected boolean isIncludeField(Object key) {
        // Copying also carries the member and the dimension, on top of whatever fields the base
        // class already includes.
        return super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
    }
    
}
