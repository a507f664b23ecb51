// Stand-in for SAL's user profile: only what this plug-in uses.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();
}
