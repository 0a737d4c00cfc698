/*
 * Stores one settings JSON string as a single KeyVal row keyed "settings". It reads that row with
 * a query on the key column and writes through createOrUpdate, so repeated saves reuse the row
 * that exists.
 */
package com.zaldenia.playads.persist;

import android.content.Context;

import com.zaldenia.playads.model.KeyVal;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class KeyValManager extends EntityManager<KeyVal> {

	private static final String SETTINGS = "settings";

	public KeyValManager(Context context) {
		super(KeyVal.class, context, DBHandler.getInstance(context)
				.getWritableDatabase());
	}

	public String getSettingsJson() {
		KeyVal entry = getSettings();
		return entry != null ? entry.val : null;
	}

	public void setSettingsJson(String settings) {
		// Reusing the found row keeps a single settings row; a new KeyVal is built only when no
		// row matches.
		KeyVal entry = getSettings();
		if (entry == null) {
			entry = new KeyVal();
			entry.key = SETTINGS;
		}
		entry.val = settings;
		createOrUpdate(entry);
	}

	private KeyVal getSettings() {
		return readFirst(select().where("key", Is.EQUAL, SETTINGS));
	}

}
