// Stands in for a microphone: the capture line of MicrophoneStandIn, delivering a WAV file's PCM in real time.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Capture line over a WAV file: on open the file is read and converted to the line's format; while the
 * line runs, the "device" captures one 10 ms period of it after another at the format's frame rate into
 * a buffer (the oldest data is lost when the buffer overflows, as on a real device); read takes from
 * that buffer. Once the file's end is captured no more data comes and read returns what it has.
 */
class MicrophoneLine implements TargetDataLine {
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44_100, 16, 1, true, false);
    private static final int PERIOD_MILLIS = 10;
    private static final int DEFAULT_BUFFER_MILLIS = 1000;

    private final DataLine.Info info;
    private final AudioFormat defaultFormat;
    private final String wavPath;
    private final List<Line> openLines;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    private AudioFormat format;
    private byte[] pcm;
    private int bufferSize;
    private int periodBytes;
    private long periodNanos;
    private boolean open;
    private boolean running;
    /** Time of the last start. */
    private long startNanos;
    /** Bytes the device had captured when it last stopped. */
    private long capturedBytes;
    /** Bytes taken from the buffer: read, flushed or lost to overflow. */
    private long takenBytes;

    MicrophoneLine(DataLine.Info info, AudioFormat requested, String wavPath, List<Line> openLines) {
        this.info = info;
        this.defaultFormat = requested != null ? requested : DEFAULT_FORMAT;
        this.wavPath = wavPath;
        this.openLines = openLines;
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            if (!format.matches(this.format)) {
                throw new IllegalStateException("Line is already open with format " + this.format);
            }
            return;
        }
        if (format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
            throw new IllegalArgumentException("Format is not fully specified: " + format);
        }
        if (wavPath == null) {
            throw new LineUnavailableException("No microphone: system property " + MicrophoneStandIn.WAV_PROPERTY + " is not set");
        }
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new File(wavPath))) {
            pcm = (source.getFormat().matches(format) ? source : AudioSystem.getAudioInputStream(format, source)).readAllBytes();
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            LineUnavailableException error = new LineUnavailableException("Cannot capture from " + wavPath + ": " + e);
            error.initCause(e);
            throw error;
        }
        this.format = format;
        int frameSize = format.getFrameSize();
        int periodFrames = Math.max(1, Math.round(format.getFrameRate() * PERIOD_MILLIS / 1000f));
        periodBytes = periodFrames * frameSize;
        periodNanos = Math.round(periodFrames * 1e9 / format.getFrameRate());
        int size = bufferSize > 0 ? bufferSize : Math.round(format.getFrameRate() * DEFAULT_BUFFER_MILLIS / 1000f) * frameSize;
        this.bufferSize = Math.max(periodBytes, size - size % frameSize);
        capturedBytes = 0;
        takenBytes = 0;
        running = false;
        open = true;
        openLines.add(this);
        fire(LineEvent.Type.OPEN);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(defaultFormat, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public synchronized void close() {
        if (open) {
            stop();
            open = false;
            pcm = null;
            openLines.remove(this);
            fire(LineEvent.Type.CLOSE);
        }
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            startNanos = System.nanoTime();
            running = true;
            fire(LineEvent.Type.START);
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            capturedBytes = captured();
            running = false;
            fire(LineEvent.Type.STOP);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len % getFormat().getFrameSize() != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len);
        }
        int done = 0;
        while (true) {
            synchronized (this) {
                if (!open) {
                    return done;
                }
                int n = Math.min(available(), len - done);
                System.arraycopy(pcm, (int) takenBytes, b, off + done, n);
                takenBytes += n;
                done += n;
                // A stopped line or the file's end ends the read with what it has.
                if (done == len || !running || takenBytes >= pcm.length) {
                    return done;
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done;
            }
        }
    }

    @Override
    public synchronized int available() {
        if (!open) {
            return 0;
        }
        long captured = captured();
        if (captured - takenBytes > bufferSize) {
            takenBytes = captured - bufferSize;
        }
        return (int) (captured - takenBytes);
    }

    @Override
    public synchronized void flush() {
        if (open) {
            takenBytes = captured();
        }
    }

    @Override
    public void drain() {
        while (available() > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Bytes of the file the device has captured so far, in whole periods. */
    private long captured() {
        long bytes = capturedBytes;
        if (running) {
            bytes += (System.nanoTime() - startNanos) / periodNanos * periodBytes;
        }
        // Capture stops at the file's end, after which isActive is false and reads return short; a
        // real microphone keeps delivering data for as long as the line runs.
        return Math.min(bytes, pcm.length);
    }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, open ? captured() / format.getFrameSize() : AudioSystem.NOT_SPECIFIED);
        listeners.forEach(l -> l.update(event));
    }

    @Override public synchronized boolean isRunning() { return running; }
    @Override public synchronized boolean isActive() { return running && captured() < pcm.length; }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public synchronized AudioFormat getFormat() { return open ? format : defaultFormat; }
    @Override public synchronized int getBufferSize() { return open ? bufferSize : AudioSystem.NOT_SPECIFIED; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public synchronized long getLongFramePosition() { return open ? captured() / format.getFrameSize() : 0; }

    @Override
    public long getMicrosecondPosition() {
        return Math.round(getLongFramePosition() * 1_000_000d / getFormat().getFrameRate());
    }

    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("Control not supported: " + control); }
    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
}
