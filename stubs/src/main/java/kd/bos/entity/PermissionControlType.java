// Stand-in for the host's permission control settings of a form: function control, isolation dimension, apps.
package kd.bos.entity;

import java.io.Serializable;
import java.util.List;

public class PermissionControlType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean controlFunction;
    private final String dimension;
    private final List<String> publishApps;

    public PermissionControlType(boolean controlFunction, String dimension, List<String> publishApps) {
        this.controlFunction = controlFunction;
        this.dimension = dimension;
        this.publishApps = publishApps;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public String getDimension() {
        return dimension;
    }

    public List<String> getPublishApps() {
        return publishApps;
    }
}
