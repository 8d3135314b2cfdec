package com.renritor.model.ai.audio;

import com.renritor.model.ai.audio.processing.AudioSink;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.Future;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiPredicate;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.jkiss.dbeaver.Log;

/**
 * Captures microphone audio and publishes it as fixed-size PCM packets; an empty RESET_SIGNAL
 * buffer marks the end of a capture.
 */
public class AIAudioRecorder extends SubmissionPublisher<ByteBuffer> {
    private static final Log log = Log.getLog(AIAudioRecorder.class);

    /**
     * Zero-length buffer used as an end-of-capture marker, so subscribers must treat empty buffers
     * as a signal, not audio.
     */
    public static final ByteBuffer RESET_SIGNAL = ByteBuffer.allocate(0); // Empty array
    public static final AudioFormat AUDIO_FORMAT = new AudioFormat(
        44_100,
        16,           // Sample size in bits
        1,            // Channels (1 = mono, 2 = stereo)
        true,         // Signed
        false         // Little endian?
    );
    /**
     * Largest positive 16-bit sample; divide by PCM16_NORMALIZATION (2^15) to map samples into
     * roughly -1..1.
     */
    public static final int PCM16_MAX = 32_767;
    public static final float PCM16_NORMALIZATION = 32_768f;

    /**
     * Read buffer length; at 44.1 kHz mono 16-bit, 100 ms is 44100*2*0.1 = 8820 bytes.
     */
    public static final int BUFFER_MILLIS = 100;

    // Polling and fixed packet size. Ensures more uniform chunks.
    private static final long READ_BACKOFF_NS = Duration.ofMillis(1).toNanos();
    private static final long PAUSE_BACKOFF_NS = Duration.ofMillis(5).toNanos();
    /**
     * 441 frames * 2 bytes gives 882-byte packets for the default format.
     */
    private static final int PACKET_MILLIS = 10; // 10 ms packets (~441 frames at 44.1k)

    private final AudioFormat format;
    private final int bufferSize;
    private final int frameSize;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final ExecutorService executorService;
    private final int packetBytes; // derived from PACKET_MILLIS and frameSize
    // Current active input line and the thread that is capturing audio
    private volatile TargetDataLine activeLine;
    private volatile Thread readerThread;
    private final AudioSink sink;
    /**
     * Only touched by the capture thread's finally block; it is cancelled there if still running.
     */
    private Future<?> timeoutJob;
    private CompletableFuture<AIAudioStream> result;

    public AIAudioRecorder(
        AudioFormat format,
        AudioSink sink,
        Executor executor
    ) {
        this(format, BUFFER_MILLIS, sink, executor);
    }

    public AIAudioRecorder(
        AudioFormat format,
        int bufferMillis,
        AudioSink sink,
        Executor executor
    ) {
        // Internal buffering allows up to 1024 backed-up items per subscriber.
        super(executor, 1024);

        this.format = format;
        this.frameSize = format.getFrameSize();
        // Bytes per read: frameRate * frameSize * millis / 1000.
        this.bufferSize = (int) (format.getFrameRate() * frameSize * bufferMillis / 1000f);

        // Derive a byte-aligned packet size from desired millis
        int packetFrames = Math.max(1, Math.round(Math.max(1, format.getFrameRate()) * PACKET_MILLIS / 1000f));
        // Packet size is a whole number of frames and never smaller than one frame.
        this.packetBytes = Math.max(frameSize, packetFrames * frameSize);

        this.sink = sink;
        // Single daemon thread so a capture that is still running never blocks JVM exit.
        this.executorService = Executors.newFixedThreadPool(1, r -> {
            Thread t = new Thread(r, "audio-exec");
            t.setDaemon(true);
            return t;
        });
    }

    public void start() {
        // A start right after stop first waits for the previous capture to end and its result to
        // complete, so its reader does not see the new running flag and go on.
        if (result != null && !running.get()) {
            result.handle((audio, error) -> null).join();
        }
        // Only the first start after construction or stop launches a capture; repeated calls are
        // ignored while running.
        if (running.compareAndSet(false, true)) {
            // The sink's future is created before capture begins so getResult can be read right
            // after start.
            result = sink.beginNewCapture();

            executorService.execute(() -> {
                readerThread = Thread.currentThread();
                // The line is closed by try-with-resources when capture ends or fails.
                try (TargetDataLine line = AudioSystem.getTargetDataLine(format)) {
                    activeLine = line;
                    line.open(format);
                    line.start();

                    ByteBuffer readBuf = ByteBuffer.allocate(bufferSize);
                    // Holds leftover plus one read; leftover is below packetBytes, so two buffers
                    // of space is enough while packetBytes does not exceed bufferSize.
                    ByteBuffer combo = ByteBuffer.allocate(bufferSize * 2);

                    // Leftover buffer for non-packet-aligned tail
                    byte[] leftover = new byte[packetBytes]; // max leftover < packetBytes
                    int leftoverLen = 0;

                    while (running.get()) {
                        if (paused.get()) {
                            // Stopping the line while paused keeps it from buffering audio that
                            // would be published after resume.
                            if (line.isRunning()) line.stop();
                            // Park while paused
                            while (paused.get() && running.get()) {
                                // Small timeout to allow re-check of running flag periodically
                                LockSupport.parkNanos(PAUSE_BACKOFF_NS);
                            }
                            // If unpaused and we were stopped (line.stop), restart data flow.
                            if (running.get() && !line.isRunning()) {
                                line.start();
                            }
                        }

                        readBuf.clear();
                        // Blocking read of up to one full buffer.
                        int read = line.read(readBuf.array(), 0, readBuf.capacity());
                        if (read <= 0) {
                            // No data right now; small backoff
                            LockSupport.parkNanos(READ_BACKOFF_NS);
                            continue;
                        }
                        leftoverLen = sliceAndOffer(combo, leftover, leftoverLen, readBuf, read);
                    }

                    // On stop: give the line a moment to produce any buffered data and drain gently.
                    LockSupport.parkNanos(READ_BACKOFF_NS);
                    // After stop, remaining buffered audio is drained and still published, so
                    // trailing speech is not lost.
                    int avail;
                    while ((avail = line.available()) > 0) {
                        int toRead = Math.min(avail, readBuf.capacity());
                        readBuf.clear();
                        int read = line.read(readBuf.array(), 0, toRead);
                        if (read <= 0) break; // stop loop
                        leftoverLen = sliceAndOffer(combo, leftover, leftoverLen, readBuf, read);
                    }
                } catch (Exception e) {
                    // Failure closes the publisher, which delivers the error to subscribers.
                    closeExceptionally(e);
                } finally {
                    if (timeoutJob != null && !timeoutJob.isDone()) {
                        timeoutJob.cancel(true);
                        timeoutJob = null;
                    }
                    try {
                        // The end marker is always attempted; if the publisher is already closed,
                        // submit throws and that is ignored.
                        submit(RESET_SIGNAL);
                    } catch (IllegalStateException ignored) {

                    }
                }
            });
        }
    }

    /**
     * Slice data in `readBuf` into aligned packets and offer them. Returns new leftover length.
     */
    private int sliceAndOffer(ByteBuffer combo, byte[] leftover, int leftoverLen, ByteBuffer readBuf, int read) {
        // Prepends the previous tail so packets stay contiguous across reads.
        combo.clear();
        if (leftoverLen > 0) combo.put(leftover, 0, leftoverLen);
        combo.put(readBuf.array(), 0, read);
        combo.flip();

        int total = combo.remaining();
        // Align total to frameSize
        int trimmed = total - (total % frameSize);
        // How many full packets?
        int fullPacketsBytes = trimmed - (trimmed % packetBytes);

        int produced = 0;
        while (produced < fullPacketsBytes) {
            ByteBuffer chunk = ByteBuffer.allocate(packetBytes);
            combo.get(chunk.array(), 0, packetBytes);
            chunk.position(0);
            chunk.limit(packetBytes);
            offerFrame(chunk);
            produced += packetBytes;
        }

        // Carry includes any partial frame, so no bytes are discarded between calls.
        int carry = total - produced; // leftover (must be < packetBytes)
        if (carry > 0) {
            combo.get(leftover, 0, carry);
        }
        return carry;
    }

    private void offerFrame(ByteBuffer frame) {
        try {
            // Use 'offer' to avoid complete buffer flush
            int res = offer(frame, 300L, TimeUnit.MILLISECONDS, onDropHandler());
            if (res < 0) {
                log.warn("Frame dropped for all subscribers.");
            }
        } catch (IllegalStateException ignored) {
            // Publisher was closed
        }
    }

    /**
     * Null until start has been called the first time.
     */
    public CompletableFuture<AIAudioStream> getResult() {
        return result;
    }

    private BiPredicate<Flow.Subscriber<? super ByteBuffer>, ? super ByteBuffer> onDropHandler() {
        return (subscriber, item) -> {
            log.warn("Dropping frame for subscriber: " + subscriber);
            return false;
        };
    }

    public void stop() {
        // Resuming first wakes a paused reader so it sees running=false and exits.
        resume();
        // Signal thread to finish; it will drain and send RESET
        running.set(false);
    }

    /**
     * Pause capture (stop reading from TargetDataLine but keep thread alive).
     * Returns true if state changed (was not paused). Noop otherwise.
     */
    public boolean pause() {
        // Only sets the flag; the reader stops the line on its next loop pass.
        return paused.compareAndSet(false, true);
    }

    /**
     * Resume paused capture.
     * Returns true if state changed.
     */
    public boolean resume() {
        boolean changed = paused.compareAndSet(true, false);
        Thread t = readerThread;
        if (changed && t != null) {
            LockSupport.unpark(t);
        }
        return changed;
    }

    @Override
    public void close() {
        // Stop is signalled before interrupting the executor so the reader loop can end.
        stop();
        executorService.shutdownNow();
        super.close();
    }
}
