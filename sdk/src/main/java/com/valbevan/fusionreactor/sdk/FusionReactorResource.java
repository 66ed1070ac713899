/*
 * Fills an OpenTelemetry ResourceBuilder with attributes for the operating system, the JVM
 * process, the detected application server, user-defined labels and the service instance. Each
 * static method takes the builder and writes its own group of keys. Their inputs are system
 * properties, the JVM runtime bean, a server lookup, the product configuration and OTel
 * ConfigProperties. A later put of the same key replaces an earlier one, so the order in which
 * callers invoke these methods decides which value survives.
 */
package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.common.ObservabilityUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.OSUtils;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.resources.ResourceBuilder;
import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.TelemetryAttributes;
import io.opentelemetry.semconv.incubating.DeploymentIncubatingAttributes;
import io.opentelemetry.semconv.incubating.HostIncubatingAttributes;
import io.opentelemetry.semconv.incubating.OsIncubatingAttributes;
import io.opentelemetry.semconv.incubating.ProcessIncubatingAttributes;
import io.opentelemetry.semconv.incubating.ServiceIncubatingAttributes;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.log.LogService;

/**
 * Helper class that populates resource attributes
 */
public class FusionReactorResource {
    protected static void addOs(ResourceBuilder resBuilder, Properties sysProps) {
        String osName = sysProps.getProperty("os.name", "UNKNOWN");
        // OS type is os.name in upper case, e.g. "Linux" gives "LINUX"; Locale.ROOT keeps the
        // result independent of the default locale.
        resBuilder.put(OsIncubatingAttributes.OS_TYPE, osName.toUpperCase(Locale.ROOT));
        String osVersion = sysProps.getProperty("os.version", "UNKNOWN");
        // The description joins name and version with a space, e.g. "Linux" and "5.15" give "Linux
        // 5.15".
        resBuilder.put(OsIncubatingAttributes.OS_DESCRIPTION, String.format("%s %s", osName, osVersion));
    }

    protected static void addProcess(ResourceBuilder resBuilder, Properties sysProps) {
        // The executable path is built from java.home plus /bin/java rather than read from the
        // running process; Windows adds .exe below.
        String executable = sysProps.get("java.home") + "/bin/java";
        if (OSUtils.isWindows()) {
            executable += ".exe";
        }
        resBuilder.put(ProcessIncubatingAttributes.PROCESS_EXECUTABLE_PATH, executable);
        final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        // Boolean.getBoolean reads JVM system properties, not the sysProps argument. The full
        // command line, with every JVM input argument, is added only when that property is "true".
        if (Boolean.getBoolean("fr.observability.trace.attributes.resource.process_command_line")) {
            resBuilder.put(ProcessIncubatingAttributes.PROCESS_COMMAND_LINE, executable + " " + String.join(" ", runtimeBean.getInputArguments()));
        }
        // On common JVMs the runtime name has the form pid@host, so the text before '@' is parsed
        // as the pid. A name without a numeric prefix makes parseInt throw NumberFormatException.
        final String[] split = runtimeBean.getName().split("@");
        resBuilder.put(ProcessIncubatingAttributes.PROCESS_PID, Integer.parseInt(split[0]));
        final Object javaVersion = sysProps.get("java.runtime.version");
        // Properties.get returns Object, hence the casts to String for the version and the runtime
        // name.
        resBuilder.put(ProcessIncubatingAttributes.PROCESS_RUNTIME_VERSION, (String) javaVersion);
        String description = runtimeBean.getVmVendor() + " " + runtimeBean.getVmName() + " " + javaVersion;
        resBuilder.put(ProcessIncubatingAttributes.PROCESS_RUNTIME_DESCRIPTION, description);
        final Object runtimeName = sysProps.get("java.runtime.name");
        resBuilder.put(ProcessIncubatingAttributes.PROCESS_RUNTIME_NAME, (String) runtimeName);

    }

    protected static void addServer(ResourceBuilder resBuilder, IServerLookup serverLookup) {
        IServer server = serverLookup.getServer();
        if(server.getServer() == Server.UNKNOWN) {
            return;
        }
        resBuilder.put(AttributeConstants.FR_SERVER_NAME_KEY, server.getServer().name());
        resBuilder.put(AttributeConstants.FR_SERVER_VERSION_KEY, server.getVersion());
    }

    protected static void addUserLabels(ResourceBuilder resBuilder, Properties sysProps, LogService logger) {
        // The label string and both separators come from sysProps, with defaults of comma for the
        // list and colon for key-value pairs. The maximum of 8 comes from Integer.getInteger,
        // which reads JVM system properties instead.
        Map<String, String> customLabels = ObservabilityUtils.parseCustomerLabels(
            sysProps.getProperty("fr.observability.trace.labels", ""),
            Integer.getInteger("fr.observability.trace.labels.maximum", 8),
            sysProps.getProperty("fr.observability.trace.labels.separator.list", ","),
            sysProps.getProperty("fr.observability.trace.labels.separator.keyvalue", ":"),
            ObservabilityUtils.ObservabilityType.TRACE,
            logger
        );

        // A null or empty result adds nothing to the resource.
        if (customLabels == null || customLabels.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> custom : customLabels.entrySet()) {
            resBuilder.put(custom.getKey(), custom.getValue());
        }
    }

    protected static void addInstance(ResourceBuilder resBuilder, ConfigProperties props, IConfiguration config, String clientId) {
        // Service name defaults to "FusionReactor". Hostname and group have no default, so they
        // can be null.
        String serviceName = config.getStringValueOrDefault("name", "FusionReactor");
        String instanceName = config.getStringValueOrDefault("hostname", null);
        String group = config.getStringValueOrDefault("cloud.group", null);

        resBuilder.put(ServiceAttributes.SERVICE_NAME, serviceName);
        // The same service name is also written under the plain key "job", and the hostname goes
        // under both host.name and "instance".
        resBuilder.put("job", serviceName);
        // service.instance.id is off unless enabled and takes the caller's clientId.
        if (props.getBoolean("fr.observability.otel.instance_id.enabled", false)) {
            resBuilder.put(ServiceIncubatingAttributes.SERVICE_INSTANCE_ID, clientId);
        }
        resBuilder.put(HostIncubatingAttributes.HOST_NAME, instanceName);
        resBuilder.put("instance", instanceName);
        // "group" is added whenever a cloud group exists; it becomes service.namespace only when
        // that switch is also on.
        if (group != null) {
            resBuilder.put("group", group);
            if (props.getBoolean("fr.observability.otel.namespace.enabled", false)) {
                resBuilder.put(ServiceIncubatingAttributes.SERVICE_NAMESPACE, group);
            }
        }
        String deploymentEnvironmentName = props.getString("fr.deployment.environment.name");
        // The deployment environment and the service version are added only when the property is
        // present and non-empty.
        if (deploymentEnvironmentName != null && !deploymentEnvironmentName.isEmpty()) {
            resBuilder.put(DeploymentIncubatingAttributes.DEPLOYMENT_ENVIRONMENT_NAME, deploymentEnvironmentName);
        }
        String ver = props.getString("fr.service.version");
        if (ver != null && !ver.isEmpty()) {
            resBuilder.put(ServiceAttributes.SERVICE_VERSION, ver);
        }

        // The SDK language and name are fixed strings rather than values read from the default
        // resource.
        resBuilder.put(TelemetryAttributes.TELEMETRY_SDK_LANGUAGE, "java");
        resBuilder.put(TelemetryAttributes.TELEMETRY_SDK_NAME, "opentelemetry");
        // The version of the bundled SDK, as its default resource reports it.
        resBuilder.put(TelemetryAttributes.TELEMETRY_SDK_VERSION, Resource.getDefault().getAttribute(TelemetryAttributes.TELEMETRY_SDK_VERSION));
    }
}
