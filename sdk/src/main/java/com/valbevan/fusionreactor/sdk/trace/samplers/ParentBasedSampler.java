package com.valbevan.fusionreactor.sdk.trace.samplers;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.util.List;

/**
 * Root spans are decided by the ratio sampler; a child is sampled when its parent is, and
 * otherwise still recorded (like the root sampler's unsampled spans), so IttSpanProcessor can
 * pass on the ones marked is_unsampled_ITT.
 */
public class ParentBasedSampler implements IParentBasedSampler {

    private final RatioBasedSampler rootSampler;

    public ParentBasedSampler(RatioBasedSampler rootSampler) {
        this.rootSampler = rootSampler;
    }

    @Override
    public RatioBasedSampler getRootSampler() {
        return rootSampler;
    }

    @Override
    public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
            Attributes attributes, List<LinkData> parentLinks) {
        SpanContext parent = Span.fromContext(parentContext).getSpanContext();
        // An invalid parent includes the root context and an extracted context with no span; both
        // go to the ratio sampler.
        if (!parent.isValid()) {
            return rootSampler.shouldSample(parentContext, traceId, name, spanKind, attributes, parentLinks);
        }
        // A remote parent is followed the same way as a local one. An unsampled parent yields
        // recordOnly, so its whole trace stays recorded but unsampled.
        return parent.isSampled() ? SamplingResult.recordAndSample() : SamplingResult.recordOnly();
    }

    @Override
    public String getDescription() {
        return "ParentBasedSampler{root:" + rootSampler.getDescription() + "}";
    }
}
