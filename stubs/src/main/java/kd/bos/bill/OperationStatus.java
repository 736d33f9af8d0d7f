// Stand-in for the host's status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
