/*
 * Immutable pair of a target form id and a permission item id, both set once. PermItemListRegister
 * builds one of these for each registered button from the register rows.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * The permission item a button of a form is checked against: the form that holds the item and the item id.
 */
public class PermItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tarFormId;
    private final String permItemId;

    public PermItemBean(String tarFormId, String permItemId) {
        this.tarFormId = tarFormId;
        this.permItemId = permItemId;
    }

    public String getTarFormId() {
        return tarFormId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
