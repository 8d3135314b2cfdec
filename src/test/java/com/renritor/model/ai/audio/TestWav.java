package com.renritor.model.ai.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes the WAV files the microphone stand-in plays, and records them through it.
 */
public final class TestWav {
    static {
        // Capture goes to the microphone stand-in even where a real microphone exists.
        System.setProperty("javax.sound.sampled.TargetDataLine", "standin.MicrophoneStandIn");
    }

    /** PCM in the recorder's format: silence, then a 440 Hz tone at about half scale. */
    public static byte[] pcm(int silenceMillis, int toneMillis) {
        float rate = AIAudioRecorder.AUDIO_FORMAT.getFrameRate();
        int silent = Math.round(rate * silenceMillis / 1000);
        int frames = silent + Math.round(rate * toneMillis / 1000);
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            pcm.putShort((short) (i < silent ? 0 : 16_000 * Math.sin(2 * Math.PI * 440 * (i - silent) / rate)));
        }
        return pcm.array();
    }

    public static Path write(Path file, int silenceMillis, int toneMillis) throws IOException {
        byte[] pcm = pcm(silenceMillis, toneMillis);
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), AIAudioRecorder.AUDIO_FORMAT, pcm.length / 2);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /** Names the WAV the microphone plays; null unplugs it. */
    public static void microphone(Path wav) {
        if (wav == null) {
            System.clearProperty("ai.microphone.wav");
        } else {
            System.setProperty("ai.microphone.wav", wav.toString());
        }
    }

    /** Starts a capture, lets the microphone play its whole file, stops and returns what the sink made. */
    public static AIAudioStream record(AIAudioRecorder recorder, int millis) throws Exception {
        recorder.start();
        Thread.sleep(millis + 400);
        recorder.stop();
        return recorder.getResult().get(5, TimeUnit.SECONDS);
    }

    /** The PCM of a captured WAV, read back with javax.sound. */
    public static byte[] pcmOf(AIAudioStream audio) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(audio.stream()))) {
            return in.readAllBytes();
        }
    }
}
