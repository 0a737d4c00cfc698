/*
 * Inflates a branding layout into this LinearLayout, finds a version label and a version button by
 * name, and puts fixed version text in the label. Each press of the button toggles the label
 * between shown and hidden. All three constructors run the same setup, so both views exist and the
 * click listener is attached before any click can arrive.
 */
package com.zaldenia.playads.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldenia.playads.util.Res;

import org.droidparts.util.ui.ViewUtils;

public class BrandingView extends LinearLayout
        implements View.OnClickListener {

    private static final int DURATION = 200;

    private TextView versionView;
    private ImageView versionBtn;

    public BrandingView(Context context) {
        super(context);
        init(context);
    }

    public BrandingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrandingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(
                Res.layout(context, "al_view_branding"), this);

        versionView = Res.findViewById(this, "view_version");

        versionBtn = Res.findViewById(this, "btn_version");

        versionView.setText("PlayAds 2.6.0");

        // The view registers itself as the button's listener, which is why onClick compares the
        // clicked view with versionBtn.
        versionBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == versionBtn) {
            // Passes true when the label is not currently visible, so each click flips its state.
            show(versionView.getVisibility() != View.VISIBLE);
        }
    }
    private void show(boolean isShow) {
        // ViewUtils.setInvisible takes the negated flag, so show(true) reveals the label and
        // show(false) hides it.
        ViewUtils.setInvisible(!isShow, versionView);
    }

}
