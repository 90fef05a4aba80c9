// Stand-in for ACRA's CoreConfiguration as seen by the merged collector registry: only the plugin loader.
package app.config;

public final class CoreConfig {
    public final Object pluginLoader;

    public CoreConfig(Object pluginLoader) {
        this.pluginLoader = pluginLoader;
    }
}
