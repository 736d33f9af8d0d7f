/*
 * Holds one preview column: code names the data column, name is the heading shown and width is its
 * display width, which reads as 0 until set.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A preview column: the data column code, its display name and width.
 */
public class IMColumn {
    private String code;
    private String name;
    private int width;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
