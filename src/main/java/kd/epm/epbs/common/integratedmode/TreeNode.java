/*
 * Holds one entry of the data-model tree shown in the designer. parentId holds the id of the entry
 * above it, and type holds its resource type. The no-argument constructor leaves every field null
 * for setters to fill.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A data-model tree entry as the designer sees it: id, display name, number (long number), parent and
 * resource type.
 */
public class TreeNode {
    private String id;
    private String name;
    private String number;
    private String parentId;
    private String type;

    public TreeNode() {
    }

    /**
     * The argument order is id, name, number, parentId, type; swapping name and number still
     * compiles but shows the wrong text.
     */
    public TreeNode(String id, String name, String number, String parentId, String type) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parentId = parentId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
