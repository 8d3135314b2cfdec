package com.renritor.model.ai.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Recorded or loaded audio passed to transcription, with helpers for length estimation.
 */
public interface AIAudioStream {
    /**
     * Standard size of a canonical PCM WAV header, subtracted when estimating duration from file
     * size.
     */
    int WAV_HEADER_SIZE = 44;

    /**
     * Shortest clip length, in seconds, exposed to callers as a minimum.
     */
    double MIN_AUDIO_SECONDS = 1.0;

    String mimeType();

    String fileName();

    InputStream stream() throws IOException;

    byte[] data() throws IOException;

    double lengthSeconds();

    static AIAudioStream fromBytes(AudioFormat format, String mimeType, byte[] data) {
        return new InMemoryAIAudioStream(format, mimeType, data);
    }

    static AIAudioStream fromFile(AudioFormat format, String mimeType, File file) {
        return new FileAIAudioStream(format, mimeType, file);
    }

    record InMemoryAIAudioStream(
        AudioFormat format,
        String mimeType,
        byte[] data
    ) implements AIAudioStream {
        @Override
        public String fileName() {
            // Fixed name since in-memory audio has no file.
            return "fake.wav";
        }

        @Override
        public InputStream stream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public double lengthSeconds() {
            // To minimize time calculation errors assume input stream contains only audio of specified format.
            int frameSize = format.getFrameSize();
            float frameRate = format.getFrameRate();

            // Unspecified formats report -1, which would otherwise give a negative or infinite
            // length.
            if (frameSize <= 0 || frameRate <= 0f) {
                throw new IllegalArgumentException("Invalid audio format: frameSize=" + frameSize + ", frameRate=" + frameRate);
            }

            // Treats all bytes as PCM; e.g. 88200 bytes at 2 bytes * 44100 Hz is 1.0 second.
            return data.length / ((double) frameSize * frameRate);
        }
    }

    record FileAIAudioStream(
        AudioFormat format,
        String mimeType,
        File file
    ) implements AIAudioStream {

        @Override
        public String fileName() {
            return file.getName();
        }

        @Override
        public InputStream stream() throws IOException {
            return new BufferedInputStream(new FileInputStream(file));
        }

        @Override
        public byte[] data() throws IOException {
            return Files.readAllBytes(file.toPath());
        }

        @Override
        public double lengthSeconds() {
            try (AudioInputStream ais = AudioSystem.getAudioInputStream(file)) {
                long frameLength = ais.getFrameLength();
                float frameRate = ais.getFormat().getFrameRate();

                // There are two ways file can be compressed: lossless and lossy.
                // in both cases we can use fileSize etc to roughly estimate audio duration.
                // it always depends on audio file format and algorithm.
                if (frameLength != AudioSystem.NOT_SPECIFIED && frameRate > 0f) {
                    return (double) frameLength / frameRate;
                }

                long size = Files.size(file.toPath());
                int frameSize = format.getFrameSize();
                float rate = format.getFrameRate();

                if (frameSize <= 0 || rate <= 0f) {
                    throw new IllegalArgumentException("Invalid audio format: frameSize=" + frameSize + ", frameRate=" + rate);
                }

                // Fallback assumes uncompressed WAV layout; clamps to zero for files shorter than
                // a header.
                long dataBytes = Math.max(0L, size - WAV_HEADER_SIZE);
                return dataBytes / ((double) frameSize * rate);
            } catch (UnsupportedAudioFileException e) {
                throw new IllegalArgumentException("Unsupported audio format", e);
            } catch (IOException e) {
                // Wrapped unchecked because lengthSeconds declares no checked exceptions.
                throw new UncheckedIOException("Failed to read audio file", e);
            }
        }
    }
}
