// Stand-in for the host's inline style of a shown form: its width and height.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {

    private static final long serialVersionUID = 1L;

    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
