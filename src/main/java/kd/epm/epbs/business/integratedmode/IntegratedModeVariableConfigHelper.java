/*
 * Converts a dependence source between its stored "modelId,dimensionId" text and a
 * DependenceParams holder, whose valid flag tells whether the text had both parts.
 */
package kd.epm.epbs.business.integratedmode;

import kd.epm.epbs.common.util.IDUtils;

public class IntegratedModeVariableConfigHelper {


    public static DependenceParams getDependenceParams(String dependSourceIds) {

        String[] split = dependSourceIds.split(",");
        // Example: "12,34" gives model 12 and dimension 34; "12" or "1,2,3" give both null and
        // invalid, and "12," also fails because split drops the trailing empty part.
        if (split.length == 2) {

            DependenceParams p = new DependenceParams(IDUtils.toLong(split[0]), IDUtils.toLong(split[1]));
            p.setValid(true);
            return p;
        }

        return new DependenceParams(null, null);
    }

    public static String setDependenceId(DependenceParams p) {
        // A null id is written as the text "null".
        return p.getModelId() + "," + p.getDimensionId();
    }


    public static class DependenceParams {

        private boolean isValid;

        private Long modelId;
        private Long dimensionId;

        public DependenceParams(Long modelId, Long dimensionId) {
            this.modelId = modelId;
            this.dimensionId = dimensionId;
            this.isValid = false;
        }

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public boolean isValid() {
            return isValid;
        }

        public void setValid(boolean valid) {
            isValid = valid;
        }
    }
}
