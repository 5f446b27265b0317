/*
 * Event declares only two package-private fields, a Date and an Integer room, and no methods.
 */
package com.pridevia.jcredo.enhancer.test;

import java.util.Date;

/** Application identity; ObjectIDGen generates its object id class EventKey (see cheffotest.xml). */
public class Event {
	Date at;
	Integer room;
}
