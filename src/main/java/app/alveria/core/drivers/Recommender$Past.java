/*
 * Holds a Context and serves two roles: an emoji metadata loader that hands the loading to a
 * background thread, and a check of a driver's stored outcome through DriverRecords. The byte
 * argument of the constructor chooses whether the application context or the given context is
 * kept.
 */
package app.alveria.core.drivers;

import android.content.Context;

import androidx.emoji2.text.ConcurrencyHelpers$$ExternalSyntheticLambda0;
import androidx.emoji2.text.EmojiCompat$MetadataRepoLoader;
import androidx.emoji2.text.EmojiCompatInitializer$BackgroundDefaultLoader$$ExternalSyntheticLambda0;
import androidx.tracing.Trace;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Recommender$Past implements EmojiCompat$MetadataRepoLoader {
    public final Context context;

    public Recommender$Past(Context context, byte variant) {
        switch (variant) {
            case 1:
                this.context = context.getApplicationContext();
                return;
            default:
                // Other variants require a non-null context and keep it exactly as given.
                context.getClass();
                this.context = context;
                return;
        }
    }

    @Override // androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
    public final void load(Trace trace) {
        ConcurrencyHelpers$$ExternalSyntheticLambda0 threadFactory = new ConcurrencyHelpers$$ExternalSyntheticLambda0("EmojiCompatInitializer");
        // At most one thread, created on demand. With allowCoreThreadTimeOut it ends after 15
        // seconds idle, and the unbounded deque queues extra tasks instead of adding threads.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new EmojiCompatInitializer$BackgroundDefaultLoader$$ExternalSyntheticLambda0(this, trace, threadPoolExecutor));
    }

    public final boolean failedInGame(String driverId) {
        driverId.getClass();
        // Builds a fresh DriverRecords on each call, so the answer reflects the records at call
        // time; any outcome other than FAILED gives false.
        return new DriverRecords(this.context).outcome(driverId) == Drivers$Outcome.FAILED;
    }
}
