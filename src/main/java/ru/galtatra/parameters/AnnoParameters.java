package ru.galtatra.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter field: its key in connector.xml and the type its text is parsed as.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AnnoParameters {

    enum PARAM_ORDER {
        HIGHEST,
        PARAM_DEPENDENT,
        NORMAL
    }

    String name();

    String type() default "Integer";

    boolean show() default true;

    PARAM_ORDER order() default PARAM_ORDER.NORMAL;
}
