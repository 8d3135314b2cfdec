package com.renritor.model.ai.engine.model;

/**
 * Marker interface for AI engine function processors.
 */
public interface AIEngineFunctionProcessor {

}
