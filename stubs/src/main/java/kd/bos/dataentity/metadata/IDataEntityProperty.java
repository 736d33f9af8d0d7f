// Stand-in for the host's entity property interface: a named property.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
