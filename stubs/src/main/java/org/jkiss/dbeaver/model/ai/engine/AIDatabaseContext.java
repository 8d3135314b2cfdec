// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * The database objects a request to a model is about: the data source, the execution context,
 * the scope, and for the CUSTOM scope the objects in it.
 */
public class AIDatabaseContext {
    private final DBSLogicalDataSource dataSource;
    private final DBCExecutionContext executionContext;
    private final AIDatabaseScope scope;
    private final List<DBSObject> customEntities;

    private AIDatabaseContext(Builder builder) {
        this.dataSource = builder.dataSource;
        this.executionContext = builder.executionContext;
        this.scope = builder.scope;
        this.customEntities = builder.customEntities;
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

    public static class Builder {
        private final DBSLogicalDataSource dataSource;
        private DBCExecutionContext executionContext;
        private AIDatabaseScope scope = AIDatabaseScope.CURRENT_SCHEMA;
        private List<DBSObject> customEntities = List.of();

        public Builder(@NotNull DBSLogicalDataSource dataSource) {
            this.dataSource = dataSource;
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

        public AIDatabaseContext build() {
            return new AIDatabaseContext(this);
        }
    }
}
