/*
 * A persistent class with one field for each kind of value the mappings handle: primitives, a
 * nullable Integer, a date, a decimal, a locale, two byte arrays, a Serializable, a single
 * reference, sets, a list, an ordered set, two maps and a string array. Collections are created
 * with the object, and the getters return the live instances, so callers change them in place.
 */
package com.pridevia.jcredo.orm.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A field of each kind the mappings take. */
public class Assembly {
	private int number;
	private Integer boxed;
	private double ratio;
	private boolean flag;
	private String text;
	private Date when;
	private BigDecimal amount;
	private Locale locale;
	private String memo;
	private byte[] data;
	private byte[] raw;
	/**
	 * Takes any Serializable value. The test stores a String and later a Part here.
	 */
	private Serializable any;
	/**
	 * A single Part reference. The test also sets that Part's owner back to this assembly.
	 */
	private Part main;
	/**
	 * Parts whose owner the test sets to this assembly.
	 */
	private Set parts = new HashSet();
	/**
	 * Parts tagged by this assembly. Each one lists the assembly in its groups after reload.
	 */
	private Set tags = new HashSet();
	private List list = new ArrayList();
	/**
	 * Declared as LinkedHashSet rather than Set, so insertion order is part of the stored value.
	 */
	private LinkedHashSet names = new LinkedHashSet();
	private Map byName = new HashMap();
	/**
	 * Keyed by Part, which does not override equals or hashCode, so keys compare by identity.
	 */
	private Map byPart = new HashMap();
	/**
	 * Elements may be null, and the array itself may be null when never set.
	 */
	private String[] words;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public Integer getBoxed() {
		return boxed;
	}

	public void setBoxed(Integer boxed) {
		this.boxed = boxed;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getRaw() {
		return raw;
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	public Serializable getAny() {
		return any;
	}

	public void setAny(Serializable any) {
		this.any = any;
	}

	public Part getMain() {
		return main;
	}

	public void setMain(Part main) {
		this.main = main;
	}

	public Set getParts() {
		return parts;
	}

	public Set getTags() {
		return tags;
	}

	public List getList() {
		return list;
	}

	public LinkedHashSet getNames() {
		return names;
	}

	public Map getByName() {
		return byName;
	}

	public Map getByPart() {
		return byPart;
	}

	public String[] getWords() {
		return words;
	}

	public void setWords(String[] words) {
		this.words = words;
	}
}
