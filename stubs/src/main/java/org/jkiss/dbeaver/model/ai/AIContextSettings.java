// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai;

/**
 * Settings of one chat's database context.
 */
public class AIContextSettings {
}
