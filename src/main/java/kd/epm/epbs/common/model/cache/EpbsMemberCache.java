/*
 * Loads every member-tree row of one dimension from the entity that the dimension type names. It
 * then loads the distinct base members those rows point to in one batch and links each member to
 * its parent by id. The insertion-ordered map serves every lookup: by id, by view or view group,
 * by number, or by the share link between a source member and its copies. The map is not changed
 * after construction, and each call returns a new list or map.
 */
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.EntityBaseMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The members of one dimension in all its views, read from the dimension type's member-tree
 * entity (ordered by level and sequence) with their base members, and linked into trees. A view
 * argument may name a view or a view group.
 */
public class EpbsMemberCache {

    /**
     * Member id to member, in the query's level, dseq order; every list and map built from it
     * keeps that order.
     */
    private final Map<Long, MemberBean> members = new LinkedHashMap<>();

    EpbsMemberCache(EpbsModelCache modelCache, long dimensionId) {
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
        Collection<DynamicObject> rows = QueryServiceHelper.query(dimType.getMemberTreemodel(), MemberBean.FIELDS,
                new QFilter[]{new QFilter("dimension", "=", dimensionId)}, "level,dseq");
        Map<Long, EntityBaseMemberBean> baseMembers = new HashMap<>();
        // A member column of 0 means there is no base member, so such ids are left out; distinct
        // keeps ids from repeating in the in filter.
        List<Long> baseIds = rows.stream().map(r -> r.getLong("member")).filter(id -> id != 0).distinct().collect(Collectors.toList());
        // The second query runs only when the dimension type names a base-member entity and at
        // least one row has a base member; otherwise every member gets a null base member.
        if (dimType.getBaseMemberModel() != null && !dimType.getBaseMemberModel().isEmpty() && !baseIds.isEmpty()) {
            for (DynamicObject b : QueryServiceHelper.query(dimType.getBaseMemberModel(), EntityBaseMemberBean.FIELDS,
                    new QFilter[]{new QFilter("id", "in", baseIds)})) {
                baseMembers.put(b.getLong("id"), new EntityBaseMemberBean(b));
            }
        }
        for (DynamicObject row : rows) {
            // A member whose base row was not found also gets null here.
            members.put(row.getLong("id"), new MemberBean(row, baseMembers.get(row.getLong("member"))));
        }
        // Linking starts only after all members are in the map, so a child is linked even if it
        // came before its parent; a member whose parent id is not in this dimension stays a root.
        for (MemberBean member : members.values()) {
            MemberBean parent = members.get(member.getParentId());
            if (parent != null) {
                parent.addChild(member);
            }
        }
    }

    private static boolean inView(MemberBean member, long viewId) {
        // An id matches either the member's view or its view group, so a group id collects the
        // members of every view in that group.
        return member.getViewId() == viewId || member.getViewGpId() == viewId;
    }

    /** The member with this id, or null. */
    public MemberBean getMember(long id) {
        return members.get(id);
    }

    /** The member with this number in the view, its source rather than a shared copy; null if none. */
    public MemberBean getMember(long viewId, String number) {
        MemberBean found = null;
        for (MemberBean member : members.values()) {
            // Source members win. The first non-shared match returns at once, and the first shared
            // copy in map order is returned only when no source exists. For example, with copies A
            // and B and then source C all numbered X, C is returned.
            if (inView(member, viewId) && Objects.equals(member.getNumber(), number)) {
                if (!member.isShare()) {
                    return member;
                }
                found = found == null ? member : found;
            }
        }
        return found;
    }

    /** The members with these ids, in the given order; unknown ids are left out. */
    public List<MemberBean> getMembers(List<Long> ids) {
        return ids.stream().map(members::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The members with these numbers in the view, in the given order; unknown numbers are left out. */
    public List<MemberBean> getMembers(Long viewId, List<String> numbers) {
        List<MemberBean> list = new ArrayList<>();
        for (String number : numbers) {
            MemberBean member = getMember(viewId, number);
            if (member != null) {
                list.add(member);
            }
        }
        return list;
    }

    /** All members of the view, roots first, by level and sequence. */
    public List<MemberBean> getViewMembers(long viewId) {
        return members.values().stream().filter(m -> inView(m, viewId)).collect(Collectors.toList());
    }

    /** The member and all its descendants; empty for an unknown id. */
    public List<MemberBean> getAllChildIncludeSelf(long id) {
        List<MemberBean> list = new ArrayList<>();
        MemberBean member = members.get(id);
        if (member != null) {
            list.add(member);
            list.addAll(member.getAllChildren());
        }
        return list;
    }

    /** The shared copies of a source member, in every view. */
    public List<MemberBean> getShareMembers(MemberBean member) {
        // Copies are matched by their reference id against this member's own id, so passing a copy
        // instead of its source matches only copies that reference that copy's id.
        return members.values().stream().filter(m -> m.isShare() && m.getRefMemberId() == member.getId()).collect(Collectors.toList());
    }

    /**
     * The shared copies of the member's source (the member itself if it is a source), grouped by
     * view; the member itself only when includeSelf.
     */
    public Map<Long, List<MemberBean>> getShareMembersGroupByView(MemberBean member, boolean includeSelf) {
        // The source is resolved first, so a call on any copy finds all copies of that source. The
        // source is not a share and never appears in the map, so includeSelf only matters when the
        // member is itself a copy.
        long sourceId = member.isShare() ? member.getRefMemberId() : member.getId();
        Map<Long, List<MemberBean>> map = new LinkedHashMap<>();
        for (MemberBean m : members.values()) {
            if (m.isShare() && m.getRefMemberId() == sourceId && (includeSelf || m != member)) {
                // Copies are grouped by their own view id, not their view group, and keep map
                // order within each list.
                map.computeIfAbsent(m.getViewId(), k -> new ArrayList<>()).add(m);
            }
        }
        return map;
    }

    /** As getShareMembersGroupByView, only the copies under a parent with the member's parent number. */
    public Map<Long, List<MemberBean>> getSameParentShareMembersGroupByView(MemberBean member, boolean includeSelf) {
        // A member with no parent compares as null, so it keeps only copies that also have no
        // parent; views with nothing left after the filter are dropped.
        String parentNumber = member.getParent() == null ? null : member.getParent().getNumber();
        Map<Long, List<MemberBean>> map = new LinkedHashMap<>();
        for (Map.Entry<Long, List<MemberBean>> e : getShareMembersGroupByView(member, includeSelf).entrySet()) {
            List<MemberBean> list = e.getValue().stream()
                    .filter(m -> Objects.equals(parentNumber, m.getParent() == null ? null : m.getParent().getNumber()))
                    .collect(Collectors.toList());
            if (!list.isEmpty()) {
                map.put(e.getKey(), list);
            }
        }
        return map;
    }

    /** Level to the highest sequence used at that level in the view (a new map the caller may change). */
    public Map<Integer, Integer> getSeqMap(Long viewId) {
        Map<Integer, Integer> map = new HashMap<>();
        for (MemberBean m : getViewMembers(viewId)) {
            // Keeps the highest dseq at each level; for example, dseq 3 and 7 at level 2 give the
            // entry 2 -> 7.
            map.merge(m.getLevel(), m.getDseq(), Math::max);
        }
        return map;
    }

    /** Number to the members (source and copies) with that number in the view. */
    public Map<String, List<MemberBean>> getNumberMemberMap(Long viewId) {
        Map<String, List<MemberBean>> map = new LinkedHashMap<>();
        for (MemberBean m : getViewMembers(viewId)) {
            // Lists keep level, dseq order; with a view group id, one number may collect members
            // from several views.
            map.computeIfAbsent(m.getNumber(), k -> new ArrayList<>()).add(m);
        }
        return map;
    }

    /** Long number to member in the view; of two members with one long number the first is kept. */
    public Map<String, MemberBean> getLongNumberMemberMap(long viewId) {
        Map<String, MemberBean> map = new LinkedHashMap<>();
        for (MemberBean m : getViewMembers(viewId)) {
            // putIfAbsent keeps the first member in level, dseq order, and later members with the
            // same long number are dropped silently.
            map.putIfAbsent(m.getLongNumber(), m);
        }
        return map;
    }
}
