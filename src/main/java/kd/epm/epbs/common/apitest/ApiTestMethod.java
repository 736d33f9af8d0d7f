/*
 * Kept at run time and allowed only on methods. value must be given; test defaults to true, so
 * methods are called automatically unless marked otherwise.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an interface method; test = false keeps it out of automatic calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiTestMethod {

    String value();

    boolean test() default true;
}
