package com.renritor.model.ai.prompt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.impl.AIPromptUtils;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSourceSupplier;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityElement;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.DBStructUtils;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.utils.CommonUtils;

/**
 * Prompt that describes one or more database objects; the instruction set depends on the first
 * object's type and on the count.
 */
public class AIPromptObjectDescribe extends AIPromptAbstract {

    private final static Log log = Log.getLog(AIPromptObjectDescribe.class);

    public static final String AI_OBJECT_DESCRIBE_GENERATOR_ID = "object-describe";

    public static final String[] DESCRIBE_SCHEMA_INSTRUCTIONS = {
        "Help users to understand the purpose of specified database schema.",
        "Provide information about existing tables, columns, schemas, procedures, etc.",
        "Do not describe each schema object individually, give a general overview."
    };

    public static final String[] DESCRIBE_GENERIC_INSTRUCTIONS = {
        "Help users to describe database schema objects.",
        "Take into consideration all existing tables and their constraints, foreign keys, columns and data types if needed. But do not just list hem - give a purpose overview."
    };

    public static final String[] DESCRIBE_TABLE_INSTRUCTIONS = {
        "Help users to understand purpose of the table in the database.",
        "Take into consideration all existing constraints, foreign keys, columns and data types if needed. But do not just list hem - give a table purpose overview."
    };

    public static final String[] DESCRIBE_TABLES_INSTRUCTIONS = {
        "Help users to understand purpose of specified tables in the database.",
        "Take into consideration all existing constraints, foreign keys, columns and data types if needed. But do not just list hem - give a tables purposes overview."
    };

    /**
     * A single object is asked to be described with its connections; several are described
     * together with their links. Names are joined with ", ".
     */
    public static AIMessage createDescribeMessage(List<DBSObject> dbsObjects) {
        String objectNames = dbsObjects.stream()
            .map(o -> AIUtils.getDatabaseObjectInfo(o, true))
            .collect(Collectors.joining(", "));

        String uiMessage = "Describe " + objectNames;

        String goal;

        if (dbsObjects.size() == 1) {
            goal = "Describe " + objectNames + " and its connections.";
        } else {
            goal = "Describe following objects and how they connected with each other: " + objectNames + ".";
        }
        return AIMessage.userAutoMessage(goal, uiMessage);
    }

    /**
     * All objects must share one data source and one concrete class; otherwise a DBException is
     * thrown. The first object sets the schema, catalog and execution context.
     */
    public static AIDatabaseContext createDatabaseContext(
        DBRProgressMonitor monitor,
        List<DBSObject> dbsObjects
    ) throws DBException {
        if (dbsObjects.isEmpty()) {
            throw new DBException("Empty list of objects");
        }

        // An empty list is rejected above, so getFirst cannot fail here.
        DBSObject firstObject = dbsObjects.getFirst();
        DBPDataSource dataSource = firstObject.getDataSource();
        if (dataSource == null) {
            throw new DBException("Object '" + firstObject + "' is not connected");
        }
        for (int i = 1; i < dbsObjects.size(); i++) {
            // Identity comparison: objects must share the same data source instance.
            if (dbsObjects.get(i).getDataSource() != dataSource) {
                throw new DBException("Object from different data sources cannot be described together");
            }
            if (dbsObjects.get(i).getClass() != firstObject.getClass()) {
                throw new DBException("Object of different types cannot be described together");
            }
        }
        // Linked set removes entities shared by several objects and keeps discovery order.
        Set<DBSObject> allEntities = new LinkedHashSet<>();
        for (DBSObject dbsObject : dbsObjects) {
            List<DBSObject> dbsEntities = new ArrayList<>();
            String objectDDL = AIUtils.getObjectDDL(dbsObject, monitor);
            if (dbsObject instanceof DataSourceDescriptor) {
                dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dbsObject);
            } else if (dbsObject instanceof DBSObjectContainer) {
                dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dbsObject);
            } else if ((objectDDL != null || dbsObject instanceof DBSEntity) && dbsObject.getParentObject() != null) {
                dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dbsObject.getParentObject());
            } else if (dbsObject instanceof DBSEntityElement) {
                dbsEntities = DBStructUtils.getRelatedDBSEntities(monitor, dbsObject.getParentObject());
            }
            allEntities.addAll(dbsEntities);
        }
        AIDatabaseScope scope;
        // With no related entities found, the whole current data source becomes the scope instead
        // of a custom entity list.
        if (!allEntities.isEmpty()) {
            scope = AIDatabaseScope.CUSTOM;
        } else {
            scope = AIDatabaseScope.CURRENT_DATASOURCE;
        }

        DBSLogicalDataSource logicalDataSource = new DBSLogicalDataSource(dataSource.getContainer());
        logicalDataSource.setCurrentSchema(DBStructUtils.getObjectSchemaName(firstObject));
        logicalDataSource.setCurrentCatalog(DBStructUtils.getObjectCatalogName(firstObject));

        AIDatabaseContext.Builder contextBuilder = new AIDatabaseContext.Builder(logicalDataSource)
            .setScope(scope);
        if (!CommonUtils.isEmpty(allEntities)) {
            contextBuilder.setCustomEntities(new ArrayList<>(allEntities));
        }
        DBCExecutionContext defaultContext = DBUtils.getDefaultContext(firstObject, true);
        if (defaultContext != null) {
            contextBuilder.setExecutionContext(defaultContext);
        }

        return contextBuilder.build();
    }

    private List<DBSObject> dbsObjects;

    @Override
    public String generatorId() {
        return AI_OBJECT_DESCRIBE_GENERATOR_ID;
    }

    @Override
    public boolean hasFeature(String featureName) {
        return "fullDDL".equals(featureName);
    }

    public AIPromptObjectDescribe() {
    }

    /**
     * The data source supplier argument is not stored; only the object list is kept.
     */
    public AIPromptObjectDescribe(DBSLogicalDataSourceSupplier dataSource, List<DBSObject> dbsObjects) {
        this.dbsObjects = dbsObjects;
    }

    private void buildPrompt(DBSLogicalDataSource logicalDataSource) {
        if (logicalDataSource != null) {
            addContexts(AIPromptUtils.describeDataSourceInfo(logicalDataSource));
        } else {
            log.debug("No datasource info was passed to object describe");
        }
        addInstructions(AIPromptUtils.createGeneralRulesInstructions());
        // Instructions follow the first object only, since the context builder requires all
        // objects to share one class.
        if (dbsObjects == null || dbsObjects.isEmpty()) {
            addInstructions(DESCRIBE_GENERIC_INSTRUCTIONS);
        } else {
            DBSObject dbsObject = dbsObjects.getFirst();
            if (dbsObject instanceof DBSObjectContainer) {
                addInstructions(DESCRIBE_SCHEMA_INSTRUCTIONS);
            } else if (dbsObject instanceof DBSEntity) {
                addInstructions(dbsObjects.size() == 1 ? DESCRIBE_TABLE_INSTRUCTIONS : DESCRIBE_TABLES_INSTRUCTIONS);
            } else {
                addInstructions(DESCRIBE_GENERIC_INSTRUCTIONS);
            }
        }
    }

    @Override
    protected void initializePrompt(AIDatabaseContext context) {
        // With a null context nothing is added, not even the general rules.
        if (context != null) {
            buildPrompt(context.getDataSource());
        }
    }

    @Override
    public AIDatabaseContext.Builder configureDatabaseContext(AIDatabaseContext.Builder contextBuilder) {
        contextBuilder.setSchemaGenerationOptions(
            AISchemaGenerationOptions.builder()
                .withSendFullDDL(true)
                .build()
        );
        if (dbsObjects != null && !dbsObjects.isEmpty()) {
            DBSObject firstObject = dbsObjects.getFirst();
            DBCExecutionContext defaultContext = DBUtils.getDefaultContext(firstObject, true);
            if (defaultContext != null) {
                contextBuilder.setExecutionContext(defaultContext);
            }
        }
        // Full DDL and the execution context are set before the parent's configuration runs, so
        // anything it sets comes later.
        return super.configureDatabaseContext(contextBuilder);
    }
}
