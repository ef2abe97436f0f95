/*
 * The template engine is created per context instance, so template variables set on one context
 * are not seen by another.
 */
package com.mineza.gateway.stub;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Kafka gateway: what every execution context holds. Each context has its own real
 * template engine; every other member throws UnsupportedOperationException.
 */
abstract class StubBaseExecutionContext implements BaseExecutionContext {

    private final TemplateEngine templateEngine = TemplateEngine.templateEngine();

    @Override
    public TemplateEngine getTemplateEngine() {
        return templateEngine;
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAttribute(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAttribute(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<T> getAttributeAsList(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getAttributeNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Map<String, T> getAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeInternalAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getInternalAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Map<String, T> getInternalAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Tracer getTracer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long timestamp() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String remoteAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String localAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TlsSession tlsSession() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void warnWith(ExecutionWarn warn) {
        throw new UnsupportedOperationException();
    }
}
