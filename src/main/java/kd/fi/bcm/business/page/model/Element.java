/*
 * Base of a field on a dynamic page. Area.addElement or DynamicEntry.addElement sets its parent.
 * getContainer finds the runtime container through the parent's sign, with the entry taking
 * precedence over the area. The value lives in a transient field, and subclasses may keep it
 * elsewhere through the page cache arguments.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * A field of a dynamic page. It sits in an area, or in an entry when one is set, and keeps its
 * current value.
 */
public abstract class Element extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only through Area.addElement in this package.
	 */
	private Area area;

	/**
	 * When set, the entry takes precedence over the area.
	 */
	private DynamicEntry entry;

	private String number;

	private boolean dbIgnore;

	private boolean dragable;

	private boolean dropable;

	private boolean quickAddNew;

	/**
	 * Transient, so a serialized element comes back with a null value.
	 */
	private transient Object value;

	public Element() {
		super();
	}

	public Area getArea() {
		return area;
	}

	/**
	 * Package-private, so only Area sets it.
	 */
	void setArea(Area area) {
		this.area = area;
	}

	public DynamicEntry getEntry() {
		return entry;
	}

	public void setEntry(DynamicEntry entry) {
		this.entry = entry;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * The runtime container the field is added to: the entry grid when the element has an entry,
	 * otherwise the area.
	 */
	public Container getContainer(IFormView view) {
		// An element with neither an entry nor an area fails here with a NullPointerException.
		String key = entry != null ? entry.getSign() : area.getSign();
		// The cast assumes the control under that key is a Container.
		return (Container) view.getControl(key);
	}

	/** field is not saved to the database */
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public boolean isDragable() {
		return dragable;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	public boolean isDropable() {
		return dropable;
	}

	public void setDropable(boolean dropable) {
		this.dropable = dropable;
	}

	public boolean isQuickAddNew() {
		return quickAddNew;
	}

	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	/**
	 * The value held by the element; subclasses may keep a serialized copy in the page cache.
	 */
	public Object getValue(IPageCache pagecache) {
		// The base ignores the page cache and returns the field.
		return value;
	}

	public void setValue(IPageCache pagecache, Object value) {
		this.value = value;
	}

	/**
	 * Each field type provides its own runtime control.
	 */
	public abstract Control getControl(IFormView view);
}
