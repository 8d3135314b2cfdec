package com.renritor.model.ai.assistant;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.AITestHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.runtime.AIHostExample;
import org.junit.jupiter.api.Test;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

/**
 * The README's start: the example asks the plug-in's assistant through OpenAI Pro.
 */
class AIHostExampleStartTest {
    @Test
    void startAnswersAQuestion() throws Exception {
        // A workspace whose settings point the engine at a service: the example uses it
        try (AIServiceStandIn service = AITestHost.startService(Rule.reply("What is SQL?", "A language for databases"))) {
            String output = runExample();
            assertTrue(output.contains("Answer: A language for databases"), output);
            assertFalse(output.contains("AI service stand-in:"), output);
        }
        // A workspace that names no service: the example starts the stand-in, which echoes the question
        AISettingsRegistry registry = AISettingsRegistry.getInstance();
        AISettings settings = registry.getSettings();
        ((BaseAIEngineProperties) settings.getEngineConfiguration("openai-pro").getProperties()).setBaseUrl(null);
        registry.saveSettings(settings);
        String output = runExample();
        assertTrue(output.contains("AI service stand-in: http://127.0.0.1:"), output);
        assertTrue(output.contains("Answer: What is SQL?"), output);
        assertNull(((BaseAIEngineProperties) new AISettingsRegistry().getSettings().getEngineConfiguration("openai-pro").getProperties())
            .getBaseUrl(), "the stand-in's address is not saved");
    }

    private static String runExample() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            AIHostExample.main(new String[] {"openai-pro", "What is SQL?"});
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
