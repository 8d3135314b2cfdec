package com.renritor.model.ai.audio.processing;

import com.renritor.model.ai.audio.AIAudioRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;

/**
 * Counts audio frames since the last reset and runs the callback once when the total reaches the
 * threshold; RESET_SIGNAL rearms it.
 */
public class AudioDurationMonitor implements Flow.Subscriber<ByteBuffer> {

    private final long thresholdFrames;
    private final int bytesPerFrame;
    private final Runnable onThresholdReached;
    private final AtomicBoolean fired = new AtomicBoolean(false);

    private long processedFrames;

    private Flow.Subscription subscription;

    public AudioDurationMonitor(
        AudioFormat format,
        long thresholdMillis,
        Runnable onThresholdReached
    ) {
        this.onThresholdReached = onThresholdReached;
        // Floored at 1 so a format reporting an unknown (negative) frame size cannot cause
        // division by zero in framesIn.
        this.bytesPerFrame = Math.max(1, format.getFrameSize());
        // Example: 1500 ms at 16000 frames/s gives 24000 frames.
        this.thresholdFrames = Math.round((thresholdMillis / 1000.0) * format.getFrameRate());
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // Requests unbounded demand; duration counting never applies backpressure.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(ByteBuffer item) {
        try {
            if (item == AIAudioRecorder.RESET_SIGNAL) {
                reset();
            } else {
                // Partial trailing bytes of a chunk are dropped by integer division, so odd-sized
                // chunks slightly undercount.
                processedFrames += framesIn(item);
                checkThreshold();
            }
        } finally {
            subscription.request(Long.MAX_VALUE);
        }
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onComplete() {
    }

    public void reset() {
        processedFrames = 0;
        fired.set(false);
    }

    private int framesIn(ByteBuffer buf) {
        return buf.remaining() / bytesPerFrame;
    }

    private void checkThreshold() {
        // compareAndSet ensures the callback runs at most once per reset even if chunks arrive
        // concurrently.
        if (processedFrames >= thresholdFrames && fired.compareAndSet(false, true)) {
            onThresholdReached.run();
        }
    }

}
