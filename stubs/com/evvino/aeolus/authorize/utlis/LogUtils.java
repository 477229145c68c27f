package com.evvino.aeolus.authorize.utlis;

import java.util.Arrays;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public class LogUtils {
	public static String format(String message, Object... args) {
		return args.length == 0 ? message : message + " " + Arrays.toString(args);
	}
}
