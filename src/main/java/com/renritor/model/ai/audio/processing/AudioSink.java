package com.renritor.model.ai.audio.processing;

import com.renritor.model.ai.audio.AIAudioStream;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import javax.sound.sampled.AudioFormat;

/**
 * Subscriber that collects audio and completes the future from beginNewCapture when a capture
 * ends.
 */
public interface AudioSink extends Flow.Subscriber<ByteBuffer> {

    CompletableFuture<AIAudioStream> beginNewCapture();

    AudioFormat getFormat();

}
