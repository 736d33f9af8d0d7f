/*
 * Immutable pair the services pass to their feedback consumer after each batch. process is the
 * share from BaseDataDivisionService.step, so the values of one run add up to floor(max).
 */
package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * One step of a base-data export or import: the progress it adds and what it did.
 */
public class TaskMessage {

    private final Double process;
    private final String message;

    public TaskMessage(Double process, String message) {
        this.process = process;
        this.message = message;
    }

    public Double getProcess() {
        return process;
    }

    public String getMessage() {
        return message;
    }
}
