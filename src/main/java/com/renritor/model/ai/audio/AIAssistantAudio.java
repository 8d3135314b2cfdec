package com.renritor.model.ai.audio;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

/**
 * Audio features exposed to the assistant; check supportTranscription before requesting a
 * transcript.
 */
public interface AIAssistantAudio {
    boolean supportTranscription() throws DBException;

    /**
     * Transcribes user’s speech into text using the target model.
     */
    @NotNull AITranscriptResult createSpeechTranscription(@NotNull AIAudioStream file) throws DBException;

    /**
     * Turns text response into voice.
     */
    default void createTextPronounce() {

    }
}
