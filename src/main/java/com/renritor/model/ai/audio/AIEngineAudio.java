package com.renritor.model.ai.audio;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

/**
 * Engine-level transcription backend behind AIAssistantAudio.
 */
public interface AIEngineAudio {
    @NotNull AITranscriptResult createSpeechTranscription(@NotNull AIAudioStream file) throws DBException;
}
