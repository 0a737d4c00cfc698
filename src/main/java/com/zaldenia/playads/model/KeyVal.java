package com.zaldenia.playads.model;

import org.droidparts.model.Entity;

/**
 * A named value stored in the SDK's database.
 */
public class KeyVal extends Entity {
	/**
	 * UNIQUE in the key_val table, so each name holds one value.
	 */
	public String key;
	public String val;
}
