// Stand-in for the host's OLAP metadata command actions.
package kd.bos.olap.common;

public enum CommandTypes {
    create, alter, drop, repair
}
