/*
 * Derives a relation model's settings from its business-model bean; the unique-check list holds
 * field ids as strings, and these are mapped back to field numbers.
 */
package kd.epm.epbs.common.model.bean.relation;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/** Reads of a relation model's settings. */
public class RelationModelBeanProvider {

    /** Numbers of the fields whose values together must be unique, in the model's field order. */
    public static List<String> getUniqueCheckNums(BizModelBean bizModel) {
        List<String> ids = bizModel.getUniquecheckList();
        List<String> numbers = new ArrayList<>();
        for (IBizModelDim dim : bizModel.getBizModelDimCollection()) {
            // Ids are compared as strings, so field id 12 matches the entry "12". Looping over the
            // fields, not the ids, keeps the model's field order and skips ids that match no
            // field.
            if (ids.contains(String.valueOf(dim.getId()))) {
                numbers.add(dim.getNumber());
            }
        }
        return numbers;
    }
}
