// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.ai.AISqlFormatter;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.PluginContribution;

/**
 * The assistant plugin.xml declares: {@code <assistant class= formatter=/>}, the assistant's class
 * and the class of its SQL formatter. Each workspace gets one assistant.
 */
public class AIAssistantRegistry {
    public static final String ELEMENT_ASSISTANT = "assistant";

    private static AIAssistantRegistry instance;

    private final AssistantDescriptor descriptor;
    private final Map<DBPWorkspace, AIAssistant> assistants = new HashMap<>();

    private AIAssistantRegistry(PluginContribution contribution) {
        this.descriptor = new AssistantDescriptor(contribution);
    }

    public static synchronized AIAssistantRegistry getInstance() {
        if (instance == null) {
            List<PluginContribution> declared = DBWorkbench.getPlatform().getContributions(ELEMENT_ASSISTANT);
            if (declared.isEmpty()) {
                throw new IllegalStateException("plugin.xml declares no " + ELEMENT_ASSISTANT);
            }
            instance = new AIAssistantRegistry(declared.getFirst());
        }
        return instance;
    }

    @NotNull
    public synchronized AIAssistant getAssistant(@NotNull DBPWorkspace workspace) {
        return assistants.computeIfAbsent(workspace, w -> descriptor.createAssistant());
    }

    @NotNull
    public AssistantDescriptor getDescriptor() {
        return descriptor;
    }

    public record AssistantDescriptor(PluginContribution contribution) {
        public AIAssistant createAssistant() {
            return contribution.createInstance("class", AIAssistant.class);
        }

        public AISqlFormatter createSqlFormatter() {
            return contribution.createInstance("formatter", AISqlFormatter.class);
        }
    }
}
