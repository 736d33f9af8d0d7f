// Stand-in for the host's open style of a form: how and where it is shown.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
