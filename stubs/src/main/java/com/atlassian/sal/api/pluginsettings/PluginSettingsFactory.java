// Stand-in for SAL's plug-in settings factory: only what this plug-in uses.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
