// Stand-in for the host application's API, which is not available here.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A completion engine over its properties. Models an engine loads go into the model catalog
 * under its provider id.
 */
public abstract class BaseCompletionEngine<PROPERTIES extends AIEngineProperties> {
    private static final Log log = Log.getLog(BaseCompletionEngine.class);

    protected final PROPERTIES properties;

    protected BaseCompletionEngine(PROPERTIES properties) {
        this.properties = properties;
    }

    public abstract List<AIModel> getModels(DBRProgressMonitor monitor) throws DBException;

    public abstract AIEngineResponse requestCompletion(DBRProgressMonitor monitor, AIEngineRequest request) throws DBException;

    /**
     * Sends the request and passes the answer to the listener as it arrives; returns at its end.
     */
    public abstract void requestCompletionStream(
        DBRProgressMonitor monitor,
        AIEngineRequest request,
        AIEngineResponseConsumer listener
    ) throws DBException;

    public abstract int getContextWindowSize(DBRProgressMonitor monitor) throws DBException;

    /**
     * Releases the engine's client.
     */
    public abstract void close() throws DBException;

    /**
     * The catalog provider of this engine's models, or null when it keeps none.
     */
    protected String getCatalogProviderId() {
        return null;
    }

    protected String model() throws DBException {
        return properties.getEffectiveModel();
    }

    protected double temperature() throws DBException {
        return properties.getTemperature();
    }

    /**
     * The temperature to send: null when the properties send none, else {@link #temperature()}.
     */
    protected Double getRequestTemperature() throws DBException {
        return properties.getRequestTemperature() == null ? null : temperature();
    }

    /**
     * The catalog of this engine's provider; loads the models first when it holds none yet.
     */
    protected Map<String, AIModelCatalogEntry> getModelCatalog(DBRProgressMonitor monitor) {
        if (getCatalogProviderId() != null && getCachedModelCatalog().isEmpty()) {
            try {
                getModels(monitor);
            } catch (DBException e) {
                log.debug("Cannot load the models of " + getCatalogProviderId(), e);
            }
        }
        return getCachedModelCatalog();
    }

    protected Map<String, AIModelCatalogEntry> getCachedModelCatalog() {
        return AIModelCatalog.getInstance().getCachedModels(getCatalogProviderId());
    }

    protected AIModelCatalogEntry findCatalogEntry(Map<String, AIModelCatalogEntry> catalog, String modelName) {
        return modelName == null ? null : catalog.get(modelName);
    }

    /**
     * Maps the models a service listed, each with its catalog entry, and keeps them in the catalog.
     */
    protected <T> List<AIModel> mapModels(
        DBRProgressMonitor monitor,
        List<T> apiModels,
        Function<T, String> idGetter,
        BiFunction<T, AIModelCatalogEntry, AIModel> mapper
    ) {
        Map<String, AIModelCatalogEntry> catalog = getCachedModelCatalog();
        List<AIModel> models = new ArrayList<>();
        for (T apiModel : apiModels) {
            if (monitor.isCanceled()) {
                break;
            }
            AIModel model = mapper.apply(apiModel, findCatalogEntry(catalog, idGetter.apply(apiModel)));
            models.add(model);
            if (getCatalogProviderId() != null) {
                AIModelCatalog.getInstance().putModel(getCatalogProviderId(), AIModelCatalogEntry.of(model));
            }
        }
        return models;
    }
}
