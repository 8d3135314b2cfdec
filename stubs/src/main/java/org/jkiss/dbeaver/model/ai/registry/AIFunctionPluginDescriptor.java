// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.registry;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIFunctionVerifier;
import org.jkiss.dbeaver.model.ai.AIToolbox;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.PluginContribution;

/**
 * A function the plug-in declares in plugin.xml:
 * {@code <function id= class= description=>} with {@code <parameter name= type= description= required= validValues=/>} children.
 * The host registers them at start and offers them to a model.
 */
public class AIFunctionPluginDescriptor implements AIFunctionDescriptor {
    private static List<AIFunctionPluginDescriptor> functions;

    private final PluginContribution contribution;
    private final AIFunctionParameter[] parameters;
    private AIFunction instance;

    private AIFunctionPluginDescriptor(PluginContribution contribution) {
        this.contribution = contribution;
        this.parameters = contribution.children().stream()
            .filter(child -> child.element().equals("parameter"))
            .map(child -> new Parameter(
                child.get("name"),
                child.get("type"),
                child.get("description"),
                Boolean.parseBoolean(child.get("required")),
                child.get("validValues") == null ? null : child.get("validValues").split(",")))
            .toArray(AIFunctionParameter[]::new);
    }

    /**
     * @return all functions of plugin.xml, in file order
     */
    @NotNull
    public static synchronized List<AIFunctionPluginDescriptor> getFunctions() {
        if (functions == null) {
            functions = DBWorkbench.getPlatform().getContributions("function").stream().map(AIFunctionPluginDescriptor::new).toList();
        }
        return functions;
    }

    @Nullable
    public static AIFunctionPluginDescriptor getFunction(@NotNull String id) {
        return getFunctions().stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * @return the functions to offer a model in the context: those whose verifier finds them applicable
     */
    @NotNull
    public static List<AIFunctionDescriptor> getApplicableFunctions(@NotNull AIFunctionContext context) {
        return getFunctions().stream()
            .filter(f -> !(f.getInstance() instanceof AIFunctionVerifier verifier)
                || verifier.getFunctionState(context, f) == AIFunctionVerifier.FunctionState.APPLICABLE)
            .map(AIFunctionDescriptor.class::cast)
            .toList();
    }

    /**
     * Plug-in functions belong to no external toolbox, so the model calls them by their id.
     */
    @Override
    public AIToolbox getToolbox() {
        return null;
    }

    @Override
    public String getId() {
        return contribution.get("id");
    }

    @Override
    public String getAiDescription() {
        return contribution.get("description");
    }

    @Override
    public AIFunctionParameter[] getParameters() {
        return parameters;
    }

    @Override
    public synchronized AIFunction getInstance() {
        if (instance == null) {
            instance = contribution.createInstance("class", AIFunction.class);
        }
        return instance;
    }

    private record Parameter(String name, String type, String description, boolean required, String[] validValues)
        implements AIFunctionParameter {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public String[] getValidValues() {
            return validValues;
        }
    }
}
