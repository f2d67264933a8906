/*
 * Carries one piece of work to the main thread; kind, fixed by the constructor used, decides what
 * subject, number and other hold.
 */
package app.alveria.ui.controller;

import app.alveria.ui.kit.Progress;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main-thread step: installs one deferred sprite (kind 0) or shows a run count (kind 1).
 */
public final class SpriteStep implements Runnable {
    public final byte kind;
    public final Object subject;
    public final int number;
    public final Object other;

    public SpriteStep(Sprite sprite, int generation, String name) {
        this.kind = 0;
        this.subject = sprite;
        this.number = generation;
        this.other = name;
    }

    public SpriteStep(AtomicBoolean still, Progress bar, int moves) {
        this.kind = 1;
        this.subject = still;
        this.other = bar;
        this.number = moves;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Sprite sp = (Sprite)this.subject;
                int gen = this.number;
                String name = (String)this.other;
                SpriteSet prev = ControlSprites.loaded;
                // A failed decode arrives as null and is ignored. Its name stays in loading, so it
                // is not retried until a new set is installed.
                if (sp != null) {
                    // A sprite from an older generation is thrown away.
                    if (gen == ControlSprites.generation && prev != null) {
                        prev.sprites.put(name, sp);
                        ControlSprites.ready.invoke();
                    } else {
                        sp.bitmap.recycle();
                    }
                }
                return;
            }
            default: {
                AtomicBoolean still = (AtomicBoolean)this.subject;
                Progress bar = (Progress)this.other;
                int moves = this.number;
                // Nothing is shown once still is true.
                if (!still.get()) {
                    // The label counts from one and stops at 5, while the bar uses the raw count:
                    // 2 moves show "Run 3 of 5" at 0.4, and 5 moves show "Run 5 of 5" at 1.0.
                    int step = Math.min(moves + 1, 5);
                    bar.show("Run " + step + " of " + 5, (float)moves / 5.0F);
                }
                return;
            }
        }
    }
}
