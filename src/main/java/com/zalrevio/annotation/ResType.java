/*
 * Constant names are lowercase, so name() matches Android resource type strings.
 */
package com.zalrevio.annotation;

/**
 * 资源类型，即资源id的type
 */
public enum ResType {
    drawable, color, string
}
