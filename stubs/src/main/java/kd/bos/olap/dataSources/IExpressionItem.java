// Stand-in for the host's OLAP compute expression item.
package kd.bos.olap.dataSources;

public interface IExpressionItem {
}
