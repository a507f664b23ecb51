/*
 * Runs the macro directly, with null for all four constructor services, to check the style block
 * it builds from element names and custom selectors and the HTML comment it returns for blank or
 * rejected input.
 */
package com.example.uihide.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UIHideMacroTest {
    private final UIHideMacro macro = new UIHideMacro(null, null, null, null);

    private String run(String elements, String cssSelectors) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("elements", elements);
        parameters.put("css_selectors", cssSelectors);
        // The conversion context supplies only the space key, here "DEMO".
        return macro.execute(parameters, "", () -> "DEMO");
    }

    @Test
    public void hidesPredefinedElementsAndSelectors() throws Exception {
        // The space after the comma and the capital in "Sidebar" must still match the sidebar
        // rule.
        String html = run("header, Sidebar", ".my-banner");
        String style = html.substring(html.indexOf("<style"), html.indexOf("</style>"));
        assertTrue(style.contains("#header, .aui-header, .confluence-header { display: none !important;"));
        assertTrue(style.contains("#sidebar, .ia-splitter-left, .confluence-sidebar { display: none !important;"));
        assertTrue(style.contains(".my-banner { display: none !important;"));
    }

    @Test
    public void reportsMissingAndInvalidInput() throws Exception {
        assertEquals("<!-- UI Hide Macro: No elements or selectors specified -->", run(" ", null));
        // Neither "footer" nor either selector yields a rule, so the result is the "No valid"
        // comment rather than the "No elements" one.
        assertEquals("<!-- UI Hide Macro: No valid elements or selectors specified -->",
            run("footer", ".a{background:url(x)}, div<script"));
    }
}
