/*
 * Serializable value naming a promo by type, id and name, handed to PlayAdsListener.onTapped.
 */
package com.zaldenia.playads.api;

import java.io.Serializable;

public class PlayAdsPromo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PlayAdsType type;
	private final int id;
	private final String name;

	public PlayAdsPromo(PlayAdsType type, int id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public PlayAdsType getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(o instanceof PlayAdsPromo) {
			PlayAdsPromo p = (PlayAdsPromo)o;
			return hashCode() == p.hashCode();
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Name is left out: with id 5 the result is 31*(31 + type.hashCode()) + 5, and equals
		// compares these hashes, so promos differing only in name are equal. A null type throws
		// here.
		result = prime * result + type.hashCode();
		result = prime * result + id;
		return result;
	}

	@Override
	public String toString() {
		return "PlayAdsPromo [type=" + type + ", id=" + id + ", name=" + name + "]";
	}

}
