// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * A named piece of metadata that comes with a model's response.
 */
public record AIMessageMeta(String name, Object value) {
}
