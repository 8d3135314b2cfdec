package com.renritor.model.ai.audio;

import static com.renritor.model.ai.audio.AIAudioRecorder.AUDIO_FORMAT;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.audio.processing.InMemoryAudioSink;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.LineUnavailableException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIAudioRecorderTest {
    @TempDir
    Path dir;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Test
    void recordsToMemoryAndPublishesNothingWhilePaused() throws Exception {
        TestWav.microphone(TestWav.write(dir.resolve("tone.wav"), 0, 500));
        InMemoryAudioSink sink = new InMemoryAudioSink(AUDIO_FORMAT);
        AIAudioRecorder recorder = new AIAudioRecorder(AUDIO_FORMAT, sink, executor);
        AtomicLong published = new AtomicLong();
        recorder.subscribe(sink);
        recorder.consume(item -> published.addAndGet(item.remaining()));

        recorder.start();
        Thread.sleep(150);
        assertTrue(recorder.pause());
        assertFalse(recorder.pause());
        Thread.sleep(250); // the read under way when paused still ends
        long whilePaused = published.get();
        Thread.sleep(300);
        assertEquals(whilePaused, published.get());
        assertTrue(whilePaused < 44_100);
        assertTrue(recorder.resume());
        assertFalse(recorder.resume());
        Thread.sleep(800);
        recorder.stop();

        AIAudioStream audio = recorder.getResult().get(5, TimeUnit.SECONDS);
        assertEquals("audio/wav", audio.mimeType());
        assertEquals(0.5, audio.lengthSeconds(), 0.001);
        assertArrayEquals(TestWav.pcm(0, 500), TestWav.pcmOf(audio));
    }

    @Test
    void startRightAfterStopEndsTheFirstCaptureAndRunsTheNext() throws Exception {
        TestWav.microphone(TestWav.write(dir.resolve("long.wav"), 0, 2000));
        InMemoryAudioSink sink = new InMemoryAudioSink(AUDIO_FORMAT);
        AIAudioRecorder recorder = new AIAudioRecorder(AUDIO_FORMAT, sink, executor);
        recorder.subscribe(sink);
        recorder.start();
        Thread.sleep(300);
        recorder.stop();
        CompletableFuture<AIAudioStream> first = recorder.getResult();
        recorder.start(); // while the first capture's read is still under way
        Thread.sleep(300);
        recorder.stop();
        for (CompletableFuture<AIAudioStream> capture : List.of(first, recorder.getResult())) {
            byte[] pcm = TestWav.pcmOf(capture.get(5, TimeUnit.SECONDS));
            assertTrue(pcm.length > 0 && pcm.length < 88_200, "length " + pcm.length);
            assertArrayEquals(Arrays.copyOf(TestWav.pcm(0, 2000), pcm.length), pcm, "each capture plays the file from its start");
        }
    }

    @Test
    void failsTheCaptureWhenNoLineCanBeHad() {
        for (Path wav : new Path[] {null, dir.resolve("missing.wav")}) {
            TestWav.microphone(wav);
            InMemoryAudioSink sink = new InMemoryAudioSink(AUDIO_FORMAT);
            AIAudioRecorder recorder = new AIAudioRecorder(AUDIO_FORMAT, sink, executor);
            recorder.subscribe(sink);
            recorder.start();
            ExecutionException e = assertThrows(ExecutionException.class, () -> recorder.getResult().get(5, TimeUnit.SECONDS));
            assertInstanceOf(LineUnavailableException.class, e.getCause());
        }
    }
}
