/*
 * Kept at run time and allowed only on types, so reflection can read the required value from a
 * parameter model class.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter model class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiTestModel {

    String value();
}
