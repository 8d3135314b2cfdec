// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

/**
 * The database objects a request to a model is about.
 */
public class AIDatabaseContext {
}
