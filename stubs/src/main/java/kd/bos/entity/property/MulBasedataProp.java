// Stand-in for the host's multi-select base data property: an entry-like property whose rows refer to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MulBasedataProp extends EntryProp {

    private static final long serialVersionUID = 1L;

    private LocaleString displayName;
    private String baseEntityId;

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
