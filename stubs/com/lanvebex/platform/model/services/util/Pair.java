// Stand-in for the platform's com.lanvebex.platform.model.services.util.Pair: a plain key/value pair.
package com.lanvebex.platform.model.services.util;

public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> pair = (Pair<?, ?>) other;
		return java.util.Objects.equals(key, pair.key) && java.util.Objects.equals(value, pair.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(key, value);
	}
}
