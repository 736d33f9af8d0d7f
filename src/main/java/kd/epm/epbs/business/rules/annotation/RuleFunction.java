/*
 * Retained at runtime and placed on types, so the marker and its function name can be read by
 * reflection while running.
 */
package kd.epm.epbs.business.rules.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a formula model of the rule language; value is the function name, e.g. "ABS".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RuleFunction {

    String value();
}
