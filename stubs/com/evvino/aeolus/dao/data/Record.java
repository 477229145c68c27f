package com.evvino.aeolus.dao.data;

import java.util.LinkedHashMap;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public class Record<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
