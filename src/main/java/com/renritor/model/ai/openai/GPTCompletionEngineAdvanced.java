package com.renritor.model.ai.openai;

import com.renritor.model.ai.AICompletionJoinRule;

import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.gpt3.GPTCompletionEngine;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.format.SQLFormatUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Extends the base GPT completion engine with optional table constraints in the schema prompt, a
 * join-style hint and formatting of the generated SQL, each switched by a preference.
 */
public class GPTCompletionEngineAdvanced extends GPTCompletionEngine {

    private static final Log log = Log.getLog(GPTCompletionEngineAdvanced.class);

    @Override
    protected void addPromptExtra(DBRProgressMonitor monitor, DBSEntity object, StringBuilder description, boolean firstAttr) throws DBException {
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.useConstraints")) {
            // Primary keys
            Collection<? extends DBSEntityConstraint> constraints = object.getConstraints(monitor);
            if (constraints != null) {
                for (DBSEntityConstraint constraint : constraints) {
                    // Only primary keys are rendered here; other constraint types are skipped.
                    if (constraint.getConstraintType() != DBSEntityConstraintType.PRIMARY_KEY) {
                        continue;
                    }
                    // The cast assumes every primary key constraint is a DBSEntityReferrer;
                    // otherwise it throws ClassCastException.
                    List<? extends DBSEntityAttributeRef> refAttrs = ((DBSEntityReferrer) constraint).getAttributeReferences(monitor);
                    if (!CommonUtils.isEmpty(refAttrs)) {
                        if (!firstAttr) {
                            description.append(",");
                        }
                        // Updating the local flag lets the foreign key loop below know a clause
                        // was already written.
                        firstAttr = false;
                        description.append("PRIMARY KEY(");
                        // Render columns
                        boolean firstRA = true;
                        for (DBSEntityAttributeRef ar : refAttrs) {
                            // References without a resolved attribute are dropped, so PRIMARY
                            // KEY() can come out empty if none resolve.
                            if (ar.getAttribute() != null) {
                                if (!firstRA) description.append(",");
                                firstRA = false;
                                description.append(ar.getAttribute().getName());
                            }
                        }
                        description.append(")");

                        // Only the first primary key with attribute references is rendered.
                        break;
                    }
                }
            }
        }
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.useForeignKeys")) {
            // Associations
            Collection<? extends DBSEntityAssociation> associations = object.getAssociations(monitor);
            if (associations != null) {
                for (DBSEntityAssociation association : associations) {
                    // Associations that cannot list their columns are skipped rather than cast.
                    if (!(association instanceof DBSEntityReferrer)) {
                        continue;
                    }
                    DBSEntity refEntity = association.getAssociatedEntity();
                    // Fetch referenced attributes
                    List<? extends DBSEntityAttributeRef> refAttrs = ((DBSEntityReferrer) association).getAttributeReferences(monitor);
                    // A foreign key is written only when both the target entity and its column
                    // list exist, e.g. FOREIGN KEY(a,b) REFERENCES t.
                    if (refEntity != null && !CommonUtils.isEmpty(refAttrs)) {
                        if (!firstAttr) {
                            description.append(",");
                        }
                        firstAttr = false;
                        description.append("FOREIGN KEY(");
                        // Render columns
                        boolean firstRA = true;
                        for (DBSEntityAttributeRef ar : refAttrs) {
                            if (ar.getAttribute() != null) {
                                if (!firstRA) description.append(",");
                                firstRA = false;
                                description.append(ar.getAttribute().getName());
                            }
                        }
                        description.append(") REFERENCES ").append(refEntity.getName());
                    }
                }
            }
        }
    }

    @Override
    protected String postProcessPrompt(DBRProgressMonitor monitor, DBSObjectContainer mainObject, DBCExecutionContext executionContext, String promptText) {
        // An unknown or empty preference value falls back to AICompletionJoinRule.DEFAULT.
        AICompletionJoinRule joinRule = CommonUtils.valueOf(AICompletionJoinRule.class, DBWorkbench.getPlatform().getPreferenceStore().getString("ai.joinRule"), AICompletionJoinRule.DEFAULT);
        // Any other rule value leaves the prompt unchanged.
        switch (joinRule) {
            case JOIN:
                promptText += ",use joins";
                break;
            case SUB_QUERY:
                promptText += ",use sub queries";
                break;
        }
        return promptText;
    }

    @Override
    protected String postProcessGeneratedQuery(DBRProgressMonitor monitor, DBSObjectContainer mainObject, DBCExecutionContext executionContext, String completionText) {
        // Formatting uses the data source of the execution context, so the context must not be
        // null when this option is on.
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.formatSqlQuery")) {
            completionText = SQLFormatUtils.formatSQL(executionContext.getDataSource(), completionText);
        }
        return completionText;
    }

}
