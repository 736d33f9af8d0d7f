/*
 * Runtime, inherited marker on calculator classes whose value names the function each one
 * computes, such as ABS, AND or IF.
 */
package kd.epm.epbs.business.formula.calculate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理类
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CalculateHandle {

    String value() default "";
}
