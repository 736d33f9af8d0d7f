/*
 * Groups page elements under one container key and forwards control binding and front-end adding
 * to each element in insertion order. The container layout is built lazily, with key and id both
 * equal to the sign. It is transient, so it is not serialized.
 */
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;

/**
 * A part of a dynamic page holding elements; its sign is the key of the view's container they are shown in.
 * Pages bind areas by sort when any area has one.
 */
public class Area extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Returned directly by the getter; elements added through that list bypass `setArea`.
     */
    private final List<Element> elementListList = new ArrayList<>();
    private int sort;
    private transient ContainerAp<?> containerap;

    public Area(String sign) {
        setSign(sign);
    }

    /** Adding an element also points its area back to this one. */
    public void addElement(Element element) {
        elementListList.add(element);
        // `Element.getContainer` reads the area's sign when no entry is set, so the back link must
        // be in place.
        element.setArea(this);
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /** The layout of the area's container, built on first call (again after deserialization). */
    public ContainerAp<?> getContainerap() {
        if (containerap == null) {
            containerap = new ContainerAp<>();
            containerap.setKey(getSign());
            containerap.setId(getSign());
        }
        return containerap;
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        elementListList.forEach(e -> e.bindCtrlMapping(view));
    }

    @Override
    public void addToFront() {
        elementListList.forEach(Element::addToFront);
    }
}
