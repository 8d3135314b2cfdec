// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

/**
 * What a model can do.
 */
public enum AIModelFeature {
    CHAT,
    STREAMING,
    REASONING,
    VISION,
    PDF_INPUT,
    STRUCTURED_OUTPUT,
    TEMPERATURE_UNSUPPORTED
}
