/*
 * An entry grid of a dynamic page. addElement records the entry on each element, so
 * Element.getContainer resolves to this grid. Binding and front-end building are passed on to the
 * elements in the order they were added. The grid metadata is keyed and identified by the sign.
 */
package kd.fi.bcm.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.PageBasicInfo;

/**
 * An entry grid of a dynamic page; its elements become grid columns.
 */
public class DynamicEntry extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added, which is the order the elements are bound and built.
	 */
	private final List<Element> elementList = new ArrayList<>();

	/**
	 * Its key is the sign, which Element.getContainer looks up for elements of this entry.
	 */
	private final EntryAp entryAp = new EntryAp();

	public DynamicEntry(String sign) {
		super();
		setSign(sign);
		entryAp.setKey(sign);
		entryAp.setId(sign);
	}

	public void addElement(Element element) {
		// Only the entry is set, so a grid element's area stays as it was.
		element.setEntry(this);
		elementList.add(element);
	}

	public List<Element> getElementListList() {
		return elementList;
	}

	public EntryAp getEntryAp() {
		return entryAp;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		elementList.forEach(e -> e.bindCtrlMapping(view));
	}

	@Override
	public void addToFront() {
		// Removes earlier items before the elements run addToFront again.
		entryAp.getItems().clear();
		elementList.forEach(Element::addToFront);
	}
}
