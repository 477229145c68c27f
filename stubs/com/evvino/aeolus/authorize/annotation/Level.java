package com.evvino.aeolus.authorize.annotation;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public enum Level {
	Guest
}
