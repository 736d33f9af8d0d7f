/*
 * Mutable container that ties together a version string, ModelInfo, UiData and DeploySchemeData.
 * Any part may be null until set, and nothing here checks the version or links the parts to each
 * other.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A combo-model export: format version, model number and name, the flow and the storage scheme.
 */
public class ExportPackage {
    private String version;
    private ModelInfo modelInfo;
    private UiData uiData;
    private DeploySchemeData deployScheme;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    public UiData getUiData() {
        return uiData;
    }

    public void setUiData(UiData uiData) {
        this.uiData = uiData;
    }

    public DeploySchemeData getDeployScheme() {
        return deployScheme;
    }

    public void setDeployScheme(DeploySchemeData deployScheme) {
        this.deployScheme = deployScheme;
    }
}
