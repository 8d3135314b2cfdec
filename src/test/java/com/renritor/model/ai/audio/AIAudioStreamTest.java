package com.renritor.model.ai.audio;

import static com.renritor.model.ai.audio.AIAudioRecorder.AUDIO_FORMAT;
import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIAudioStreamTest {
    @TempDir
    Path dir;

    @Test
    void lengthsAndMimeTypes() throws Exception {
        assertEquals(1.0, AIAudioStream.fromBytes(AUDIO_FORMAT, "audio/wav", new byte[88_200]).lengthSeconds(), 1e-9);
        Path wav = TestWav.write(dir.resolve("clip.wav"), 100, 150);
        assertEquals(0.25, AIAudioStream.fromFile(AUDIO_FORMAT, "audio/wav", wav.toFile()).lengthSeconds(), 1e-9);
        AudioFormat unknown = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
        assertThrows(IllegalArgumentException.class, () -> AIAudioStream.fromBytes(unknown, "audio/wav", new byte[8]).lengthSeconds());
        assertThrows(UncheckedIOException.class,
            () -> AIAudioStream.fromFile(AUDIO_FORMAT, "audio/wav", dir.resolve("none.wav").toFile()).lengthSeconds());

        Map.of("a.wav", "audio/wav", "a.mp3", "audio/mpeg", "a.m4a", "audio/mp4", "a.flac", "audio/flac",
                "a.ogg", "audio/ogg", "a.zzq", "application/octet-stream")
            .forEach((name, mime) -> assertEquals(mime, AIAudioUtils.detectAudioMime(dir.resolve(name)), name));
    }
}
