// Stands in for a microphone: a Java Sound mixer whose capture line plays the WAV file named by -Dai.microphone.wav.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Mixer provider registered in META-INF/services: one mixer with one kind of line, a
 * {@link TargetDataLine} of 16-bit signed PCM that delivers, in real time, the PCM of the WAV file
 * named by the system property {@link #WAV_PROPERTY}. Opening the line fails when the property is
 * unset or the file cannot be read, as with an unplugged device.
 */
public class MicrophoneStandIn extends MixerProvider {
    public static final String WAV_PROPERTY = "ai.microphone.wav";

    private static final Mixer.Info INFO = new Mixer.Info(
        "Microphone stand-in", "standin", "Plays the WAV file named by -D" + WAV_PROPERTY + " as captured audio", "1.0") { };
    private static final Mixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !INFO.equals(info)) {
            throw new IllegalArgumentException("Mixer not supported: " + info);
        }
        return MIXER;
    }

    private static class StandInMixer implements Mixer {
        private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)
        }, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

        private final List<Line> openLines = new CopyOnWriteArrayList<>();
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        private volatile boolean open;

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {LINE_INFO}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            AudioFormat requested = null;
            if (info instanceof DataLine.Info dataInfo) {
                for (AudioFormat format : dataInfo.getFormats()) {
                    if (format.getSampleRate() > 0 && format.getChannels() > 0) {
                        requested = format;
                        break;
                    }
                }
            }
            return new MicrophoneLine(LINE_INFO, requested, System.getProperty(WAV_PROPERTY), openLines);
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return openLines.toArray(new Line[0]); }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization is not supported"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { setOpen(true); }
        @Override public void close() { setOpen(false); }
        @Override public boolean isOpen() { return open; }
        @Override public javax.sound.sampled.Control[] getControls() { return new javax.sound.sampled.Control[0]; }
        @Override public boolean isControlSupported(javax.sound.sampled.Control.Type type) { return false; }

        @Override
        public javax.sound.sampled.Control getControl(javax.sound.sampled.Control.Type type) {
            throw new IllegalArgumentException("Control not supported: " + type);
        }

        @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
        @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }

        private void setOpen(boolean value) {
            if (open != value) {
                open = value;
                LineEvent event = new LineEvent(this, value ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
                listeners.forEach(l -> l.update(event));
            }
        }
    }
}
