// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.prompt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;

/**
 * A prompt: the instructions, context and output formats a subclass adds for a database context,
 * rendered into the system message of a request.
 */
public abstract class AIPromptAbstract {
    private final List<String> instructions = new ArrayList<>();
    private final List<String> contexts = new ArrayList<>();
    private final List<String> outputFormats = new ArrayList<>();

    public abstract String generatorId();

    /**
     * Adds the instructions, contexts and output formats for the context, which may be null.
     */
    protected abstract void initializePrompt(@Nullable AIDatabaseContext context);

    public boolean hasFeature(String featureName) {
        return false;
    }

    /**
     * Adjusts the database context a request with this prompt is made in.
     */
    public AIDatabaseContext.Builder configureDatabaseContext(AIDatabaseContext.Builder contextBuilder) {
        return contextBuilder;
    }

    public AIPromptAbstract addInstructions(String... instructions) {
        Collections.addAll(this.instructions, instructions);
        return this;
    }

    public AIPromptAbstract addContexts(String... contexts) {
        Collections.addAll(this.contexts, contexts);
        return this;
    }

    public AIPromptAbstract addOutputFormats(String... outputFormats) {
        Collections.addAll(this.outputFormats, outputFormats);
        return this;
    }

    /**
     * The prompt text for the context: its instructions, context and output format, each a list.
     */
    @NotNull
    public synchronized String build(@Nullable AIDatabaseContext context) {
        instructions.clear();
        contexts.clear();
        outputFormats.clear();
        initializePrompt(context);
        StringBuilder text = new StringBuilder();
        appendSection(text, "Instructions", instructions);
        appendSection(text, "Context", contexts);
        appendSection(text, "Output format", outputFormats);
        return text.toString().strip();
    }

    private static void appendSection(StringBuilder text, String title, List<String> lines) {
        if (!lines.isEmpty()) {
            text.append(title).append(":\n");
            lines.forEach(line -> text.append("- ").append(line).append('\n'));
            text.append('\n');
        }
    }
}
