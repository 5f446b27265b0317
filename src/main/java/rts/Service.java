/*
 * Declares the start and stop calls that run a service.
 */
package rts;

/**
 * A service that can be started and stopped.
 */
public interface Service {
	void start();

	void stop();
}
