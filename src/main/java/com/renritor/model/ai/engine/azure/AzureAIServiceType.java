package com.renritor.model.ai.engine.azure;

/**
 * How the Azure URL is used: DEPLOYMENT addresses {url}/openai/deployments/{deployment}/,
 * FOUNDRY takes the URL as given.
 */
public enum AzureAIServiceType {
    DEPLOYMENT,
    /**
     * With FOUNDRY, isValidConfiguration does not require a deployment.
     */
    FOUNDRY
}
