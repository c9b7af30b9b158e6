package com.uzmap.pkg.uzcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the host engine's annotation that marks a module method the page's JavaScript calls.
 */
@Target(ElementType.METHOD)
public @interface UzJavascriptMethod {
}
