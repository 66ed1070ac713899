package com.valbevan.fusionreactor.sdk.attributes.otelsemantic;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.CodeAttributes;

public class InternalSemanticAttributes {

  /**
   * Get Spring semantic attributes and update the Span name for Spring internal spans.
   *
   * @param txn the transaction of the span
   * @param span the {@link Span} to update
   * @return the attributes of this span
   */
  public static Attributes addSpringSemanticAttributes(final BaseTransaction txn, final Span span) {

    // Switching on a null sub flavour throws a NullPointerException; other sub flavours keep the
    // span name and add no attributes.
    switch (txn.getSubFlavour()) {

      case "RequestMapping": {
        // A missing controller or method shows up as "null" in the span name.
        span.updateName(txn.getPropertyUnsafe("controller") + "." + txn.getPropertyUnsafe("method"));
        break;
      }
      case "Render": {
        final Object springViewName = txn.getInternalProperty("springViewName");

        if (springViewName != null) {
          span.updateName("Render " + springViewName);
        } else {
          span.updateName("Render");
        }
        break;
      }

    }

    return Attributes.empty();

  }

  /**
   * Get OpenTelemetry @WithSpan Annotation semantic attributes and update the Span name if 'spanName' has been set
   *
   * @param txn the transaction of the span
   * @param span the {@link Span} to update
   * @return the attributes of this span
   */
  public static Attributes addOtelAnnotationSemanticAttributes(BaseTransaction txn, Span span) {

    final Object spanName = txn.getInternalProperty("spanName");
    // The span name is only replaced when spanName is a String, otherwise the current name stays.
    if (spanName instanceof String) {
      span.updateName((String) spanName);
    }

    return Attributes.empty();
  }

  /**
   * Update the span name for Jersey spans and return the code function name.
   *
   * @param txn the transaction of the span
   * @param span the {@link Span} to update
   * @return the attributes of this span
   */
  public static Attributes addJerseySemanticAttributes(BaseTransaction txn, Span span) {

    final String declaringClass = AttributesUtils.getTxnPropString(txn, "declaringClass");
    final String methodName = AttributesUtils.getTxnPropString(txn, "methodName");

    // The span name uses the simple class name, for example "com.x.Foo" and "get" give "Foo.get";
    // a missing declaringClass throws a NullPointerException.
    span.updateName(declaringClass.substring(declaringClass.lastIndexOf('.') + 1) + "." + methodName);

    final AttributesBuilder attrsBuilder = Attributes.builder();

    // code.function.name - the method name prefixed with the full class name.
    attrsBuilder.put(CodeAttributes.CODE_FUNCTION_NAME, declaringClass + "." + methodName);

    return attrsBuilder.build();

  }

}
