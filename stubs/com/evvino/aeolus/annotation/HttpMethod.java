package com.evvino.aeolus.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpMethod {
	String value();
}
