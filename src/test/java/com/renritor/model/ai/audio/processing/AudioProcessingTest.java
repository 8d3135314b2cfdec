package com.renritor.model.ai.audio.processing;

import static com.renritor.model.ai.audio.AIAudioRecorder.AUDIO_FORMAT;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.audio.AIAudioRecorder;
import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.TestWav;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioSystem;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioProcessingTest {
    @TempDir
    Path dir;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Test
    void recordsToTheTempFolderFileAndReplacesIt() throws Exception {
        FileAudioSink sink = new FileAudioSink(AUDIO_FORMAT);
        AIAudioRecorder recorder = new AIAudioRecorder(AUDIO_FORMAT, sink, executor);
        recorder.subscribe(sink);
        File expected = DBWorkbench.getPlatform().getTempFolder(new VoidProgressMonitor(), "audio").resolve("ai_audio.wav").toFile();

        TestWav.microphone(TestWav.write(dir.resolve("long.wav"), 0, 500));
        AIAudioStream first = TestWav.record(recorder, 500);
        assertEquals(expected, ((AIAudioStream.FileAIAudioStream) first).file());
        assertEquals(22_050, AudioSystem.getAudioFileFormat(expected).getFrameLength());

        TestWav.microphone(TestWav.write(dir.resolve("short.wav"), 0, 300));
        AIAudioStream second = TestWav.record(recorder, 300);
        assertEquals(expected, ((AIAudioStream.FileAIAudioStream) second).file());
        assertEquals("audio/wav", second.mimeType());
        assertEquals(0.3, second.lengthSeconds(), 1e-9);
        assertArrayEquals(TestWav.pcm(0, 300), TestWav.pcmOf(second));
    }

    @Test
    void silenceFilterKeepsTrailingSilenceAndActsOnLongSilence() throws Exception {
        AtomicInteger longSilences = new AtomicInteger();
        InMemoryAudioSink sink = new InMemoryAudioSink(AUDIO_FORMAT);
        AIAudioRecorder recorder = new AIAudioRecorder(AUDIO_FORMAT, sink, executor);
        SilenceFilter filter = new SilenceFilter(250, 200, AUDIO_FORMAT, 1000, longSilences::incrementAndGet, executor);
        recorder.subscribe(filter);
        filter.subscribe(sink);

        TestWav.microphone(TestWav.write(dir.resolve("speech.wav"), 1500, 300));
        AIAudioStream audio = TestWav.record(recorder, 1800);
        assertEquals(1, longSilences.get());
        assertArrayEquals(TestWav.pcm(200, 300), TestWav.pcmOf(audio));

        // Under a threshold of 60% of full scale the half-scale tone is silence: only its last 200 ms pass.
        DBWorkbench.getPlatform().getPreferenceStore().setValue("ai.transcript.silence.threshold", 60);
        InMemoryAudioSink quietSink = new InMemoryAudioSink(AUDIO_FORMAT);
        SilenceFilter strict = new SilenceFilter(250, 200, AUDIO_FORMAT, 10_000, () -> { }, executor);
        SubmissionPublisher<ByteBuffer> source = new SubmissionPublisher<>(executor, 64);
        source.subscribe(strict);
        strict.subscribe(quietSink);
        CompletableFuture<AIAudioStream> quiet = quietSink.beginNewCapture();
        byte[] tone = TestWav.pcm(0, 500);
        for (int i = 0; i < tone.length; i += 882) {
            source.submit(ByteBuffer.wrap(tone, i, 882).slice());
        }
        source.submit(AIAudioRecorder.RESET_SIGNAL);
        assertArrayEquals(Arrays.copyOfRange(tone, tone.length - 17_640, tone.length), TestWav.pcmOf(quiet.get(5, TimeUnit.SECONDS)));
    }

    @Test
    void durationMonitorFiresOncePerCapture() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        InMemoryAudioSink sink = new InMemoryAudioSink(AUDIO_FORMAT);
        AIAudioRecorder recorder = new AIAudioRecorder(AUDIO_FORMAT, sink, executor);
        recorder.subscribe(sink);
        recorder.subscribe(new AudioDurationMonitor(AUDIO_FORMAT, 100, fired::incrementAndGet));

        TestWav.microphone(TestWav.write(dir.resolve("tone.wav"), 0, 300));
        TestWav.record(recorder, 300);
        assertEquals(1, fired.get());
        TestWav.record(recorder, 300);
        assertEquals(2, fired.get());
    }
}
