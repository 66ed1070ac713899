package com.valbevan.fusionreactor.sdk.trace.samplers;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.util.List;

/**
 * Samples the given ratio of traces by trace id; the ratio can change while running. Spans not
 * sampled are still recorded, so IttSpanProcessor can pass on the ones marked is_unsampled_ITT.
 */
public class RatioBasedSampler implements Sampler {

    /**
     * Volatile so a ratio changed on one thread is used by spans started on others.
     */
    private volatile Sampler ratioSampler;

    public RatioBasedSampler(double ratio) {
        changeRatio(ratio);
    }

    /**
     * Takes effect for the next span started.
     */
    public void changeRatio(double ratio) {
        // traceIdRatioBased throws IllegalArgumentException for a ratio outside 0 to 1; at 0.25
        // about a quarter of trace ids are sampled.
        this.ratioSampler = Sampler.traceIdRatioBased(ratio);
    }

    @Override
    public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
            Attributes attributes, List<LinkData> parentLinks) {
        SamplingResult result = ratioSampler.shouldSample(parentContext, traceId, name, spanKind, attributes, parentLinks);
        // DROP never comes out of this sampler; such spans are recorded without being sampled.
        return result.getDecision() == SamplingDecision.DROP ? SamplingResult.recordOnly() : result;
    }

    @Override
    public String getDescription() {
        return "RatioBasedSampler{" + ratioSampler.getDescription() + "}";
    }
}
