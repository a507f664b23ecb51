// Stand-in for SAL's plug-in settings store: only what this plug-in uses.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
