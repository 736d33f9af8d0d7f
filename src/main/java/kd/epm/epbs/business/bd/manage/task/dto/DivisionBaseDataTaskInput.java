/*
 * Wraps the request in an "input" property, so the task parameters' JSON nests it one level down.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * The input of a base-data division task as the task's parameters carry it (JSON).
 */
public class DivisionBaseDataTaskInput {

    private DivisionBaseDataInput input;

    public DivisionBaseDataInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataInput input) {
        this.input = input;
    }
}
