/*
 * Wraps a lazily created list of arbitrary objects: add, insert, remove and clear create it on
 * first use, while reads on an instance never filled return null or a count of zero.
 */
package kr.co.alletec.jesmart;

import java.io.Serializable;
import java.util.ArrayList;

public class JESmartInfoVO implements Serializable {
	private static final long serialVersionUID = -6526582627444712125L;
	private ArrayList<Object> list = null;

	public void addObject(Object object) {
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(object);
	}

	/**
	 * Once the list exists, an out-of-range index throws as ArrayList.get does.
	 */
	public Object getObject(int index) {
		if (list == null) {
			return null;
		}
		return list.get(index);
	}

	/**
	 * Returns the live list itself, or null if nothing has created it yet.
	 */
	public ArrayList<Object> getObject() {
		return list;
	}

	public int listCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	public void insertObject(int index, Object object) {
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(index, object);
	}

	public void removeObject(Object object) {
		if (list == null) {
			list = new ArrayList<>();
		}
		list.remove(object);
	}

	public void clear () {
		if (list == null) {
			list = new ArrayList<>();
		}
		list.clear();
	}
}
