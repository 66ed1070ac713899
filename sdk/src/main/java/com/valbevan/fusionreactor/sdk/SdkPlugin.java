/*
 * Registers a minimal OSGi component that acts both as a plugin and as its own plugin service. It
 * has no setup and no settings: init does nothing, isConfigurable returns false and both
 * configuration methods return null.
 */
package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Immediate activation starts the component as soon as it is satisfied, and IGNORE means it never
 * waits for a configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IPlugin.class, IPluginService.class})
public class SdkPlugin implements IPlugin, IPluginService {

    @Override
    public IPlugin getPlugin() {
        return this;
    }

    @Override
    public void init(IPluginPlatform pluginPlatform) {

    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public List getUxPluginConfigurationElements() {
        return null;
    }

    @Override
    public List configure(Map map) {
        return null;
    }
}
