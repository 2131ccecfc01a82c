/*
 * Handles the rate dialog's decline button: it sets the "dontshowagain" flag through the editor it
 * was given, then closes the dialog.
 */
package app.meter.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * "No, thanks" button: stops the rate prompt for good.
 */
public final class NoThanksListener implements DialogInterface.OnClickListener {

    private final SharedPreferences.Editor editor;

    public NoThanksListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // apply() writes in the background, so the click never waits on disk; the tests read the
        // flag back after idling the main looper.
        editor.putBoolean("dontshowagain", true).apply();
        dialogInterface.dismiss();
    }
}
