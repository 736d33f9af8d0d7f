/*
 * Holds one model's pending administrator changes and applies them to a role. User removals are
 * sent before user additions, and then group changes go together to `EpbsFuncPermHelper`. Users go
 * through `PermissionServiceHelper` as maps from user id to model list, with the last flag false
 * to unbind and true to bind.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;

/**
 * Administrators of a model to bind to or unbind from an app's role: "user" and "usergroup" to ids.
 */
public class ModelAdminAssignBean {

    public static final String USER = "user";
    public static final String USER_GROUP = "usergroup";

    private final Long modelId;
    private final Map<String, List<Long>> add;
    private final Map<String, List<Long>> remove;

    public ModelAdminAssignBean(Long modelId, Map<String, List<Long>> add, Map<String, List<Long>> remove) {
        this.modelId = modelId;
        this.add = add;
        this.remove = remove;
    }

    /** Binds and unbinds on the model dimension (table epbs_model). */
    public void assignRoleWithModelDimType(String roleId) {
        assignRole(roleId, EpbsFuncPermHelper.DIM_EPBS_MODEL_MAPPING);
    }

    /** Binds the added and unbinds the removed users and user groups to the role on the model, in the dimension. */
    public void assignRole(String roleId, String dimType) {
        // A missing key counts as an empty list, so either map may lack "user" or "usergroup"; the
        // maps themselves must not be null.
        List<Long> rmUsers = remove.getOrDefault(USER, Collections.emptyList());
        if (!rmUsers.isEmpty()) {
            PermissionServiceHelper.roleAssignUserOrg(roleId, dimType, toModel(rmUsers), null, false);
        }
        List<Long> addUsers = add.getOrDefault(USER, Collections.emptyList());
        if (!addUsers.isEmpty()) {
            PermissionServiceHelper.roleAssignUserOrg(roleId, dimType, toModel(addUsers), null, true);
        }
        List<Long> rmGroups = remove.getOrDefault(USER_GROUP, Collections.emptyList());
        List<Long> addGroups = add.getOrDefault(USER_GROUP, Collections.emptyList());
        // The group call is skipped only when both group lists are empty.
        if (!rmGroups.isEmpty() || !addGroups.isEmpty()) {
            EpbsFuncPermHelper.roleAssignUserGroup(modelId, rmGroups, addGroups, roleId, dimType);
        }
    }

    private Map<Long, List<Long>> toModel(List<Long> users) {
        // `distinct` keeps `toMap` from throwing `IllegalStateException` on repeated ids. Each
        // user maps to a list holding only this model.
        return users.stream().distinct().collect(Collectors.toMap(u -> u, u -> Collections.singletonList(modelId)));
    }
}
