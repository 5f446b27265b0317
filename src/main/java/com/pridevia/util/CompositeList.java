/*
 * Read-only list that concatenates several lists, with their sizes taken once at construction.
 */
package com.pridevia.util;

import java.util.AbstractList;
import java.util.List;

public class CompositeList extends AbstractList{ 

	private final List[] lists;
	
	private final int[] sizes;
	private final int totalSize;
	
	public CompositeList(List[] lists){
		this.lists=lists;
		sizes=new int[lists.length];
		int s=0;
		for (int i=0;i<lists.length;i++){
			s+=(sizes[i]=lists[i].size());
		}
		totalSize=s;
	}
 	
	
	/**
	 * Subtracts sizes until the index fits: with sizes {3,2}, get(4) reads lists[1].get(1).
	 */
	public final Object get(int i){
		for (int j=0;j<sizes.length;j++){
			if (i<sizes[j])
				return lists[j].get(i);
			i-=sizes[j];
		}
		throw new IndexOutOfBoundsException();
	}

	public final int size() {
		return totalSize;
	}
}
