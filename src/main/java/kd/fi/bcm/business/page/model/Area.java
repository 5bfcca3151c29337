/*
 * Groups page elements in one container of a dynamic page. addElement records the area on the
 * element. Binding and front-end building are passed on to the elements in the order they were
 * added. The container metadata is keyed and identified by the area's sign.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.ContainerAp;

/**
 * A container of a dynamic page holding elements; areas with a sort bind in sort order.
 */
public class Area extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added; that order is used for binding and front-end building.
	 */
	private final List<Element> elementList = new ArrayList<>();

	/**
	 * Only stored here; the order between areas comes from whoever reads it.
	 */
	private int sort;

	/**
	 * Keyed by the sign, so the runtime control of the area is found under the same key that
	 * Element.getContainer asks for.
	 */
	private final ContainerAp<?> containerap = new ContainerAp<>();

	public Area(String sign) {
		super();
		setSign(sign);
		containerap.setKey(sign);
		containerap.setId(sign);
	}

	public void addElement(Element element) {
		// Sets the element's back-link before adding it, so it can find its container.
		element.setArea(this);
		elementList.add(element);
	}

	public List<Element> getElementListList() {
		return elementList;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public ContainerAp<?> getContainerap() {
		return containerap;
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		elementList.forEach(e -> e.bindCtrlMapping(view));
	}

	@Override
	public void addToFront() {
		// Removes earlier items before the elements run addToFront again.
		containerap.getItems().clear();
		elementList.forEach(Element::addToFront);
	}
}
