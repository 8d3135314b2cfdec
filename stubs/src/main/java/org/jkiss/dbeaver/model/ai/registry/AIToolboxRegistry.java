// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.PluginContribution;

/**
 * The toolboxes registry. The one instance is of the class plugin.xml names in its
 * {@code toolboxRegistry} element; it reads its external toolboxes when created.
 */
public class AIToolboxRegistry implements AIToolboxManager {
    private static final Log log = Log.getLog(AIToolboxRegistry.class);
    public static final String ELEMENT_TOOLBOX_REGISTRY = "toolboxRegistry";

    private static AIToolboxRegistry instance;

    protected final List<AIToolboxDescriptor> externalToolboxes = new CopyOnWriteArrayList<>();

    public static synchronized AIToolboxRegistry getInstance() {
        if (instance == null) {
            List<PluginContribution> declared = DBWorkbench.getPlatform().getContributions(ELEMENT_TOOLBOX_REGISTRY);
            instance = declared.isEmpty()
                ? new AIToolboxRegistry()
                : declared.getFirst().createInstance("class", AIToolboxRegistry.class);
            instance.loadExternalToolboxes();
        }
        return instance;
    }

    public List<AIToolboxDescriptor> getExternalToolboxes() {
        return List.copyOf(externalToolboxes);
    }

    public AIFunctionSettings getFunctionSettings() {
        return new AIFunctionSettings(DBWorkbench.getPlatform().getPreferenceStore());
    }

    protected void loadExternalToolboxes() {
        try {
            updateExternalToolboxes(readExternalToolboxes());
        } catch (Exception e) {
            log.error("Error loading external toolboxes", e);
        }
    }

    /**
     * The base registry has no external configuration.
     */
    protected List<AIToolboxDescriptor> readExternalToolboxes() throws DBException {
        return List.of();
    }

    protected void updateExternalToolboxes(List<? extends AIToolboxDescriptor> toolboxes) {
        externalToolboxes.clear();
        externalToolboxes.addAll(toolboxes);
    }
}
