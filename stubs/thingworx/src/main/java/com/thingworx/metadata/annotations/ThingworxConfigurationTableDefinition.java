/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ThingworxConfigurationTableDefinition {
    String name();

    String description() default "";

    boolean isMultiRow() default false;

    int ordinal() default 0;

    ThingworxDataShapeDefinition dataShape();
}
