package com.renritor.model.ai.audio.processing;

import com.renritor.model.ai.audio.AIAudioRecorder;
import com.renritor.model.ai.audio.AIAudioStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Buffers PCM bytes until RESET_SIGNAL or completion, then wraps them as WAV bytes and completes
 * the current capture future.
 */
public class InMemoryAudioSink implements AudioSink {

    private final AudioFormat format;

    /**
     * Volatile because beginNewCapture may run on a different thread from the delivery thread that
     * completes it.
     */
    protected volatile CompletableFuture<AIAudioStream> capturedAudio;
    protected final GrowableBuffer buffer = new GrowableBuffer();

    private Flow.Subscription subscription;

    public InMemoryAudioSink(AudioFormat format) {
        this.format = format;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // Requests one item at a time, so upstream delivers only after the previous chunk is
        // stored.
        subscription.request(1);
    }

    @Override
    public void onNext(ByteBuffer item) {
        if (item == AIAudioRecorder.RESET_SIGNAL) {
            persistBuffer();
        } else {
            // Writing a duplicate leaves the shared buffer's position unchanged for other
            // subscribers.
            buffer.write(item.duplicate());
        }
        subscription.request(1);
    }

    @Override
    public void onError(Throwable throwable) {
        // Assumes beginNewCapture was called earlier; otherwise capturedAudio is null.
        capturedAudio.completeExceptionally(throwable);
    }

    @Override
    public void onComplete() {
        persistBuffer();
    }

    @Override
    public CompletableFuture<AIAudioStream> beginNewCapture() {
        capturedAudio = new CompletableFuture<>();
        return capturedAudio;
    }

    protected void persistBuffer() {
        try {
            long frameCount = buffer.size() / format.getFrameSize();

            try (
                InputStream input = buffer.asInputStream();
                AudioInputStream pcmStream = new AudioInputStream(input, format, frameCount);
                ByteArrayOutputStream wavOut = new ByteArrayOutputStream(buffer.size() + AIAudioStream.WAV_HEADER_SIZE)
            ) {
                AudioSystem.write(pcmStream, AudioFileFormat.Type.WAVE, wavOut);
                capturedAudio.complete(AIAudioStream.fromBytes(format, "audio/wav", wavOut.toByteArray()));
            }
        } catch (Exception e) {
            capturedAudio.completeExceptionally(e);
        } finally {
            reset();
        }
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    protected void reset() {
        buffer.reset();
    }

    /**
     * Byte sink that grows by doubling; reset keeps the array so later captures reuse its
     * capacity.
     */
    public static final class GrowableBuffer extends OutputStream {
        private static final int DEFAULT_CAPACITY = 8192; // start small, grow as needed

        private byte[] buffer;
        private int count;

        public GrowableBuffer() {
            this(DEFAULT_CAPACITY);
        }

        public GrowableBuffer(int initialSize) {
            buffer = new byte[initialSize <= 0 ? DEFAULT_CAPACITY : initialSize];
        }

        @Override
        public void write(int b) {
            ensureCapacity(count + 1);
            buffer[count++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            Objects.checkFromIndexSize(off, len, b.length);
            // addExact throws on int overflow instead of wrapping to a negative capacity.
            ensureCapacity(Math.addExact(count, len));
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        }

        public void write(ByteBuffer src) {
            int len = src.remaining();
            if (len <= 0) return;

            ensureCapacity(Math.addExact(count, len));
            // Read-only buffers hide their array, so they go through get instead of a direct copy.
            if (src.hasArray() && !src.isReadOnly()) {
                int off = src.arrayOffset() + src.position();
                System.arraycopy(src.array(), off, this.buffer, count, len);
                // Advances the source position to match what the get path does.
                src.position(src.position() + len);
            } else {
                src.get(this.buffer, count, len);
            }
            count += len;
        }

        public int size() {
            return count;
        }

        public void reset() {
            count = 0;
        }

        public InputStream asInputStream() {
            // The stream shares the backing array; writing before it is read would change the data
            // it returns.
            return new ByteArrayInputStream(buffer, 0, count);
        }

        private void ensureCapacity(int minCapacity) {
            if (minCapacity > buffer.length) {
                // Example: 8192 capacity with 9000 needed grows to 16384; a larger request grows
                // to exactly that size.
                int newCapacity = Math.max(buffer.length << 1, minCapacity);
                buffer = Arrays.copyOf(buffer, newCapacity);
            }
        }
    }

}
