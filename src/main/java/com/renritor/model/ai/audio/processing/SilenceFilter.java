package com.renritor.model.ai.audio.processing;

import com.renritor.model.ai.audio.AIAudioRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Holds back silent chunks and forwards only the last trailingFrames of silence once speech
 * resumes; runs longSilenceAction when silence exceeds maxSilenceInMillis.
 */
public class SilenceFilter extends SubmissionPublisher<ByteBuffer> implements Flow.Processor<ByteBuffer, ByteBuffer> {

    private static final Log log = Log.getLog(SilenceFilter.class);

    private final int minSilentFrames;
    private final int trailingFrames;
    private final AudioFormat format;
    private final long maxSilenceInMillis;
    private final Runnable longSilenceAction;

    private final Queue<ByteBuffer> silenceBuffer = new ArrayDeque<>();
    private Flow.Subscription upstream;
    private final AtomicReference<State> state = new AtomicReference<>(State.SPEAKING);
    private int silenceFrames = 0;

    private final SilenceDetector detector;

    private enum State {
        SPEAKING, SILENT
    }

    public SilenceFilter(
        float minSilentMillis,
        float trailingMillis,
        AudioFormat format,
        long maxSilenceInMillis,
        Runnable longSilenceAction,
        Executor executor
    ) {
        // 4096 is the per-subscriber buffer capacity of SubmissionPublisher.
        super(executor, 4096);
        // Rate floored at 1 so an unknown (negative) rate cannot make the thresholds negative.
        float frameRate = Math.max(1f, format.getFrameRate());
        // Rounded up and at least 1 frame; 250 ms at 16000 Hz gives 4000 frames.
        this.minSilentFrames = Math.max(1, (int) Math.ceil(minSilentMillis / 1000f * frameRate));
        this.trailingFrames = Math.max(1, (int) Math.ceil(trailingMillis / 1000f * frameRate));
        this.format = format;
        this.maxSilenceInMillis = maxSilenceInMillis;
        this.longSilenceAction = longSilenceAction;
        this.detector = buildDetector(format);
    }

    private SilenceDetector buildDetector(AudioFormat format) {
        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        double percent;
        if (store.contains("ai.transcript.silence.threshold")) {
            percent = store.getDouble("ai.transcript.silence.threshold");
        } else {
            // Default threshold is 0.3% of full scale, about 98 in PCM16 units.
            percent = 0.3;
        }
        return new FixedSilenceDetector(
            SilenceDetector.percentToPcm16Amplitude(percent),
            format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN
        );
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        upstream = subscription;
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(ByteBuffer item) {
        if (item == AIAudioRecorder.RESET_SIGNAL) {
            // Flushes any buffered silence before the reset so downstream receives the whole
            // capture before the signal.
            submitWithSilence(item);
            upstream.request(Long.MAX_VALUE);
            return;
        }

        if (detector.isSilent(item)) {
            silenceBuffer.add(item);
            silenceFrames += framesIn(item);
            if (silenceFrames >= minSilentFrames && state.compareAndSet(State.SPEAKING, State.SILENT)) {
                // Optional: mark boundary; we already have the buffered silence
            }
            // Example: 48000 silent frames at 16000 Hz gives 3000 ms.
            long silenceMillis = Math.round(silenceFrames / format.getFrameRate() * 1000d);
            if (silenceMillis > maxSilenceInMillis) {
                // Discarding the buffered silence leaves state SILENT, so any later silence is
                // still trimmed.
                silenceBuffer.clear();
                silenceFrames = 0;
                longSilenceAction.run();
            }
        } else {
            // Non-silent frame
            submitWithSilence(item);
        }

        upstream.request(Long.MAX_VALUE);
    }

    private void submitWithSilence(ByteBuffer item) {
        if (state.get() == State.SILENT) {
            state.set(State.SPEAKING);
            // Keeps only the final trailingFrames of silence ahead of the new speech.
            int skipFrames = Math.max(0, silenceFrames - trailingFrames);
            for (ByteBuffer buf : silenceBuffer) {
                int f = framesIn(buf);
                if (skipFrames >= f) {
                    skipFrames -= f;
                    continue; // skip entire chunk
                }
                // partial skip
                if (skipFrames > 0) {
                    ByteBuffer tail = buf.slice();
                    // Moves the start by whole frames, never into the middle of one.
                    tail.position(tail.position() + skipFrames * format.getFrameSize());
                    offerNonBlocking(tail.slice()); // tail.slice() is already positioned
                    skipFrames = 0;
                    continue;
                }
                offerNonBlocking(buf.slice()); // send whole chunk
            }
        } else {
            while (!silenceBuffer.isEmpty()) {
                offerNonBlocking(silenceBuffer.poll().slice());
            }
        }
        // Empties the queue on both paths, since the SILENT path only iterated over it.
        silenceBuffer.clear();
        silenceFrames = 0;

        // Forward the incoming item too (normal frame or RESET_SIGNAL)
        if (item == AIAudioRecorder.RESET_SIGNAL) {
            // RESET_SIGNAL goes through blocking submit so it is never dropped.
            submit(item);
        } else {
            offerNonBlocking(item);
        }
    }

    private void offerNonBlocking(ByteBuffer buf) {
        // Subscribers receive read-only views and cannot change the shared audio bytes.
        ByteBuffer toSend = buf.isReadOnly() ? buf : buf.asReadOnlyBuffer();
        // Waits up to 100 ms for subscriber buffer space; the handler returns false, so nothing is
        // retried and a negative result means the chunk was dropped.
        boolean ok = offer(toSend, 100, TimeUnit.MILLISECONDS, (sub, el) -> false) >= 0;
        if (!ok) {
            log.warn("Dropping frame for subscriber: " + upstream);
        }
    }

    // ----- helpers -----
    private int framesIn(ByteBuffer b) {
        int frameSize = format.getFrameSize();
        return b.remaining() / frameSize;
    }

    @Override public void onError(Throwable throwable) { closeExceptionally(throwable); }
    @Override public void onComplete() { }


    public interface SilenceDetector {

        boolean isSilent(ByteBuffer frame);

        private static int maxAbsPcm16(ByteBuffer frame, ByteOrder order) {
            ByteBuffer buf = frame.duplicate().order(order);
            int max = 0;
            // Reads 16-bit samples by absolute index from 0 to limit, ignoring position; an odd
            // trailing byte is skipped.
            for (int i = 0; i + 1 < buf.limit(); i += 2) {
                short s = buf.getShort(i);
                int a = Math.abs(s);
                if (a > max) {
                    max = a;
                }
            }
            return max;
        }

        static int dbfsToPcm16Amplitude(double dbfs) {
            double ratio = Math.pow(10.0, dbfs / 20.0);
            return (int) Math.max(1, Math.round(AIAudioRecorder.PCM16_MAX * ratio));
        }

        /**
         * @param percent relative loudness in [0, 100]
         * @return threshold in PCM16 units (linear amplitude), e.g. 50% -> ~16384
         */
        static int percentToPcm16Amplitude(double percent) {
            // Floors at 1 so a zero threshold never makes everything non-silent.
            if (percent <= 0) return 1;                     // allow 0% (will effectively treat only zeros as silent)
            if (percent > 100) percent = 100;               // clamp
            double ratio = percent / 100.0;                 // linear scale
            return (int) Math.max(1, Math.round(AIAudioRecorder.PCM16_MAX * ratio));
        }

    }

    public record FixedSilenceDetector(int minSampleThreshold, ByteOrder order) implements SilenceDetector {

        @Override
        public boolean isSilent(ByteBuffer frame) {
            int maxAmplitude = SilenceDetector.maxAbsPcm16(frame, order);
            // Silent only if every sample stays below the threshold; a single louder sample makes
            // the chunk speech.
            return maxAmplitude < minSampleThreshold;
        }

    }

}
