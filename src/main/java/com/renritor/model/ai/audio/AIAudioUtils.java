package com.renritor.model.ai.audio;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.jkiss.dbeaver.Log;
import org.jkiss.utils.CommonUtils;

/**
 * MIME detection for audio files, used to label uploads.
 */
public class AIAudioUtils {
    private static final Log log = Log.getLog(AIAudioUtils.class);

    public static String detectAudioMime(Path audioFile) {
        String mime = null;

        try {
            // NOTE: depends on NIO providers; might return null or 'application/octet-stream'.
            mime = Files.probeContentType(audioFile);
        } catch (IOException e) {
            log.debug("Cannot get file content type", e);
        }
        // Probing may yield null or the generic binary type, so the file name is tried next.
        if (CommonUtils.isEmpty(mime) || "application/octet-stream".equalsIgnoreCase(mime)) {
            mime = URLConnection.guessContentTypeFromName(audioFile.getFileName().toString());
        }

        // Normalize a few common aliases to canonical ones
        mime = normalizeMime(mime);
        // Only a specific type is returned; otherwise the extension table decides.
        if (!CommonUtils.isEmpty(mime) && !"application/octet-stream".equalsIgnoreCase(mime)) {
            return mime;
        }

        // Fallback by extension
        return guessByExtension(audioFile.getFileName().toString());
    }

    public static String guessByExtension(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is treated as the extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);

        return switch (ext) {
            case "wav" -> "audio/wav";
            case "mp3" -> "audio/mpeg";
            case "m4a" -> "audio/mp4"; // common family name for M4A/MP4
            case "flac" -> "audio/flac";
            case "ogg" -> "audio/ogg";
            // Unknown extensions keep the generic binary type.
            default -> "application/octet-stream";
        };
    }

    /**
     * Maps legacy x- aliases to the standard names; unknown types are returned unchanged and null
     * stays null.
     */
    private static String normalizeMime(String mime) {
        if (mime == null) return null;

        return switch (mime.toLowerCase(Locale.ROOT)) {
            case "audio/x-wav", "audio/vnd.wave" -> "audio/wav";
            case "audio/x-flac" -> "audio/flac";
            case "audio/x-m4a" -> "audio/mp4";
            case "audio/x-ogg" -> "audio/ogg";
            default -> mime;
        };
    }
}
