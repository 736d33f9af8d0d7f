/*
 * Holds an element's placement (area or entry), its storage and drag flags, and a transient value,
 * while subclasses supply the control. `getContainer` takes the entry's sign first and falls back
 * to the area's, so at least one of them must be set before it is called. The base value accessors
 * ignore the page cache and use only the field.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

/**
 * A field of a dynamic page, placed in an area or, when an entry is set, in that entry's grid.
 * Its runtime control goes into the view's container of the same key as the area or entry.
 */
public abstract class Element extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private Area area;
    private DynamicEntry entry;
    /** Fields added at run time are not stored, unless set otherwise. */
    private boolean dbIgnore = true;
    private boolean quickAddNew;
    private boolean dragable;
    private boolean dropable;
    /**
     * Transient, so after serialization the base `getValue` returns null until the value is set
     * again.
     */
    private transient Object value;

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public DynamicEntry getEntry() {
        return entry;
    }

    public void setEntry(DynamicEntry entry) {
        this.entry = entry;
    }

    /** The view's container this element's control goes into: the entry's grid, else the area's container. */
    public Container getContainer(IFormView view) {
        // The looked-up control is returned as a `Container`, so the view's control under that key
        // must be a container.
        return view.getControl(entry != null ? entry.getSign() : area.getSign());
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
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

    /** The editor of this element on the view. */
    public abstract Control getControl(IFormView view);

    /** The value last set; subclasses may keep it in the page cache as well. */
    public Object getValue(IPageCache pageCache) {
        return value;
    }

    public void setValue(IPageCache pageCache, Object value) {
        this.value = value;
    }
}
