// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.MessageChunk;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Reading a model's answer: its text and fenced code blocks.
 */
public class AITextUtils {
    /** A fenced block: its language and its code, up to the closing fence or the end of the text. */
    private static final Pattern CODE_BLOCK = Pattern.compile("```([\\w+-]*)[^\\n]*\\n(.*?)(?:```|\\z)", Pattern.DOTALL);

    /**
     * Splits the answer into text and code chunks, in order; blank text is left out. SQL blocks
     * (and blocks with no language) go through the formatter, on the context's data source.
     */
    @NotNull
    public static MessageChunk[] processAndSplitCompletion(
        @NotNull DBRProgressMonitor monitor,
        @Nullable AIDatabaseContext context,
        @NotNull AISqlFormatter formatter,
        @NotNull String completion
    ) {
        DBPDataSource dataSource = context == null ? null : context.getExecutionContext() != null
            ? context.getExecutionContext().getDataSource()
            : context.getDataSource().getDataSourceContainer().getDataSource();
        List<MessageChunk> chunks = new ArrayList<>();
        Matcher block = CODE_BLOCK.matcher(completion);
        int textStart = 0;
        while (block.find()) {
            addText(chunks, completion.substring(textStart, block.start()));
            String language = block.group(1);
            String code = block.group(2).strip();
            if (language.isEmpty() || language.equalsIgnoreCase("sql")) {
                code = formatter.formatGeneratedQuery(monitor, dataSource, code);
            }
            chunks.add(new MessageChunk.Code(code, language));
            textStart = block.end();
        }
        addText(chunks, completion.substring(textStart));
        return chunks.toArray(new MessageChunk[0]);
    }

    private static void addText(List<MessageChunk> chunks, String text) {
        if (!text.isBlank()) {
            chunks.add(new MessageChunk.Text(text.strip()));
        }
    }

    /**
     * @return the code of the first fenced block, else the whole text, without the blank space around it
     */
    @NotNull
    public static String extractCode(@NotNull String text) {
        Matcher block = CODE_BLOCK.matcher(text);
        return (block.find() ? block.group(2) : text).strip();
    }
}
