/*
 * Field marker kept in class files but not visible at runtime, naming a resource by ResType and
 * name for the host's injector class.
 */
package com.zalrevio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记：绑定代码写在对应的 $$Injector 类中；returnId 为 true 时绑定资源id，否则绑定资源值
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD})
public @interface BindRes {
    boolean returnId() default false;

    ResType type();

    String value();
}
