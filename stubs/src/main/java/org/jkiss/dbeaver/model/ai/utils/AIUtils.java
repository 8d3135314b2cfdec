// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPScriptObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIContextSettings;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

/**
 * Helpers of the AI model.
 */
public class AIUtils {
    /**
     * Finds a table by its name, optionally qualified ({@code schema.table}, {@code catalog.schema.table}),
     * anywhere in the context's data source, whatever the scope; names match ignoring case, and the
     * current schema's table wins. Callers check the scope.
     *
     * @return the table, or null without a database context
     * @throws DBException when no such table exists
     */
    @Nullable
    public static DBSDataContainer findTableInContext(@NotNull AIFunctionContext context, @NotNull String tableName) throws DBException {
        AIDatabaseContext databaseContext = context.getContext();
        DBCExecutionContext executionContext = databaseContext == null ? null : databaseContext.getExecutionContext();
        if (executionContext == null || !(executionContext.getDataSource() instanceof DBSObjectContainer root)) {
            return null;
        }
        List<String> path = new ArrayList<>();
        for (String part : tableName.split("\\.")) {
            path.add(part.replaceAll("^\"|\"$", ""));
        }
        List<DBSDataContainer> tables = new ArrayList<>();
        collectTables(context.getMonitor(), root, path, tables);
        if (tables.isEmpty()) {
            throw new DBException("Table '" + tableName + "' not found");
        }
        DBSObject defaultSchema = executionContext.getContextDefaults().getDefaultSchema();
        return tables.stream().filter(t -> Objects.equals(t.getParentObject(), defaultSchema)).findFirst().orElse(tables.getFirst());
    }

    private static void collectTables(DBRProgressMonitor monitor, DBSObjectContainer container, List<String> path, List<DBSDataContainer> tables) throws DBException {
        for (DBSObject child : container.getChildren(monitor)) {
            if (child instanceof DBSDataContainer table) {
                if (matchesPath(table, path)) {
                    tables.add(table);
                }
            } else if (child instanceof DBSObjectContainer childContainer) {
                collectTables(monitor, childContainer, path, tables);
            }
        }
    }

    private static boolean matchesPath(DBSObject object, List<String> path) {
        for (int i = path.size() - 1; i >= 0; i--, object = object.getParentObject()) {
            if (object == null || object.getParentObject() == null || !object.getName().equalsIgnoreCase(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides by the context's scope whether the object may be shown to the model: it lies in the
     * current schema, the current catalog (the data source when there are no catalogs), the
     * execution context's data source, or one of the custom objects.
     */
    public static boolean isObjectInScope(@NotNull AIDatabaseContext context, @Nullable DBCExecutionContext executionContext, @Nullable DBSObject object) {
        if (object == null || executionContext == null) {
            return false;
        }
        DBCExecutionContextDefaults defaults = executionContext.getContextDefaults();
        return switch (context.getScope()) {
            case CURRENT_SCHEMA -> isParentOrSelf(defaults.getDefaultSchema(), object);
            case CURRENT_DATABASE -> defaults.getDefaultCatalog() == null
                ? object.getDataSource() == executionContext.getDataSource()
                : isParentOrSelf(defaults.getDefaultCatalog(), object);
            case CURRENT_DATASOURCE -> object.getDataSource() == executionContext.getDataSource();
            case CUSTOM -> context.getCustomEntities().stream().anyMatch(entity -> isParentOrSelf(entity, object));
        };
    }

    /**
     * Decides by the context's scope whether the catalog may be shown to the model: it is the
     * current catalog, belongs to the execution context's data source, or holds a custom object.
     */
    public static boolean isCatalogInScope(@NotNull AIDatabaseContext context, @Nullable DBCExecutionContext executionContext, @Nullable DBSCatalog catalog) {
        if (catalog == null || executionContext == null) {
            return false;
        }
        return switch (context.getScope()) {
            case CURRENT_SCHEMA, CURRENT_DATABASE -> catalog.equals(executionContext.getContextDefaults().getDefaultCatalog());
            case CURRENT_DATASOURCE -> catalog.getDataSource() == executionContext.getDataSource();
            case CUSTOM -> context.getCustomEntities().stream().anyMatch(entity -> isParentOrSelf(catalog, entity));
        };
    }

    private static boolean isParentOrSelf(@Nullable DBSObject parent, @NotNull DBSObject object) {
        for (DBSObject item = object; parent != null && item != null; item = item.getParentObject()) {
            if (item.equals(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the settings name no scope, takes it from the connection's execution context: its
     * current schema, else its current catalog, else the whole data source.
     */
    public static void updateScopeSettingsIfNeeded(
        @NotNull AIContextSettings settings,
        @NotNull DBPDataSourceContainer dataSourceContainer,
        @NotNull DBCExecutionContext executionContext
    ) {
        if (settings.getScope() != null || executionContext.getDataSource().getContainer() != dataSourceContainer) {
            return;
        }
        DBCExecutionContextDefaults defaults = executionContext.getContextDefaults();
        settings.setScope(defaults.getDefaultSchema() != null ? AIDatabaseScope.CURRENT_SCHEMA
            : defaults.getDefaultCatalog() != null ? AIDatabaseScope.CURRENT_DATABASE : AIDatabaseScope.CURRENT_DATASOURCE);
    }

    /**
     * The object's kind and name, e.g. "table PUBLIC.ORDERS"; the name qualified by its catalog and
     * schema when fullName is set.
     */
    @NotNull
    public static String getDatabaseObjectInfo(@NotNull DBSObject object, boolean fullName) {
        String kind = object instanceof DBPDataSourceContainer || object instanceof DBPDataSource ? "data source"
            : object instanceof DBSCatalog ? "catalog"
            : object instanceof DBSSchema ? "schema"
            : object instanceof DBSEntity ? "table"
            : object instanceof DBSEntityAttribute ? "column" : "object";
        return kind + " " + (fullName && object.getParentObject() != null ? DBUtils.getObjectFullName(object, DBPEvaluationContext.UI) : object.getName());
    }

    /**
     * @return the object's DDL, or null when it has none (a data source, catalog, schema or column)
     */
    @Nullable
    public static String getObjectDDL(@NotNull DBSObject object, @NotNull DBRProgressMonitor monitor) throws DBException {
        return object instanceof DBPScriptObject scriptObject ? scriptObject.getObjectDefinitionText(monitor) : null;
    }

    public static final double MAX_TEMPERATURE = 2.0;

    /**
     * The secret stored under the key for the profile, else the given default.
     */
    public static String getSecretValueOrDefault(AIConfigurationProfile profile, String key, String defaultValue) throws DBException {
        String value = DBSSecretController.getGlobalSecretController().getPrivateSecretValue(secretKey(profile, key));
        return value == null ? defaultValue : value;
    }

    /**
     * Stores the secret for the profile; null removes it.
     */
    public static void setSecretValue(AIConfigurationProfile profile, String key, String value) throws DBException {
        DBSSecretController.getGlobalSecretController().setPrivateSecretValue(secretKey(profile, key), value);
    }

    public static void deleteSecretValue(AIConfigurationProfile profile, String key) throws DBException {
        setSecretValue(profile, key, null);
    }

    /**
     * The temperature within [0, {@value #MAX_TEMPERATURE}]; a value that is not a number gives 0.
     */
    public static double normalizeTemperature(double temperature) {
        return Double.isNaN(temperature) ? 0.0 : Math.clamp(temperature, 0.0, MAX_TEMPERATURE);
    }

    private static String secretKey(AIConfigurationProfile profile, String key) {
        return "ai/" + (profile == null ? AIConfigurationProfile.DEFAULT_PROFILE_ID : profile.getProfileId()) + "/" + key;
    }
}
