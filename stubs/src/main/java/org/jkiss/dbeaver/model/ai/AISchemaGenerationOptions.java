// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * How the schema of a database context is described to a model: table names and columns, or the
 * full DDL of each table (columns with types, primary and foreign keys).
 */
public class AISchemaGenerationOptions {
    private final boolean sendFullDDL;

    private AISchemaGenerationOptions(boolean sendFullDDL) {
        this.sendFullDDL = sendFullDDL;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isSendFullDDL() {
        return sendFullDDL;
    }

    public static class Builder {
        private boolean sendFullDDL;

        public Builder withSendFullDDL(boolean sendFullDDL) {
            this.sendFullDDL = sendFullDDL;
            return this;
        }

        public AISchemaGenerationOptions build() {
            return new AISchemaGenerationOptions(sendFullDDL);
        }
    }
}
