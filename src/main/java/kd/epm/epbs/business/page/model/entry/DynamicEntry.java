/*
 * Groups page elements under one entry identified by its sign. Control binding and front-end
 * registration are passed on to every element in the order the elements were added. Each element
 * gets a back-reference to this entry when added, and the entry's layout metadata is built lazily.
 */
package kd.epm.epbs.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.PageBasicInfo;

public class DynamicEntry extends PageBasicInfo {

    private List<Element> elementListList= new ArrayList<>();
    /**
     * Built on the first getEntryAp call and then reused; being transient, it is skipped by Java
     * serialization.
     */
    private transient EntryAp entryAp;
    private int orderAndFilter;

    public DynamicEntry(String sign) {
        setSign(sign);
    }


    public void addElement(Element element) {
        this.elementListList.add(element);
        element.setEntry(this);
    }

    public List<Element> getElementListList() {
        return this.elementListList;
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        elementListList.forEach(e -> e.bindCtrlMapping(view));
    }

    @Override
    public void addToFront() {
        elementListList.forEach(e -> e.addToFront());
    }

    public int getOrderAndFilter() {
        return orderAndFilter;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    /**
     * The key and orderAndFilter are copied only on the first call, so setOrderAndFilter must run
     * before it to take effect.
     */
    public EntryAp getEntryAp() {
        if(entryAp == null){
            entryAp = new EntryAp();
            entryAp.setKey(getSign());
            entryAp.setOrderAndFilter(orderAndFilter);
        }
        return entryAp;

    }
}
