// Stand-in for the platform's global HTTP proxy settings (part of general settings), with password encryption.
package com.daltetra.dip;

import com.daltetra.dip.security.PasswordEncryptionService;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxySettings {
    public String host;
    public int port;
    public String username;
    public String password;

    public boolean hasProxy() {
        return host != null && !host.isBlank() && port > 0;
    }

    /** The java.net proxy for these settings, Proxy.NO_PROXY if none is set. */
    public Proxy getProxy() {
        if (!hasProxy()) return Proxy.NO_PROXY;
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public ProxySettings deepCopy() {
        ProxySettings ret = new ProxySettings();
        ret.host = host;
        ret.port = port;
        ret.username = username;
        ret.password = password;
        return ret;
    }

    public void encryptFields(PasswordEncryptionService service) {
        if (password != null && !password.isEmpty() && !service.isEncrypted(password)) {
            password = service.encrypt(password);
        }
    }

    public void decryptFields(PasswordEncryptionService service) {
        if (password != null) password = service.decryptIfEncrypted(password);
    }
}
