package com.my.android.adman.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A fullscreen dialog holding an ad view. Once it is dismissed (close, back or dismiss()), the
 * destroy listener hears it.
 */
public class AdDialog extends Dialog {

    public interface OnDestroyListener {
        void onDestroy(AdDialog who);
    }

    private OnDestroyListener onDestroyListener;

    public AdDialog(View view) {
        super(view.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(view);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDestroyListener != null) {
                    onDestroyListener.onDestroy(AdDialog.this);
                }
            }
        });
    }

    public void setOnDestroyListener(OnDestroyListener listener) {
        onDestroyListener = listener;
    }
}
