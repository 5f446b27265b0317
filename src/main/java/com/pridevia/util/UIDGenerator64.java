/*
 * Builds 64-bit ids from three parts: the high 32 bits hold seconds since EPOCH_MILLIS, the next
 * 16 bits a cluster id, and the low 16 bits a sequence within the second. For example, second 5,
 * cluster 0x0102 and sequence 7 give 0x501020007.
 */
package com.pridevia.util;

public class UIDGenerator64 implements UIDGenerator {
	// Jan 1, 2003, 00:00:00 (GMT)
	private static final long EPOCH_MILLIS = 1041379200000L;

	private long lastSecond;

	private int clusterId;

	private char sequence;

	private final java.util.Random random;

	public UIDGenerator64() {
		sequence = (char)(System.currentTimeMillis() % 1000);
		lastSecond = epochSeconds();
		initClusterIdFromAddress();
		random = new java.util.Random();
	}

	private static final long epochSeconds() {
		return (System.currentTimeMillis() - EPOCH_MILLIS) / 1000;
	}

	private final void initClusterIdFromAddress() {
		try {
			java.net.InetAddress addr = java.net.InetAddress.getLocalHost();
			byte[] bytes = addr.getAddress();
			for (int i = 0; i < 2; i++) {
				clusterId |= (bytes[bytes.length - 1 - i] & 0xff) << (i * 8);
			}
		} catch (java.lang.Exception e) {
		}
	}

	public final void setClusterId(final int clusterId_) {
		if ((clusterId_ < 0) || (clusterId_ > 0xffff)) {
			throw new java.lang.IllegalArgumentException(
					"Cluster out of range 0-0xffff");
		}
		this.clusterId = clusterId_;
	}

	public final synchronized Number nextUID() {
		long now = epochSeconds();
		if (now == lastSecond) {
			++sequence;
			// The char wrapped from 0xffff to 0, so this second's values are used up. The loop
			// spins until the clock moves, and the new second starts at sequence 0.
			if (sequence == 0) { // this second is over, need to wait for the next one
				while ((now = epochSeconds()) == lastSecond) {
					Thread.yield();
				}
			}
		} else { // just another tick
			// Each new second starts the sequence at a random value below 117.
			sequence = (char)(random.nextInt(117));
		}
		lastSecond = now;
		long uid = (now << 32)
				| ((clusterId << 16) | (sequence & 0xffff)) & 0xffffffffL;
		return new Long(uid);
	}

	public static final void main(String[] args) {
		UIDGenerator u = new UIDGenerator64();
		System.out.println("now: " + epochSeconds());
		for (int i = 0; i < 5; i++) {
			System.out.println(i + ": uid:"
					+ Long.toString(u.nextUID().longValue(), 16));
		}
	}
}
