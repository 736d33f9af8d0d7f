// Stand-in for the host's join kinds.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
