// Stand-in for ACRA's org.acra.plugins.PluginLoader, as the merged collector registry calls it.
package app.plugin;

import java.util.ArrayList;

import app.config.CoreConfig;

public interface PluginLoader {
    ArrayList loadPlugins(CoreConfig config, Class type);
}
