// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AISchemaGenerationOptions;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * The database objects a request to a model is about: the data source, the execution context,
 * the scope, for the CUSTOM scope the objects in it, and how the scope's schema is described.
 */
public class AIDatabaseContext {
    private final DBSLogicalDataSource dataSource;
    private final DBCExecutionContext executionContext;
    private final AIDatabaseScope scope;
    private final List<DBSObject> customEntities;
    private final AISchemaGenerationOptions schemaGenerationOptions;

    private AIDatabaseContext(Builder builder) {
        this.dataSource = builder.dataSource;
        this.executionContext = builder.executionContext;
        this.scope = builder.scope;
        this.customEntities = builder.customEntities;
        this.schemaGenerationOptions = builder.schemaGenerationOptions;
    }

    @NotNull
    public DBSLogicalDataSource getDataSource() {
        return dataSource;
    }

    @Nullable
    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    @NotNull
    public AIDatabaseScope getScope() {
        return scope;
    }

    @NotNull
    public List<DBSObject> getCustomEntities() {
        return customEntities;
    }

    /**
     * How the schema of the scope is described to the model.
     */
    @NotNull
    public AISchemaGenerationOptions getSchemaGenerationOptions() {
        return schemaGenerationOptions;
    }

    public static class Builder {
        private final DBSLogicalDataSource dataSource;
        private DBCExecutionContext executionContext;
        private AIDatabaseScope scope = AIDatabaseScope.CURRENT_SCHEMA;
        private List<DBSObject> customEntities = List.of();
        private AISchemaGenerationOptions schemaGenerationOptions = AISchemaGenerationOptions.builder().build();

        public Builder(@NotNull DBSLogicalDataSource dataSource) {
            this.dataSource = dataSource;
        }

        /**
         * A builder holding everything the context holds.
         */
        public Builder(@NotNull AIDatabaseContext context) {
            this.dataSource = context.dataSource;
            this.executionContext = context.executionContext;
            this.scope = context.scope;
            this.customEntities = context.customEntities;
            this.schemaGenerationOptions = context.schemaGenerationOptions;
        }

        public Builder setExecutionContext(@Nullable DBCExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        public Builder setScope(@NotNull AIDatabaseScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder setCustomEntities(@NotNull List<? extends DBSObject> customEntities) {
            this.customEntities = List.copyOf(customEntities);
            return this;
        }

        public Builder setSchemaGenerationOptions(@NotNull AISchemaGenerationOptions schemaGenerationOptions) {
            this.schemaGenerationOptions = schemaGenerationOptions;
            return this;
        }

        public AIDatabaseContext build() {
            return new AIDatabaseContext(this);
        }
    }
}
