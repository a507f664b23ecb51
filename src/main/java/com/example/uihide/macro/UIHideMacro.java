/*
 * Confluence macro that turns a comma-separated list of predefined element names and a
 * comma-separated list of custom CSS selectors into rules that hide those elements. Names are
 * looked up in a fixed table of selector groups, and custom selectors must pass a character and
 * keyword filter. The combined rules are emitted twice: once as a style block and once through an
 * inline script that records them in window.UIHide and appends another style element. A scope
 * other than "page" also writes the raw parameters to global plugin settings, under a per-space
 * key or the same global key the admin servlet edits, and getStoredConfiguration reads those
 * entries back.
 */
package com.example.uihide.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIHideMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(UIHideMacro.class);
    
    private final SettingsManager settingsManager;
    private final SpaceManager spaceManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final UserManager userManager;
    
    // Predefined element mappings
    private static final Map<String, String> PREDEFINED_ELEMENTS = new HashMap<>();
    static {
        // Each value is a comma-separated selector group, so one name hides every alternative
        // listed; "header" matches #header, .aui-header and .confluence-header with a single rule.
        PREDEFINED_ELEMENTS.put("header", "#header, .aui-header, .confluence-header");
        PREDEFINED_ELEMENTS.put("sidebar", "#sidebar, .ia-splitter-left, .confluence-sidebar");
        PREDEFINED_ELEMENTS.put("comments", "#comments-section, .comments-section, .page-comments");
        PREDEFINED_ELEMENTS.put("breadcrumb", "#breadcrumb-section, .aui-nav-breadcrumbs, .breadcrumbs");
        PREDEFINED_ELEMENTS.put("title", "#title-text, .page-title, h1.pagetitle");
        PREDEFINED_ELEMENTS.put("labels", "#labels-section, .labels-section, .page-metadata .labels");
        PREDEFINED_ELEMENTS.put("likes", "#likes-section, .likes-section, .like-button");
        PREDEFINED_ELEMENTS.put("metas", ".page-metadata, .content-metadata, .page-metadata-modification-info");
        PREDEFINED_ELEMENTS.put("confluence-logo", "#confluence-logo, .aui-header-logo, .logo");
        PREDEFINED_ELEMENTS.put("spaces", "#space-menu-link, .aui-nav-link[href*='spaces'], .spaces-menu");
        PREDEFINED_ELEMENTS.put("people", "#people-menu-link, .aui-nav-link[href*='people'], .people-menu");
        PREDEFINED_ELEMENTS.put("create-button", "#create-menu, .aui-nav-link[href*='create'], .create-menu");
        PREDEFINED_ELEMENTS.put("search", "#quick-search-query, .quick-search, .search-macro");
        PREDEFINED_ELEMENTS.put("help", "#help-menu-link, .aui-nav-link[href*='help'], .help-menu");
        PREDEFINED_ELEMENTS.put("admin", "#admin-menu-link, .aui-nav-link[href*='admin'], .admin-menu");
        PREDEFINED_ELEMENTS.put("notifications", "#notifications-menu-link, .notifications, .notifications-menu");
        PREDEFINED_ELEMENTS.put("profile", "#user-menu-link, .aui-nav-link[href*='profile'], .user-menu");
        PREDEFINED_ELEMENTS.put("edit-button", "#editPageLink, .edit-link, .page-toolbar .edit");
        PREDEFINED_ELEMENTS.put("favorite", "#action-favourite-page, .favourite-page, .page-toolbar .favourite");
        PREDEFINED_ELEMENTS.put("watch", "#action-watch-page, .watch-page, .page-toolbar .watch");
        PREDEFINED_ELEMENTS.put("share", "#action-share-page, .share-page, .page-toolbar .share");
        PREDEFINED_ELEMENTS.put("tools", "#action-menu-link, .page-tools, .page-toolbar .tools");
        PREDEFINED_ELEMENTS.put("inline-comment", ".inline-comment-marker, .inline-comments");
        PREDEFINED_ELEMENTS.put("jira-issue-link", ".jira-issue-link, .jira-issue");
    }

    public UIHideMacro(SettingsManager settingsManager, SpaceManager spaceManager, PluginSettingsFactory pluginSettingsFactory, UserManager userManager) {
        this.settingsManager = settingsManager;
        this.spaceManager = spaceManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userManager = userManager;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // All processing is inside one try so that any runtime failure reaches Confluence as a
        // MacroExecutionException instead of an unchecked error.
        try {
            log.info("UI Hide Macro executing with parameters: {}", parameters);
            
            // Get parameters
            String elements = parameters.get("elements");
            String cssSelectors = parameters.get("css_selectors");
            String scope = parameters.get("scope"); // page, space, global
            
            // Validate input
            if (StringUtils.isBlank(elements) && StringUtils.isBlank(cssSelectors)) {
                log.warn("UI Hide Macro called without elements or css_selectors parameters");
                return "<!-- UI Hide Macro: No elements or selectors specified -->";
            }
            
            // Build CSS rules
            StringBuilder cssRules = new StringBuilder();
            
            // Process predefined elements
            if (StringUtils.isNotBlank(elements)) {
                // Names are split on commas, so "header, Sidebar" yields "header" and " Sidebar",
                // and the next step normalises the second one to "sidebar".
                List<String> elementList = Arrays.asList(elements.split(","));
                for (String element : elementList) {
                    element = element.trim().toLowerCase();
                    // An unknown name is logged and skipped, and the remaining names are still
                    // processed.
                    String selector = PREDEFINED_ELEMENTS.get(element);
                    if (selector != null) {
                        // Each accepted group becomes its own rule that sets both display and
                        // visibility with !important, followed by a space that separates it from
                        // the next rule.
                        cssRules.append(selector).append(" { display: none !important; visibility: hidden !important; } ");
                        log.debug("Added hiding rule for predefined element: {}", element);
                    } else {
                        log.warn("Unknown predefined element: {}", element);
                    }
                }
            }
            
            // Process custom CSS selectors
            if (StringUtils.isNotBlank(cssSelectors)) {
                // Custom input is also split on commas, so "a, b" becomes two separate rules, each
                // checked on its own.
                String[] selectorArray = cssSelectors.split(",");
                for (String selector : selectorArray) {
                    selector = selector.trim();
                    // Empty pieces such as those from ",," or a trailing comma are dropped without
                    // a warning.
                    if (StringUtils.isNotBlank(selector)) {
                        // Basic CSS injection protection
                        if (isValidCSSSelector(selector)) {
                            cssRules.append(selector).append(" { display: none !important; visibility: hidden !important; } ");
                            log.debug("Added hiding rule for custom selector: {}", selector);
                        } else {
                            log.warn("Invalid CSS selector rejected: {}", selector);
                        }
                    }
                }
            }
            
            // Handle different scopes
            if (StringUtils.isNotBlank(scope) && !scope.equals("page")) {
                // Store configuration for space or global scope using global settings
                storeHidingConfiguration(scope, elements, cssSelectors, conversionContext);
            }
            
            // Generate the final HTML with CSS and JavaScript
            if (cssRules.length() > 0) {
                // Reached only if at least one rule was built; the scope storage above has already
                // run either way, so parameters are saved even when every entry was rejected.
                String output = generateHidingHTML(cssRules.toString());
                log.info("UI Hide Macro generated {} characters of CSS rules", cssRules.length());
                return output;
            } else {
                log.warn("UI Hide Macro: No valid elements or selectors specified");
                return "<!-- UI Hide Macro: No valid elements or selectors specified -->";
            }
            
        } catch (Exception e) {
            log.error("Error executing UI Hide Macro", e);
            // The original exception is kept as the cause and its message is added to the text
            // shown for the macro error.
            throw new MacroExecutionException("Error processing macro: " + e.getMessage(), e);
        }
    }

    /**
     * Rejects a selector whose lowercase form contains any of five listed substrings, and
     * otherwise accepts it only if every character is a letter, digit, whitespace or one of - _ #
     * . [ ] ( ) : , > + ~ * = " '. For example ".page-toolbar > .edit" passes, while
     * "div{color:red}" fails because braces are not in the allowed set.
     */
    private boolean isValidCSSSelector(String selector) {
        // Basic security check against CSS injection
        String lowerSelector = selector.toLowerCase();
        return !lowerSelector.contains("javascript:") && 
               !lowerSelector.contains("<script") &&
               !lowerSelector.contains("expression(") &&
               !lowerSelector.contains("@import") &&
               !lowerSelector.contains("url(") &&
               selector.matches("[a-zA-Z0-9\\s\\-_#\\.\\[\\]\\(\\):,>+~*=\\\"']+");
    }

    /**
     * Writes the raw macro parameters, not the generated CSS, as a two-entry map in global plugin
     * settings; errors are only logged, so a failed save never stops the macro from rendering.
     */
    private void storeHidingConfiguration(String scope, String elements, String cssSelectors, ConversionContext conversionContext) {
        try {
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            
            // Execute compares with "page" case-sensitively but this switch lowercases the scope,
            // so "Page" arrives here, matches no case, and nothing is stored.
            switch (scope.toLowerCase()) {
                case "space":
                    // Without a space key in the rendering context the space case stores nothing
                    // and logs nothing.
                    if (conversionContext.getSpaceKey() != null) {
                        // One entry per space, for example "ui-hide.space.DOC"; rendering the
                        // macro again in the same space replaces that entry.
                        String key = "ui-hide.space." + conversionContext.getSpaceKey();
                        Map<String, String> spaceConfig = new HashMap<>();
                        spaceConfig.put("elements", elements != null ? elements : "");
                        spaceConfig.put("css_selectors", cssSelectors != null ? cssSelectors : "");
                        pluginSettings.put(key, spaceConfig);
                        log.info("Stored space-level hiding configuration for space: {}", conversionContext.getSpaceKey());
                    }
                    break;
                    
                case "global":
                    // The user is read from the current thread instead of a request, which is the
                    // person viewing the page while the macro renders.
                    UserProfile user = userManager.getRemoteUser();
                    if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
                        log.warn("Global hiding configuration not stored: viewer is not a system administrator");
                        break;
                    }
                    String key = "ui-hide.global";
                    Map<String, String> globalConfig = new HashMap<>();
                    globalConfig.put("elements", elements != null ? elements : "");
                    globalConfig.put("css_selectors", cssSelectors != null ? cssSelectors : "");
                    // Overwrites the same key the admin servlet edits, so rendering a global-scope
                    // macro replaces whatever an administrator saved there.
                    pluginSettings.put(key, globalConfig);
                    log.info("Stored global hiding configuration");
                    break;
            }
        } catch (Exception e) {
            // Caught here so that a storage failure does not turn into a macro error through the
            // outer catch in execute.
            log.error("Error storing hiding configuration", e);
        }
    }

    /**
     * Concatenates the rules into a style block, an inline script and a hidden marker div, in that
     * order.
     */
    private String generateHidingHTML(String cssRules) {
        StringBuilder html = new StringBuilder();
        
        // Add CSS styles
        html.append("<style type=\"text/css\">");
        html.append("/* UI Hide Macro - Generated CSS Rules */");
        html.append(cssRules);
        html.append("</style>");
        
        // Add JavaScript that records the rules and injects them as another style element
        html.append("<script type=\"text/javascript\">");
        html.append("(function() {");
        // The registry object is created only once per page, so several macro instances on one
        // page add to the same rules array.
        html.append("  if (typeof window.UIHide === 'undefined') {");
        html.append("    window.UIHide = { rules: [] };");
        html.append("  }");
        // Single quotes are escaped so the rule text stays inside the JavaScript single-quoted
        // literal; selectors may contain quotes, since the filter allows them.
        html.append("  window.UIHide.rules.push('").append(cssRules.replace("'", "\\'")).append("');");
        html.append("  var style = document.createElement('style');");
        html.append("  style.type = 'text/css';");
        html.append("  style.innerHTML = '").append(cssRules.replace("'", "\\'")).append("';");
        html.append("  document.head.appendChild(style);");
        html.append("})();");
        html.append("</script>");
        
        // Add a hidden div to confirm macro is loaded
        html.append("<div id=\"ui-hide-macro-active\" style=\"display: none;\" data-version=\"1.0\" data-rules=\"").append(cssRules.length()).append("\"></div>");
        
        return html.toString();
    }

    /**
     * The scope is matched case-insensitively, and any other scope returns an empty map without
     * reading settings. A missing entry, a stored value that is not a Map, or an exception also
     * ends in an empty map, so callers never receive null.
     */
    public Map<String, String> getStoredConfiguration(String scope, String spaceKey) {
        try {
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            String key;
            
            switch (scope.toLowerCase()) {
                case "space":
                    key = "ui-hide.space." + spaceKey;
                    break;
                case "global":
                    key = "ui-hide.global";
                    break;
                default:
                    return new HashMap<>();
            }
            
            Object config = pluginSettings.get(key);
            if (config instanceof Map) {
                return (Map<String, String>) config;
            }
        } catch (Exception e) {
            log.error("Error retrieving stored configuration", e);
        }
        return new HashMap<>();
    }

    /**
     * The macro takes no body, so the body argument of execute is not used.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    /**
     * BLOCK output makes Confluence place the generated style, script and div as a block-level
     * element instead of inside running text.
     */
    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
