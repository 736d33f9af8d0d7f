// Stand-in for the host's OLAP command base: extension properties travel with every command.
package kd.bos.olap.dataSources;

import java.util.Map;

public abstract class CommandInfo {

    private Map<String, Object> extProperties;

    public Map<String, Object> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, Object> extProperties) {
        this.extProperties = extProperties;
    }
}
