// Stand-in Confluence: loads the plug-in from its atlassian-plugin.xml, hands its modules
// plain stand-ins for the host's services, and serves its servlets and macros over HTTP.
// Sign-in is not checked: the user is the name in an HTTP Basic header, and "admin" is the system administrator.
package standin;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInConfluence {
    public final Map<Class<?>, Object> services = new HashMap<>();
    public final Map<String, Macro> macros = new HashMap<>();
    private final ServletContextHandler context = new ServletContextHandler();
    private final ThreadLocal<HttpServletRequest> pageRequest = new ThreadLocal<>();
    private Server server;

    public static void main(String[] args) throws Exception {
        StandInConfluence host = new StandInConfluence();
        int port = host.start(Integer.getInteger("port", 8090));
        System.out.println("Stand-in Confluence on http://localhost:" + port);
        host.server.join();
    }

    public StandInConfluence() throws Exception {
        // Settings live only in this in-memory map and vanish with the host object, unlike
        // Confluence, which keeps plug-in settings in its database.
        Map<String, Object> store = new ConcurrentHashMap<>();
        PluginSettings settings = new PluginSettings() {
            public Object get(String key) {
                return store.get(key);
            }

            public Object put(String key, Object value) {
                return store.put(key, value);
            }
        };
        services.put(PluginSettingsFactory.class, (PluginSettingsFactory) () -> settings);
        services.put(UserManager.class, new UserManager() {
            public UserProfile getRemoteUser() {
                // The no-argument lookup only finds a user while showPage runs a macro and gives
                // null inside plug-in servlets, unlike SAL in Confluence, which returns the
                // signed-in user of the current request.
                return pageRequest.get() == null ? null : getRemoteUser(pageRequest.get());
            }

            public UserProfile getRemoteUser(HttpServletRequest request) {
                String auth = request.getHeader("Authorization");
                if (auth == null || !auth.startsWith("Basic ")) {
                    return null;
                }
                String name = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
                return new UserProfile() {
                    public UserKey getUserKey() {
                        return new UserKey(name);
                    }

                    public String getUsername() {
                        return name;
                    }
                };
            }

            public boolean isSystemAdmin(UserKey userKey) {
                return userKey != null && "admin".equals(userKey.getStringValue());
            }
        });
        services.put(LoginUriProvider.class, (LoginUriProvider) returnUri ->
            returnUri.resolve("/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8)));
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        services.put(TemplateRenderer.class, (TemplateRenderer) (template, values, writer) ->
            velocity.getTemplate(template, "UTF-8").merge(new VelocityContext(values), writer));
        services.put(SettingsManager.class, new SettingsManager() { });
        services.put(SpaceManager.class, new SpaceManager() { });
        loadPlugin();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                showPage(request, response);
            }
        }), "/display/*");
    }

    private void loadPlugin() throws Exception {
        Element plugin;
        try (InputStream in = StandInConfluence.class.getResourceAsStream("/atlassian-plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        NodeList components = plugin.getElementsByTagName("component");
        for (int i = 0; i < components.getLength(); i++) {
            Element component = (Element) components.item(i);
            Object instance = create(component.getAttribute("class"));
            NodeList exported = component.getElementsByTagName("interface");
            for (int j = 0; j < exported.getLength(); j++) {
                services.put(Class.forName(exported.item(j).getTextContent().trim()), instance);
            }
        }
        NodeList servlets = plugin.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            String pattern = servlet.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
            context.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))), "/plugins/servlet" + pattern);
        }
        NodeList xhtmlMacros = plugin.getElementsByTagName("xhtml-macro");
        for (int i = 0; i < xhtmlMacros.getLength(); i++) {
            Element macro = (Element) xhtmlMacros.item(i);
            macros.put(macro.getAttribute("name"), (Macro) create(macro.getAttribute("class")));
        }
    }

    private Object create(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = services.get(types[i]);
            if (args[i] == null) {
                throw new IllegalStateException(className + " needs " + types[i].getName() + ", which the host does not have");
            }
        }
        return constructor.newInstance(args);
    }

    // GET /display/{SPACEKEY}/{MACRO}?param=value: a page holding that macro's output.
    private void showPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = String.valueOf(request.getPathInfo()).split("/");
        Macro macro = path.length == 3 ? macros.get(path[2]) : null;
        if (macro == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such macro");
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
        pageRequest.set(request);
        try {
            String body = macro.execute(parameters, "", () -> path[1]);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write("<html><head><title>" + path[1] + "</title></head><body>" + body + "</body></html>");
        } catch (MacroExecutionException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            pageRequest.remove();
        }
    }

    public int start(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
