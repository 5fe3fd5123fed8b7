/*
 * Method marker with CLASS retention, so runtime reflection cannot see it; value holds the strings
 * the injector binds the method to.
 */
package com.zalrevio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记：绑定代码写在对应的 $$Injector 类中
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface OnClick {
    String[] value();
}
