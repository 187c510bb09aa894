// Stand-in for the platform's SSO settings (SAML / OpenID / SPNEGO); fields kept, the protocols themselves are not available here.
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

public class SSOSettings {
    public enum SSOProtocol {
        SAML, OPENID, SPNEGO
    }

    /** Rewrites a login given by the identity provider: regex ruleFrom replaced by mappingTo. */
    public static class RemappingRule {
        public String ruleFrom;
        public String mappingTo;
    }

    public static class SAMLSPParams {
        public String entityId;
        public String acsURL;
        public String keystoreFile;
        public String keystorePassword;
        public String keyAlias;
        public String loginAttribute;
    }

    public static class OpenIDParams {
        public String clientId;
        public String clientSecret;
        public String scope = "openid profile email";
        public String issuer;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String jwksUri;
        public String claimKeyIdentifier = "sub";
        public boolean usePKCE = true;

        public void encryptFields(PasswordEncryptionService pes) {
            clientSecret = encryptIfNeeded(pes, clientSecret);
        }
    }

    public boolean enabled = false;
    public SSOProtocol protocol = SSOProtocol.SAML;
    public boolean autoProvisionUsersAtLoginTime = false;
    public String samlIDPMetadata;
    public SAMLSPParams samlSPParams = new SAMLSPParams();
    public OpenIDParams openIDParams = new OpenIDParams();
    public String spnegoPrincipal;
    public String spnegoKeytab;
    public List<RemappingRule> remappingRules = new ArrayList<>();

    static String encryptIfNeeded(PasswordEncryptionService pes, String v) {
        if (v == null || v.isEmpty() || pes == null || pes.isEncrypted(v)) return v;
        return pes.encrypt(v);
    }

    public void encryptFields(PasswordEncryptionService pes) {
        if (samlSPParams != null) samlSPParams.keystorePassword = encryptIfNeeded(pes, samlSPParams.keystorePassword);
    }
}
