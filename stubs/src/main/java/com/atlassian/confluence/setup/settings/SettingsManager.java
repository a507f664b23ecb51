// Stand-in for Confluence's settings service: the plug-in takes it but calls nothing on it.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
}
