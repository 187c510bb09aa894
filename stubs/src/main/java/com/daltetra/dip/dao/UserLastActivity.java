// Stand-in for the platform's record of a user's last login and session activity (epoch ms, 0 = never).
package com.daltetra.dip.dao;

public class UserLastActivity {
    public String login;
    public long lastSuccessfulLogin;
    public long lastFailedLogin;
    public long lastSessionActivity;

    public UserLastActivity() {
    }

    public UserLastActivity(String login) {
        this.login = login;
    }
}
