// Stand-in for Confluence's rendering context: only what this plug-in uses.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
    String getSpaceKey();
}
