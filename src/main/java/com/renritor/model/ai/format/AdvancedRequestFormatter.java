package com.renritor.model.ai.format;

import com.renritor.model.ai.AICompletionJoinRule;

import java.util.Collection;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPObjectWithDescription;
import org.jkiss.dbeaver.model.ai.format.DefaultRequestFormatter;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.format.SQLFormatUtils;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Adds preference-driven extras to the default request formatting: SQL reformatting of the
 * generated query, a join-style hint, and key clauses in entity descriptions.
 */
public class AdvancedRequestFormatter extends DefaultRequestFormatter {
    @Override
    public String postProcessGeneratedQuery(DBRProgressMonitor monitor, DBSObjectContainer mainObject, DBCExecutionContext executionContext, String completionText) {
        // Reformats only when "ai.formatSqlQuery" is on; otherwise the generated text is returned
        // unchanged.
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.formatSqlQuery")) {
            completionText = SQLFormatUtils.formatSQL(executionContext.getDataSource(), completionText);
        }
        return completionText;
    }

    @Nullable
    @Override
    public String getExtraInstructions(@NotNull DBRProgressMonitor monitor, @NotNull DBSObjectContainer mainObject, @NotNull DBCExecutionContext executionContext) {
        // AICompletionJoinRule.DEFAULT is passed as the fallback for the stored "ai.joinRule"
        // string.
        var joinRule = CommonUtils.valueOf(
            AICompletionJoinRule.class,
            DBWorkbench.getPlatform().getPreferenceStore().getString("ai.joinRule"),
            AICompletionJoinRule.DEFAULT
        );
        // Rules other than JOIN and SUB_QUERY yield null, so no extra instruction is added.
        return switch (joinRule) {
            case JOIN -> "use joins";
            case SUB_QUERY -> "use subqueries";
            default -> null;
        };
    }

    /**
     * Appends PRIMARY/UNIQUE KEY and FOREIGN KEY clauses after the entity's columns. lastAttr is
     * the entry written just before, so a separator goes between entries but never before the
     * first.
     */
    @Override
    public void addExtraDescription(DBRProgressMonitor monitor, DBSEntity object, StringBuilder description, DBPObjectWithDescription lastAttr) throws DBException {
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.useConstraints")) {
            Collection<? extends DBSEntityConstraint> constraints = object.getConstraints(monitor);
            if (!CommonUtils.isEmpty(constraints)) {
                for (DBSEntityConstraint constraint : constraints) {
                    DBSEntityConstraintType type = constraint.getConstraintType();
                    // Only primary and unique keys are described; other constraint types are
                    // skipped.
                    if (type != DBSEntityConstraintType.PRIMARY_KEY && type != DBSEntityConstraintType.UNIQUE_KEY) {
                        continue;
                    }
                    List<? extends DBSEntityAttributeRef> refAttrs = ((DBSEntityReferrer) constraint).getAttributeReferences(monitor);
                    if (CommonUtils.isEmpty(refAttrs)) {
                        continue;
                    }
                    // The comma closes the previous entry. If that entry was a column, its
                    // description goes after the comma, before the line break.
                    if (lastAttr != null) {
                        description.append(",");
                        if (lastAttr instanceof DBSEntityAttribute) {
                            addObjectDescriptionIfNeeded(description, lastAttr, monitor);
                        }
                        description.append("\n\t");
                    }
                    // From here on the previous entry is this constraint, so the next separator
                    // adds no column description.
                    lastAttr = constraint;
                    description.append(type == DBSEntityConstraintType.PRIMARY_KEY ? "PRIMARY" : "UNIQUE").append(" KEY(");
                    boolean firstRA = true;
                    // References with no attribute are skipped, and firstRA puts commas only
                    // between printed names: refs a, null, b give "KEY(a,b)".
                    for (DBSEntityAttributeRef ar : refAttrs) {
                        if (ar.getAttribute() != null) {
                            if (!firstRA) {
                                description.append(",");
                            }
                            firstRA = false;
                            description.append(ar.getAttribute().getName());
                        }
                    }
                    description.append(")");
                }
            }
        }
        if (DBWorkbench.getPlatform().getPreferenceStore().getBoolean("ai.useForeignKeys")) {
            Collection<? extends DBSEntityAssociation> associations = object.getAssociations(monitor);
            // A null collection is skipped. Associations that are not DBSEntityReferrer are not
            // described.
            if (associations != null) {
                for (DBSEntityAssociation association : associations) {
                    if (association instanceof DBSEntityReferrer) {
                        DBSEntity refEntity = association.getAssociatedEntity();
                        List<? extends DBSEntityAttributeRef> refAttrs = ((DBSEntityReferrer) association).getAttributeReferences(monitor);
                        // A foreign key with no target entity or no columns is left out, and so is
                        // its separator.
                        if (refEntity == null || CommonUtils.isEmpty(refAttrs)) {
                            continue;
                        }
                        if (lastAttr != null) {
                            description.append(",");
                            if (lastAttr instanceof DBSEntityAttribute) {
                                addObjectDescriptionIfNeeded(description, lastAttr, monitor);
                            }
                            description.append("\n\t");
                        }
                        lastAttr = association;
                        description.append("FOREIGN KEY(");
                        boolean firstRA = true;
                        for (DBSEntityAttributeRef ar : refAttrs) {
                            if (ar.getAttribute() != null) {
                                if (!firstRA) {
                                    // Foreign key columns are split by ",\n\t", unlike key
                                    // columns: "FOREIGN KEY(a,\n\tb) REFERENCES t".
                                    description.append(",\n\t");
                                }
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
}
