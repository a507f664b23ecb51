// Stand-in for Confluence's space service: the plug-in takes it but calls nothing on it.
package com.atlassian.confluence.spaces;

public interface SpaceManager {
}
