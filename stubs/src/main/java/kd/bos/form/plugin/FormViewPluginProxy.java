// Stand-in for the platform: the plug-ins of a view, found by class name.
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.form.IFormPlugin;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }
}
