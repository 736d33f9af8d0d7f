/*
 * Kept at run time and allowed only on types, so reflection can read it from classes. Both value
 * and feature must be given, since neither has a default.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

/**
 * Marks a class whose public statics form a documented, testable interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiTest {

    String value();

    ApiTestFeatureEnum feature();
}
