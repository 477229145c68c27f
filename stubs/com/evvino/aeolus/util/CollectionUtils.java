package com.evvino.aeolus.util;

import java.util.Map;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public class CollectionUtils {
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
