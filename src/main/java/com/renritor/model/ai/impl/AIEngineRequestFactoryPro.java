package com.renritor.model.ai.impl;

import org.jkiss.dbeaver.model.ai.impl.AIEngineRequestFactory;
import org.jkiss.dbeaver.model.ai.impl.TokenCounter;

/**
 * Adds no behaviour of its own; requests are built entirely by the base factory.
 */
public class AIEngineRequestFactoryPro extends AIEngineRequestFactory {
    public AIEngineRequestFactoryPro(TokenCounter tokenCounter) {
        super(tokenCounter);
    }
}
