/*
 * Kept at run time on both parameters and fields, so method arguments and model class fields are
 * described the same way.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of an interface method or a field of a parameter model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiTestParam {

    String value();
}
