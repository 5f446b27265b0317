/*
 * UIDGenerator64Test draws 70001 ids from one UIDGenerator64 and requires each to be strictly
 * greater than the one before. Strict growth also rules out duplicates. A failure shows both ids
 * in hex.
 */
package com.pridevia.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UIDGenerator64Test {
	/**
	 * More ids than one second's sequence holds, so the generator also waits for the next second.
	 */
	@Test
	public void idsAreUniqueAndIncreasing() {
		UIDGenerator64 gen = new UIDGenerator64();
		long last = gen.nextUID().longValue();
		for (int i = 0; i < 70000; i++) {
			long id = gen.nextUID().longValue();
			assertTrue(Long.toHexString(last) + " then " + Long.toHexString(id), id > last);
			last = id;
		}
	}
}
