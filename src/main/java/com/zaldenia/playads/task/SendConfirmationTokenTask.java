/*
 * Posts a confirmation token to the server in the background and hands the listener whatever
 * checkResponse returns for the server's response.
 */
package com.zaldenia.playads.task;

import android.content.Context;

import com.zaldenia.playads.http.HttpClient;
import com.zaldenia.playads.model.http.ServerResponse;

import org.droidparts.concurrent.task.AsyncTaskResultListener;

public class SendConfirmationTokenTask extends
		AbstractServerTask<ServerResponse> {

	private final String token;

	public SendConfirmationTokenTask(Context context, String token,
			AsyncTaskResultListener<ServerResponse> listener) {
		super(context, listener);
		this.token = token;
	}

	@Override
	protected ServerResponse onExecute() throws Exception {
		HttpClient client = new HttpClient(getContext());
		ServerResponse result = client.postConfirmationToken(token);
		// The task result is the value that checkResponse returns, not the raw response from the
		// client.
		return checkResponse(result);
	}

}
