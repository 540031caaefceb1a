/*
 * A white "i" text view that is its own click listener; once setUrl has given an address, a click
 * opens it with an ACTION_VIEW intent.
 */
package com.my.android.adman.views.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.my.android.adman.Tracer;

/**
 * The "i" button of an ad: opens the section's info page.
 */
public class AdInfoButton extends TextView implements View.OnClickListener {

    private String url;

    public AdInfoButton(Context context) {
        super(context);
        setText("i");
        setTextColor(Color.WHITE);
        // Padding is in pixels, not dp, so the tap area looks smaller on denser screens.
        setPadding(20, 10, 20, 10);
        setOnClickListener(this);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // Before setUrl, or after setting null, a click does nothing.
        if (url != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets startActivity work even when the context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e) {
                Tracer.d("can't open " + url + ": " + e.getMessage());
            }
        }
    }
}
