// Stand-in for the host's multi-select base data editor: its F7 and drag settings.
package kd.bos.form.field;

public class MulBasedataEdit extends FieldEdit {

    private boolean f7BatchFill;
    private boolean f7MultipleSelect;
    private boolean draggable;
    private boolean droppable;
    private String displayProp;

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
