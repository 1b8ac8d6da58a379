/*
 * Checks that a WeakValueMap copied from another map keeps the same values and gives its keys as
 * [a, b]. Also checks that a stale reference to a replaced value, once enqueued, leaves the key's
 * new value in place.
 */
package com.lorvoria.editlive.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WeakValueMapTest {

	@Test
	public void aMapBuiltFromAnotherHoldsItsValues() {
		Map values = new HashMap();
		String value = "node";
		values.put("b", value);
		values.put("a", value);
		WeakValueMap map = new WeakValueMap(values);
		assertSame(value, map.get("a"));
		// The source map was filled with b before a, yet the key set lists a first.
		assertEquals("[a, b]", map.keySet().toString());
	}

	/** The reference of a collected value reaches the queue only after its key took a new value. */
	@Test
	public void aValueCollectedLateLeavesTheNewValueOfItsKey() {
		WeakValueMap map = new WeakValueMap();
		map.put("id", new Object());
		// The entry set exposes the stored Reference rather than the value itself, so the test can
		// enqueue it by hand.
		Reference old = (Reference) ((Map.Entry) map.entrySet().iterator().next()).getValue();
		String value = "node";
		map.put("id", value);
		// The old reference reaches its queue only after the key already holds the new value,
		// which is the order the test name describes.
		old.enqueue();
		assertSame(value, map.get("id"));
	}
}
