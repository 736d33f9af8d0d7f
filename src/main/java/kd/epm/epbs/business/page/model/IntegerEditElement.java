/*
 * Narrows DecimalEditElement to whole numbers by overriding its three factories. addToFront,
 * bindCtrlMapping and getControl therefore produce an IntegerField, an IntegerProp and an
 * IntegerEdit, with every other setting inherited.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;

public class IntegerEditElement extends DecimalEditElement {

    public IntegerEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected FieldEdit createEdit() {
        return new IntegerEdit();
    }

    @Override
    protected DecimalField createField() {
        return new IntegerField();
    }

    @Override
    protected DecimalProp createProp() {
        return new IntegerProp();
    }
}
