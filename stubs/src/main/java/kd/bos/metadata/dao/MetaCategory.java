// Stand-in for the host's kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
