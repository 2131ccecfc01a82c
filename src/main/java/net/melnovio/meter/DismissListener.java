/*
 * A dialog button listener that only dismisses its dialog; MainActivity uses the shared INSTANCE
 * for its neutral and cancel buttons.
 */
package net.melnovio.meter;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {

    public static final DismissListener INSTANCE = new DismissListener();

    public DismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
