/*
 * Declares how a formula hands over its parameters as a list of plain values.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;

/**
 * Gives a formula's parameters as plain values.
 */
public interface IFormatParam {

    List<Object> formatParam();
}
