package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.pointcuts.tracingutils.AbstractRouteGetter;

import java.mixins.fusionreactor.api.jersey.ContainerRequest;
import java.util.Map;

/**
 * The javax twin of {@link ContainerRequestJakartaRouteGetter}: reads the templated route of a
 * Jersey request through the ContainerRequest mixin.
 */
public class ContainerRequestRouteGetter extends AbstractRouteGetter {

  /**
   * A single shared instance. The constructor is private, so callers use GETTER.
   */
  public static ContainerRequestRouteGetter GETTER = new ContainerRequestRouteGetter();

  private ContainerRequestRouteGetter() {
  }

  @Override
  protected String getTemplatedRoute(Object request) throws Throwable {
    // The request must implement the javax mixin interface, or the cast throws ClassCastException.
    return ((ContainerRequest.$fr$IContainerRequest) request).$fr$getTemplatedRoute();
  }

  @Override
  protected Map<String, String> getTemplateVariables(Object request) {
    return ((ContainerRequest.$fr$IContainerRequest) request).$fr$getTemplatePathParams();
  }
}
