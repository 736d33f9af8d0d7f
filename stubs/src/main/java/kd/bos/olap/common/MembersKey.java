// Stand-in for the host's OLAP cell coordinates: one member per dimension of a CellSet.
package kd.bos.olap.common;

import java.util.Arrays;

public final class MembersKey {

    private final String[] members;

    MembersKey(String[] members) {
        this.members = members.clone();
    }

    public int getCount() {
        return members.length;
    }

    public String getKey(int index) {
        return members[index];
    }

    public Object get(int index) {
        return members[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        return Arrays.toString(members);
    }
}
