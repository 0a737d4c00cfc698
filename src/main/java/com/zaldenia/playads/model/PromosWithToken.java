package com.zaldenia.playads.model;

import java.util.List;

/**
 * Promos received for one request, with the token that confirms their impression later (null when
 * the server counted it already).
 */
public class PromosWithToken {
	public final List<Promo> promos;
	public final String confirmationToken;

	/**
	 * Keeps the given list itself; no copy is made.
	 */
	public PromosWithToken(List<Promo> promos, String confirmationToken) {
		this.promos = promos;
		this.confirmationToken = confirmationToken;
	}
}
