// Stand-in for the platform's user account view (implemented by UsersDAO.User).
package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.List;

public interface DkuUser {
    String getLogin();

    String getDisplayName();

    String getEmail();

    String getUserProfile();

    UserSourceType getUserSourceType();

    List<String> getGroups();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
