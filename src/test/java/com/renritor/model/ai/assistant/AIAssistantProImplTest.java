package com.renritor.model.ai.assistant;

import static com.renritor.model.ai.AITestHost.MONITOR;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.model.ai.AITestHost;
import com.renritor.model.ai.audio.AIAudioStream;
import com.renritor.model.ai.audio.AIEngineAudio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIAssistantResponse;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AISettings;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.registry.AISettingsManager;
import org.jkiss.dbeaver.model.ai.registry.AISettingsRegistry;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCCatalog;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCSchema;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.PluginContribution;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AIServiceStandIn;
import standin.AIServiceStandIn.Rule;

/**
 * Runs the Pro assistant against the service and an H2 shop, both set up once for the class; all
 * tests share the static fields below.
 */
class AIAssistantProImplTest {
    static AIServiceStandIn service;
    static DataSourceDescriptor shop;
    static JDBCDataSource dataSource;
    static JDBCSchema schema;
    static AIAssistantProImpl assistant;

    @BeforeAll
    static void start() throws Exception {
        // The first argument of each rule is text a test's request contains, e.g. "sample rows" in
        // "Show sample rows of orders"; the rest is the call or reply to give.
        service = AITestHost.startService(
            Rule.call("sample rows", "read_table_sample_rows", "{\"table\":\"ORDERS\",\"rowCount\":1}"),
            Rule.call("missing table", "read_table_data", "{\"table\":\"NOPE\"}"),
            Rule.reply("REFERENCES PUBLIC.CUSTOMERS (ID)", "Orders of customers"),
            Rule.reply("description for data source Shop", "A small shop"),
            Rule.reply("SELECT NAME FROM CUSTOMERS WHERE", "Add this condition:\n```sql\nID = 1\n```"));
        shop = AITestHost.createShop("Shop");
        dataSource = shop.getDataSource();
        // PUBLIC is H2's default schema, where createShop made the tables.
        schema = new JDBCSchema(dataSource, new JDBCCatalog(dataSource, "SHOP"), "PUBLIC");
        assistant = (AIAssistantProImpl) AIAssistantRegistry.getInstance().getAssistant(DBWorkbench.getPlatform().getWorkspace());
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * The model calls a plug-in function: the host runs it in the context and sends back its result.
     */
    @Test
    void generateTextRunsTheFunctionsTheModelCalls() throws Exception {
        AIDatabaseContext context = new AIDatabaseContext.Builder(new DBSLogicalDataSource(shop))
            .setExecutionContext(DBUtils.getDefaultContext(dataSource, false)).build();
        AIFunctionContext functionContext = new AIFunctionContext(MONITOR, context);
        AIAssistantResponse reply = assistant.generateText(MONITOR, AISettingsManager.getStaticSettings().getDefaultConfiguration(),
            functionContext, List.of(AIMessage.userMessage("Show sample rows of orders")));
        assertTrue(reply.isText());
        assertTrue(reply.getText().startsWith("Table 'ORDERS' sample data is: INSERT INTO"), reply.getText());
        // The expected row is order 10 of customer 1, its total shown with the column's two
        // decimals.
        assertTrue(reply.getText().contains("(10,1,25.50)"), reply.getText());

        // A failing function reaches the caller as a DBException carrying the function's message.
        DBException error = assertThrows(DBException.class, () -> assistant.generateText(MONITOR,
            AISettingsManager.getStaticSettings().getDefaultConfiguration(), functionContext, List.of(AIMessage.userMessage("read a missing table"))));
        assertEquals("Table 'NOPE' not found", error.getMessage());
    }

    @Test
    void describeTableAndDataSource() throws Exception {
        // The stand-in answers only when the table's DDL, foreign key included, is in the request
        assertEquals("Orders of customers", assistant.describe(MONITOR, new JDBCTable(dataSource, schema, "ORDERS"), dataSource));
        assertEquals("A small shop", assistant.describe(MONITOR, shop, dataSource));
    }

    @Test
    void sqlSuggestAnswersWithTheFragment() throws Exception {
        // The explanation around the code block is not part of the fragment
        assertEquals("ID = 1", assistant.sqlSuggest(MONITOR, "SELECT NAME FROM CUSTOMERS WHERE ", dataSource, schema, 33));
    }

    @Test
    void transcriptionThroughTheConfiguredEngine() throws Exception {
        // At 16 kHz, 16-bit and mono a frame is 2 bytes, so 24000 frames of silence take 48000
        // bytes and last 24000 / 16000 = 1.5 seconds, the length the expected text names.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000 * 2]), format, 24000), AudioFileFormat.Type.WAVE, wav);
        AIAudioStream audio = AIAudioStream.fromBytes(format, "audio/wav", wav.toByteArray());
        assertTrue(assistant.supportTranscription());
        assertEquals("1.5 seconds of audio transcribed by whisper-1", assistant.createSpeechTranscription(audio).text());

        // Each engine of plugin.xml: supported when it implements AIEngineAudio, refused otherwise
        AISettings settings = AISettingsManager.getStaticSettings();
        try {
            // Each engine id is made active in turn; createEngine is used only to tell whether
            // that engine implements AIEngineAudio.
            for (PluginContribution engine : DBWorkbench.getPlatform().getContributions("engine")) {
                settings.setActiveEngine(engine.get("id"));
                boolean audioEngine = AISettingsRegistry.getInstance().createEngine(engine.get("id")) instanceof AIEngineAudio;
                assertEquals(audioEngine, assistant.supportTranscription(), engine.get("id"));
                if (!audioEngine) {
                    assertEquals("The configured AI engine does not support transcription",
                        assertThrows(DBException.class, () -> assistant.createSpeechTranscription(audio)).getMessage());
                }
            }
        } finally {
            // Restores the engine the other tests expect to be active.
            settings.setActiveEngine("openai-pro");
        }
    }
}
