// Stand-in for the host's show parameter of a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;
}
