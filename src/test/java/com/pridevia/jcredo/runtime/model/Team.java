/*
 * Team keeps its collections in fields initialised at declaration, and its getters hand out those
 * same objects, so callers change them in place. The four InstanceCallbacks methods do nothing but
 * append a fixed name to calls. A test can then read which lifecycle callbacks ran and in what
 * order.
 */
package com.pridevia.jcredo.runtime.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.InstanceCallbacks;

/** A team with a dependent leader, members, scores and dependent staff; records its callbacks. */
public class Team implements InstanceCallbacks {
	private String name;
	private Date founded;
	private Person leader;
	/**
	 * Field initialisers run under both constructors, so every getter of a collection returns a
	 * live, initially empty object, never null, on a new Team.
	 */
	private List members = new ArrayList();
	private Map scores = new HashMap();
	private Map staff = new HashMap();
	private List mottos = new ArrayList();
	/** not persistent: the callbacks this instance received, in order */
	public transient List calls = new ArrayList();

	public Team() {
	}

	public Team(String name, Person leader) {
		this.name = name;
		this.leader = leader;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getFounded() {
		return founded;
	}

	public void setFounded(Date founded) {
		this.founded = founded;
	}

	public Person getLeader() {
		return leader;
	}

	public void setLeader(Person leader) {
		this.leader = leader;
	}

	public List getMembers() {
		return members;
	}

	public Map getScores() {
		return scores;
	}

	public Map getStaff() {
		return staff;
	}

	public List getMottos() {
		return mottos;
	}

	/**
	 * Each callback only records itself. Since calls is transient, the record is not stored and
	 * starts empty on every newly constructed instance.
	 */
	public void jdoPostLoad() {
		calls.add("postLoad");
	}

	public void jdoPreStore() {
		calls.add("preStore");
	}

	public void jdoPreClear() {
		calls.add("preClear");
	}

	public void jdoPreDelete() {
		calls.add("preDelete");
	}
}
