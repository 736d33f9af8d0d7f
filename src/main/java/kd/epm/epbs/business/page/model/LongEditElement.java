/*
 * Swaps the integer field and property for BigIntField and BigIntProp. createEdit is inherited, so
 * the editor stays an IntegerEdit.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class LongEditElement extends IntegerEditElement {

    public LongEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected DecimalField createField() {
        return new BigIntField();
    }

    @Override
    protected DecimalProp createProp() {
        return new BigIntProp();
    }
}
