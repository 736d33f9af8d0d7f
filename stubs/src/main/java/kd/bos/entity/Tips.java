// Stand-in for the host's tips of a control (shown beside it); no part of it is read here.
package kd.bos.entity;

import java.io.Serializable;

public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;
}
