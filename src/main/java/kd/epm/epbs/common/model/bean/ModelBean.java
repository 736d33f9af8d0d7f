/*
 * Wraps the base model data (id, number, name, show number and source app number) as the model
 * type a model cache holds.
 */
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.BaseModelBean;

/** The model a model cache holds. */
public class ModelBean extends BaseModelBean {

    private static final long serialVersionUID = 1L;

    public ModelBean(Long id, String number, String name, String showNumber, String srcAppNum) {
        super(id, number, name, showNumber, srcAppNum);
    }
}
