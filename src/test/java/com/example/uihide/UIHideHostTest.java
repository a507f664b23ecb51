package com.example.uihide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.uihide.api.MyPluginComponent;
import com.example.uihide.macro.UIHideMacro;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInConfluence;

public class UIHideHostTest {
    private static final String ADMIN_PATH = "/plugins/servlet/ui-hide-global-admin";
    private static StandInConfluence host;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        host = new StandInConfluence();
        base = "http://localhost:" + host.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    private static HttpURLConnection request(String method, String path, String user, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed so the tests can assert the 302 and its Location header
        // themselves.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (user != null) {
            // The host never checks the password; it splits "admin:secret" at the first colon and
            // keeps "admin".
            String credentials = Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        // The form is written as the request body, so a POST reaches the servlet's form
        // parameters; a null user sends no header and the host sees nobody.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // Asserting 200 first makes a redirect or error fail here with the status, instead of
        // later as missing text.
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> stored(String scope, String spaceKey) {
        // Reads through the macro instance the host built, bypassing HTTP; the global scope takes
        // a null space key.
        return ((UIHideMacro) host.macros.get("ui-hide")).getStoredConfiguration(scope, spaceKey);
    }

    @Test
    public void adminSavesAndSeesGlobalChoice() throws Exception {
        // "header%2Clikes" decodes to "header,likes", the exact value the page must show back.
        HttpURLConnection save = request("POST", ADMIN_PATH, "admin", "elements=header%2Clikes&css_selectors=.banner");
        assertEquals(302, save.getResponseCode());
        assertEquals(base + ADMIN_PATH + "?updated=true", save.getHeaderField("Location"));
        String page = body(request("GET", ADMIN_PATH, "admin", null));
        assertTrue(page.contains("action=\"" + base + ADMIN_PATH + "\""));
        assertTrue(page.contains("name=\"elements\" value=\"header,likes\""));
        assertTrue(page.contains("name=\"css_selectors\" value=\".banner\""));
        // The page also lists the known element keys with their labels.
        assertTrue(page.contains("<li>jira-issue-link: JIRA issue links</li>"));
    }

    @Test
    public void othersAreSentToLoginAndChangeNothing() throws Exception {
        // Another test may already have stored a global value, so this snapshot is the baseline.
        Map<String, String> before = stored("global", null);
        for (String user : new String[] {null, "bob"}) {
            for (String method : new String[] {"GET", "POST"}) {
                // The POST carries a form that would change the global elements if it were
                // accepted.
                HttpURLConnection connection = request(method, ADMIN_PATH, user, method.equals("POST") ? "elements=title" : null);
                assertEquals(302, connection.getResponseCode());
                assertEquals(base + "/login.action?os_destination=" + URLEncoder.encode(base + ADMIN_PATH, StandardCharsets.UTF_8),
                    connection.getHeaderField("Location"));
            }
        }
        assertEquals(before, stored("global", null));
    }

    @Test
    public void pagesStoreSpaceChoicesAndOnlyAdminsStoreGlobal() throws Exception {
        String page = body(request("GET", "/display/DEMO/ui-hide?elements=comments&scope=space", null, null));
        assertTrue(page.contains("#comments-section, .comments-section, .page-comments { display: none"));
        Map<String, String> before = stored("global", null);
        for (String user : new String[] {null, "bob"}) {
            // Anonymous and non-admin users still get the hiding CSS on the page, even though the
            // global store must not change.
            assertTrue(body(request("GET", "/display/DEMO/ui-hide?elements=likes&scope=global", user, null)).contains(".like-button {"));
        }
        assertEquals(before, stored("global", null));
        body(request("GET", "/display/DEMO/ui-hide?elements=title&css_selectors=.nav&scope=global", "admin", null));
        // The earlier anonymous space save survives the later global save.
        assertEquals("comments", stored("space", "DEMO").get("elements"));
        assertEquals(".nav", stored("global", null).get("css_selectors"));
        // The admin page shows the value the macro saved, proving both read the same store.
        assertTrue(body(request("GET", ADMIN_PATH, "admin", null)).contains("name=\"elements\" value=\"title\""));
    }

    @Test
    public void exportsComponent() {
        // The host registers a component under each interface its plugin entry names.
        assertEquals("myPluginComponent", ((MyPluginComponent) host.services.get(MyPluginComponent.class)).getName());
    }
}
