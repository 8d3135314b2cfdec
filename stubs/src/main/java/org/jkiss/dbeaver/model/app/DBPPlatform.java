// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.app;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.ai.registry.AIToolboxRegistry;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.PluginContribution;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The platform, rooted at a workspace folder.
 */
public class DBPPlatform {
    public static final String PLUGIN_FILE = "plugin.xml";

    private final Path workspaceFolder;
    private final DBPPreferenceStore preferenceStore;
    private final DBConfigurationController configurationController;
    private final List<PluginContribution> contributions = new ArrayList<>();
    private final DBPWorkspace workspace;

    public DBPPlatform(Path workspaceFolder) {
        this.workspaceFolder = workspaceFolder;
        this.preferenceStore = new DBPPreferenceStore(workspaceFolder.resolve("preferences.properties"));
        this.configurationController = new DBConfigurationController(workspaceFolder.resolve("config"));
        this.workspace = () -> workspaceFolder;
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    public Path getWorkspaceFolder() {
        return workspaceFolder;
    }

    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public DBConfigurationController getConfigurationController() {
        return configurationController;
    }

    public Path getTempFolder(DBRProgressMonitor monitor, String name) throws IOException {
        return Files.createDirectories(workspaceFolder.resolve("temp").resolve(name));
    }

    /**
     * @return the top-level elements of plugin.xml with the given name, in file order
     */
    public List<PluginContribution> getContributions(String element) {
        return contributions.stream().filter(c -> c.element().equals(element)).toList();
    }

    /**
     * Reads plugin.xml from the classpath, keeps its contributions, runs its preference initializers
     * and creates its toolbox registry.
     */
    public void loadPlugin() {
        try (InputStream in = DBPPlatform.class.getClassLoader().getResourceAsStream(PLUGIN_FILE)) {
            if (in == null) {
                throw new IllegalStateException(PLUGIN_FILE + " is not on the classpath");
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            contributions.addAll(readChildren(root));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + PLUGIN_FILE, e);
        }
        for (PluginContribution initializer : getContributions("initializer")) {
            initializer.createInstance("class", AbstractPreferenceInitializer.class).initializeDefaultPreferences();
        }
        AIToolboxRegistry.getInstance();
    }

    private static List<PluginContribution> readChildren(Element parent) {
        List<PluginContribution> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                Map<String, String> attributes = new LinkedHashMap<>();
                for (int i = 0; i < element.getAttributes().getLength(); i++) {
                    Node attribute = element.getAttributes().item(i);
                    attributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                result.add(new PluginContribution(element.getTagName(), attributes, readChildren(element)));
            }
        }
        return result;
    }
}
