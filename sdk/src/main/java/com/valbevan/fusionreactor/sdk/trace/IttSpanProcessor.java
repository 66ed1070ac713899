package com.valbevan.fusionreactor.sdk.trace;

import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

/**
 * Span processor for the ITT.
 * <p>
 * Acts as a wrapper for the delegate and only un-samples spans (if we know they are going to be correlated).
 *
 */
public class IttSpanProcessor implements SpanProcessor {

  /**
   * Every call is forwarded to this batch processor. Only onEnd adds a filter of its own.
   */
  private final BatchSpanProcessor delegate;

  public IttSpanProcessor( BatchSpanProcessor delegate ) {
    this.delegate = delegate;
  }

  @Override
  public void onStart( final Context parentContext, final ReadWriteSpan span ) {
    delegate.onStart( parentContext, span );
  }

  @Override
  public boolean isStartRequired() {
    return delegate.isStartRequired();
  }

  @Override
  public void onEnd( final ReadableSpan span ) {
    // A null span is dropped here so the span context lookup below cannot throw.
    if ( span == null ) {
      return;
    }

    // For normal hit spans check the sampled condition first, then also send onEnd calls if they have an ITT key even if the span is not normally sampled.
    if ( span.getSpanContext().isSampled() || span.getAttribute( AttributeConstants.UNSAMPLED_ITT_KEY ) != null ) {
      // A span marked with the unsampled ITT key reaches the delegate even when its context is not
      // sampled.
      delegate.onEnd( span );
    }
  }

  @Override
  public boolean isEndRequired() {
    return delegate.isEndRequired();
  }

  @Override
  public CompletableResultCode shutdown() {
    return delegate.shutdown();
  }

  @Override
  public CompletableResultCode forceFlush() {
    return delegate.forceFlush();
  }

  @Override
  public void close() {
    delegate.close();
  }

}
