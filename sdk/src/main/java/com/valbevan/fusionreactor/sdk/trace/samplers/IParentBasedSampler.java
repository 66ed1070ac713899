package com.valbevan.fusionreactor.sdk.trace.samplers;

import io.opentelemetry.sdk.trace.samplers.Sampler;

/**
 * A sampler that follows the parent span's decision and asks its root sampler for root spans.
 */
public interface IParentBasedSampler extends Sampler {

    /**
     * The sampler that decides spans without a valid parent.
     */
    RatioBasedSampler getRootSampler();
}
