/*
 * Sends a dialog button press to one of two static handlers. One is in MainActivity and takes an
 * ArrayList; the other is in LoriePreferences.LoriePreferenceFragment and takes an EditText. The
 * byte id set at construction decides which handler runs and how the two untyped fields are cast.
 */
package com.termux.x11;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

public final /* synthetic */ class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ byte $r8$classId;
    /**
     * The id must match the stored types. Id 0 casts to MainActivity and ArrayList, any other id
     * casts to the fragment and EditText, and a mismatch throws ClassCastException.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ MainActivityDialogClickListener(Object obj, Object obj2, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                // The dialog and the pressed button index i are passed through unchanged.
                MainActivity.$r8$lambda$0sB1fwGDyPVXsj1wkVS46KdWRY4((MainActivity) this.f$0, (ArrayList) this.f$1, dialogInterface, i);
                return;
            default:
                LoriePreferences.LoriePreferenceFragment.$r8$lambda$RqB_gUGP2IyLa3GhmucdRjrUPcU((LoriePreferences.LoriePreferenceFragment) this.f$0, (EditText) this.f$1, dialogInterface, i);
                return;
        }
    }
}
