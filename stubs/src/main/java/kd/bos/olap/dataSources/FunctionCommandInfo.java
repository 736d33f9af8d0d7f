// Stand-in for the host's OLAP server function call: a function name and text parameters.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {

    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name) {
        this(name, new PropertyBag());
    }

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters == null ? new PropertyBag() : parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }
}
