// Stand-in for the host's OLAP metadata object kinds.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube, Measure, Dimension, Member, Partition, AggShieldRule
}
