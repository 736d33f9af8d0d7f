// Stand-in for the host's OLAP compute assignment written in the formula language.
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
}
