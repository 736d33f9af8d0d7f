// Stand-in for the host's OLAP dynamic-calculation versions.
package kd.bos.olap.dataSources;

public enum DynamicCalcVersion {
    V1, V2
}
