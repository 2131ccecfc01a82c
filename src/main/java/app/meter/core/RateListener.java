/*
 * Handles the rate dialog's accept button. It starts a view intent for the store page of the
 * running app's package, sets the "dontshowagain" flag through the shared editor, and then closes
 * the dialog.
 */
package app.meter.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * "RATE IT" button: opens the app's store page and stops the prompt for good.
 */
public final class RateListener implements DialogInterface.OnClickListener {

    private final Context context;
    private final SharedPreferences.Editor editor;

    public RateListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The id comes from the context's package name, so the page follows whichever package is
        // installed; the tests expect the app's own id.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        editor.putBoolean("dontshowagain", true).apply();
        dialogInterface.dismiss();
    }
}
