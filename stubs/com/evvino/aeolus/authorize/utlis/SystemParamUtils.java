package com.evvino.aeolus.authorize.utlis;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public class SystemParamUtils {
	/** The setting of that key, from the Java system properties (-Dkey=value); null when unset. */
	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
