/*
 * Runs one of eight MainActivity actions on the activity captured at construction, so a single
 * Runnable type can be posted for each action. The byte id picks the action. The actions include
 * onPreferencesChangedCallback and tryConnect, which are called directly on the instance; the
 * other six go through static helpers.
 */
package com.termux.x11;

public final /* synthetic */ class MainActivityDispatchRunnable implements Runnable {
    /**
     * Ids 0 to 6 select specific cases, and every other value, such as 7, falls to the default
     * call.
     */
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivityDispatchRunnable(MainActivity mainActivity, byte b) {
        this.$r8$classId = b;
        this.f$0 = mainActivity;
    }

    @Override
    public final void run() {
        // Each case returns right after its call, so one run executes exactly one action.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.onPreferencesChangedCallback();
                return;
            case 1:
                MainActivity.$r8$lambda$suDcg0doVN6HU9wfQ3UBJnYUed4(this.f$0);
                return;
            case 2:
                MainActivity.$r8$lambda$aqDa_OJ3HNHCBocKPWLQwqOY8P0(this.f$0);
                return;
            case 3:
                this.f$0.tryConnect();
                return;
            case 4:
                MainActivity.$r8$lambda$Lw0gMsP9G38O8npvXaatvxOBkU0(this.f$0);
                return;
            case 5:
                MainActivity.$r8$lambda$wmwXv0GEjlYUhSLQPe9vhbGLNSE(this.f$0);
                return;
            case 6:
                MainActivity.$r8$lambda$Ypued66P9xlH4XaIP0V9mbO9isU(this.f$0);
                return;
            default:
                MainActivity.$r8$lambda$0Y6_5BxeZfSf_0DP5DbDU_g1YVM(this.f$0);
                return;
        }
    }
}
