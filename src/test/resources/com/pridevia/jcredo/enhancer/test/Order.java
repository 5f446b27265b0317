/*
 * Order declares only two package-private fields, an int number and a String name, and no methods.
 */
package com.pridevia.jcredo.enhancer.test;

/** Application identity; ObjectIDGen generates its object id class genclass (see cheffotest.xml). */
public class Order {
	int number;
	String name;
}
