/*
 * A progress dialog whose message is set at construction from a string resource looked up by name
 * through Res.
 */
package com.zaldenia.playads.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.zaldenia.playads.util.Res;

@SuppressWarnings("deprecation")
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(Res.string(context, "al_loading_")));
    }
}
