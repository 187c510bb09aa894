// Stand-in for the platform's proxy helper: a JVM Authenticator answering proxy challenges from the current settings.
package com.daltetra.dip.util;

import com.daltetra.dip.ProxySettings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.function.Supplier;

public class ProxyUtils {
    /**
     * Installs a default Authenticator that, for proxy challenges only, answers with the user and
     * password of the settings given by the supplier (read again at every challenge).
     */
    public static void registerProxyAuthenticator(Supplier<ProxySettings> settingsSupplier) {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY) return null;
                ProxySettings s = settingsSupplier.get();
                if (s == null || !s.hasProxy() || s.username == null || s.username.isEmpty()) return null;
                if (!getRequestingHost().equalsIgnoreCase(s.host) || getRequestingPort() != s.port) return null;
                return new PasswordAuthentication(s.username, s.password == null ? new char[0] : s.password.toCharArray());
            }
        });
    }
}
