/*
 * Marks a parameterless method that PermissionUtil runs reflectively when every permission for the
 * request code in value is granted.
 */
package com.syvolin.base.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation entry for permission request
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultPermissionMethod {
    int value();
}
