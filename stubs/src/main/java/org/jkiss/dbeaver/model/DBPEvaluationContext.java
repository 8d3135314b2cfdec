// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model;

/**
 * Where a name is used: shown to the user, or written into DML or DDL text.
 */
public enum DBPEvaluationContext {
    UI,
    DML,
    DDL
}
