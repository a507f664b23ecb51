/*
 * Serves the admin page for the site-wide hiding configuration, which is stored in global plugin
 * settings under "ui-hide.global" as a map with "elements" and "css_selectors" entries. GET reads
 * that map and renders a Velocity template with the two current values and the list of predefined
 * element names. POST overwrites both values from the form and redirects back to the GET page.
 * Both handlers first require a logged-in system administrator and send anyone else to the login
 * page. UIHideMacro writes and reads the same key in the same map shape.
 */
package com.example.uihide.admin;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIHideGlobalAdminServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(UIHideGlobalAdminServlet.class);
    
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    
    /**
     * All four services arrive through the constructor and are only read afterwards, so one
     * servlet instance serves concurrent requests without sharing mutable state.
     */
    public UIHideGlobalAdminServlet(UserManager userManager, 
                                  LoginUriProvider loginUriProvider,
                                  TemplateRenderer templateRenderer,
                                  PluginSettingsFactory pluginSettingsFactory) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Builds the template context from stored settings on every request, so changes made by POST
     * or by the macro's global scope show up on the next load.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        log.info("UI Hide Global Admin servlet accessed");
        
        UserProfile user = userManager.getRemoteUser(request);
        // A null profile means an anonymous request; a logged-in user who is not a system admin is
        // also sent to login rather than given an error page.
        if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
            log.warn("Unauthorized access attempt to UI Hide admin interface");
            redirectToLogin(request, response);
            return;
        }

        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", getBaseUrl(request));
        
        // Get current global configuration
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // The stored value can be absent or of another type, so anything that is not a Map leaves
        // the empty default in place and both fields render as blank.
        Object globalConfig = pluginSettings.get("ui-hide.global");
        Map<String, String> config = new HashMap<>();
        if (globalConfig instanceof Map) {
            config = (Map<String, String>) globalConfig;
        }
        
        // Null values become "" so the template always gets a string, both when nothing has been
        // saved yet and when only one field was saved.
        context.put("elements", config.get("elements") != null ? config.get("elements") : "");
        context.put("cssSelectors", config.get("css_selectors") != null ? config.get("css_selectors") : "");
        // Supplies the names and labels shown as choices; they are keys the macro can translate
        // into selectors.
        context.put("predefinedElements", getPredefinedElementsList());

        // The content type and charset have to be set before getWriter is called, or the writer
        // would not use UTF-8.
        response.setContentType("text/html;charset=utf-8");
        try {
            templateRenderer.render("templates/admin/ui-hide-global-admin.vm", context, response.getWriter());
            log.info("UI Hide admin interface rendered successfully");
        } catch (Exception e) {
            log.error("Error rendering UI Hide admin template", e);
            response.getWriter().write("<h1>UI Hide Configuration</h1><p>Error loading admin interface. Please check logs.</p>");
        }
    }

    /**
     * Saves the form and then redirects instead of rendering, so refreshing the result page does
     * not resubmit the form.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        log.info("UI Hide Global Admin configuration update requested");
        
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
            log.warn("Unauthorized configuration update attempt");
            redirectToLogin(request, response);
            return;
        }

        // Get form data
        String elements = request.getParameter("elements");
        String cssSelectors = request.getParameter("css_selectors");
        
        // Store configuration
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        Map<String, String> config = new HashMap<>();
        // A missing form field is stored as "", so a POST without one of the fields clears that
        // part of the configuration.
        config.put("elements", elements != null ? elements : "");
        config.put("css_selectors", cssSelectors != null ? cssSelectors : "");
        
        // Replaces the whole map under the global key, including any value the macro stored there
        // with scope=global.
        pluginSettings.put("ui-hide.global", config);
        log.info("Global UI hiding configuration updated by user: {} - Elements: {}, CSS Selectors: {}", 
            user.getUsername(), elements, cssSelectors);
        
        // The updated=true query parameter reaches the GET handler, which only renders the
        // template; the flag is not read in this class.
        response.sendRedirect(getBaseUrl(request) + "/plugins/servlet/ui-hide-global-admin?updated=true");
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The login URI carries the current request's URL, so after logging in the user comes back
        // to this admin page.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the full URL the user requested, including the query string, for use as the return
     * address after login.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    private String getBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    }

    /**
     * Uses the same keys as the macro's PREDEFINED_ELEMENTS table, with readable labels instead of
     * selectors; a HashMap does not keep the order of insertion.
     */
    private Map<String, String> getPredefinedElementsList() {
        Map<String, String> elements = new HashMap<>();
        
        // Core Confluence elements (matching our macro)
        elements.put("header", "Main header bar");
        elements.put("sidebar", "Left sidebar navigation");
        elements.put("comments", "Comments section");
        elements.put("breadcrumb", "Breadcrumb navigation");
        elements.put("title", "Page title");
        elements.put("labels", "Page labels");
        elements.put("likes", "Page likes");
        elements.put("metas", "Page metadata");
        elements.put("confluence-logo", "Confluence logo");
        elements.put("spaces", "Spaces menu");
        elements.put("people", "People menu");
        elements.put("create-button", "Create button");
        elements.put("search", "Search box");
        elements.put("help", "Help menu");
        elements.put("admin", "Admin menu");
        elements.put("notifications", "Notifications menu");
        elements.put("profile", "User profile menu");
        elements.put("edit-button", "Edit page button");
        elements.put("favorite", "Favorite button");
        elements.put("watch", "Watch button");
        elements.put("share", "Share button");
        elements.put("tools", "Tools menu");
        elements.put("inline-comment", "Inline comments");
        elements.put("jira-issue-link", "JIRA issue links");
        
        return elements;
    }
}
