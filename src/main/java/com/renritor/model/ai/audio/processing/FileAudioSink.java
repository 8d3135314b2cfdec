package com.renritor.model.ai.audio.processing;

import com.renritor.model.ai.audio.AIAudioStream;

import java.io.InputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Writes each capture to a fixed WAV file in the temp folder, so each capture overwrites the
 * previous one.
 */
public class FileAudioSink extends InMemoryAudioSink {

    private static final Log log = Log.getLog(FileAudioSink.class);

    public static final String AUDIO_TEMP_FOLDER = "audio";
    public static final String AI_AUDIO_WAV = "ai_audio.wav";

    public FileAudioSink(AudioFormat format) {
        super(format);
    }

    @Override
    protected void persistBuffer() {
        AudioFormat format = getFormat();
        try {
            // Byte count divided by frame size gives the frame length the WAV header needs.
            long frameCount = this.buffer.size() / format.getFrameSize();
            try (InputStream input = buffer.asInputStream();
                 AudioInputStream pcmStream = new AudioInputStream(input, format, frameCount)
            ) {
                Path tempFolder = DBWorkbench.getPlatform().getTempFolder(new VoidProgressMonitor(), AUDIO_TEMP_FOLDER);
                Path path = tempFolder.resolve(AI_AUDIO_WAV);
                // The file is written before the future completes, so consumers see a finished
                // file.
                AudioSystem.write(pcmStream, AudioFileFormat.Type.WAVE, path.toFile());
                log.debug("Audio file %s is saved to %s".formatted(path.getFileName(), tempFolder.getFileName()));
                capturedAudio.complete(AIAudioStream.fromFile(format, "audio/wav", path.toFile()));
            }
        } catch (Exception e) {
            capturedAudio.completeExceptionally(e);
        } finally {
            // Clears the buffer whether writing succeeded or failed, so the next capture starts
            // empty.
            reset();
        }
    }

}
