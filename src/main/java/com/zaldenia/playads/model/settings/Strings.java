/*
 * Parses the server-supplied UI texts: the download button labels, the free-price label, the gift
 * screen headline and the slot machine prompts. Each is read with the required getString, so any
 * missing key throws JSONException and no Strings object is built.
 */
package com.zaldenia.playads.model.settings;

import com.zaldenia.playads.model.JSONModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class Strings extends JSONModel {
	private static final long serialVersionUID = 1L;
	public final String downloadButton;
	public final String downloadButtonList;
	public final String priceFree;
	public final String giftScreenHeadline;
	public final String slotMachineSpinPrompt;
	public final String slotMachineSpinning;
	public final String slotMachineAgain;
	public final String slotMachineWon;
	public final String slotMachineButton;

	Strings(JSONObject json) throws JSONException {
		super(json);
		this.downloadButton = json.getString("download_button");
		this.downloadButtonList = json.getString("download_button_list");
		this.priceFree = json.getString("price_free");
		this.giftScreenHeadline = json.getString("gift_screen_headline");
		// The slot machine keys end in "_text", unlike the other keys read here.
		this.slotMachineSpinPrompt = json
				.getString("slotmachine_spin_prompt_text");
		this.slotMachineSpinning = json.getString("slotmachine_spinning_text");
		this.slotMachineAgain = json.getString("slotmachine_again_text");
		this.slotMachineWon = json.getString("slotmachine_won_text");
		this.slotMachineButton = json.getString("slotmachine_button_text");
	}
}
