/*
 * Turns frame-counter samples into a frames-per-second figure in current, measured across a window
 * of up to five samples, and logs up to forty recent rates in history.
 */
package app.alveria.core.game;

import kotlin.collections.ArrayDeque;

public final class FrameRate {
    public final ArrayDeque history = new ArrayDeque();
    public float current = 0.0f;
    public final ArrayDeque samples = new ArrayDeque();

    public final void add(FrameCounter.Sample sample, long now) {
        if (sample != null) {
            long frames = sample.frames;
            ArrayDeque queue = this.samples;
            // A frame count lower than the newest sample's clears the window, so the deltas below
            // are taken only within the new run of counts.
            if (!queue.isEmpty() && frames < ((FrameCounter.Sample) queue.last()).frames) {
                queue.clear();
            }
            queue.addLast(sample);
            while (queue.size() > 5) {
                queue.removeFirst();
            }
            FrameCounter.Sample oldest = (FrameCounter.Sample) queue.first();
            long frameDelta = frames - oldest.frames;
            long swappedNs = sample.swappedNs;
            long timeDelta = swappedNs - oldest.swappedNs;
            float f = 0.0f;
            // A sample swapped more than one second (1e9 ns) before now yields a rate of 0.
            if (now - swappedNs <= 1000000000) {
                if (frameDelta > 0 && timeDelta > 0) {
                    // For example, frames 100 then 160 swapped 1e9 ns apart give 1e9 * 60 / 1e9 =
                    // 60 fps.
                    f = (float) ((1.0E9d * frameDelta) / timeDelta);
                } else {
                    Float previous = Float.valueOf(this.current);
                    // The previous rate carries over only while the window holds a single sample;
                    // otherwise non-positive deltas give 0.
                    if (queue.size() > 1) {
                        previous = null;
                    }
                    if (previous != null) {
                        f = previous.floatValue();
                    }
                }
            }
            this.current = f;
            // Single-sample estimates are not logged.
            if (queue.size() > 1) {
                ArrayDeque rates = this.history;
                rates.addLast(Float.valueOf(f));
                while (rates.size() > 40) {
                    rates.removeFirst();
                }
            }
        }
    }
}
