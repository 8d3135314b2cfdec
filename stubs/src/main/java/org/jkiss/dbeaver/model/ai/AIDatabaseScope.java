// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Which database objects a model may see: the current schema, the current database (catalog),
 * the whole data source, or a custom list of objects.
 */
public enum AIDatabaseScope {
    CURRENT_SCHEMA,
    CURRENT_DATABASE,
    CURRENT_DATASOURCE,
    CUSTOM
}
