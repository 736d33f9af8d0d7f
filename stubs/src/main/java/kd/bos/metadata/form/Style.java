// Stand-in for the host's style of a control layout (margins, borders); no part of it is read here.
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {

    private static final long serialVersionUID = 1L;
}
