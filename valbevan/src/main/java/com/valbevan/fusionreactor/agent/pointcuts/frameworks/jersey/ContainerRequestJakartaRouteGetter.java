/*
 * Singleton route getter that answers `AbstractRouteGetter`'s two hooks by casting the request to
 * the Jakarta container-request interface. It reads the templated route and the template path
 * parameters from that interface.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.pointcuts.tracingutils.AbstractRouteGetter;

import java.mixins.fusionreactor.api.jersey.ContainerRequestJakarta;
import java.util.Map;

public class ContainerRequestJakartaRouteGetter extends AbstractRouteGetter {

  public static ContainerRequestJakartaRouteGetter GETTER = new ContainerRequestJakartaRouteGetter();

  /**
   * The private constructor makes `GETTER` the only instance.
   */
  private ContainerRequestJakartaRouteGetter() {
  }

  @Override
  protected String getTemplatedRoute(Object request) throws Throwable {
    return ((ContainerRequestJakarta.$fr$IContainerRequest) request).$fr$getTemplatedRouteJakarta();
  }

  @Override
  protected Map<String, String> getTemplateVariables(Object request) {
    return ((ContainerRequestJakarta.$fr$IContainerRequest) request).$fr$getTemplatePathParamsJakarta();
  }
}
