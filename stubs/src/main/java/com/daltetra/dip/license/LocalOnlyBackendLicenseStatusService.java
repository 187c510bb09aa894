// Stand-in for the platform's licence status from the local file config/license.json (verified with LicenseUtils, so never valid here).
package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class LocalOnlyBackendLicenseStatusService implements LicenseStatusService {
    private static final Logger logger = Logger.getLogger("dku.licensing");

    protected File getLicenseFile() {
        String home = System.getProperty("DIP_HOME");
        if (home == null) home = System.getenv("DIP_HOME");
        if (home == null) throw new IllegalStateException("DIP_HOME is not set");
        return new File(new File(home, "config"), "license.json");
    }

    @Override
    public LicensingStatus getLicensingStatus() {
        return getLocalFile();
    }

    /** Status of the licence in config/license.json. */
    protected LicensingStatus getLocalFile() {
        LicensingStatus ls = new LicensingStatus();
        File f = getLicenseFile();
        if (!f.isFile()) {
            ls.invalidMessage = "This Studio does not have a license.";
            return ls;
        }
        License lic;
        try {
            lic = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), License.class);
        } catch (Exception e) {
            logger.warn("Failed to read license file", e);
            ls.invalidMessage = "Failed to parse license file. Please check logs.";
            return ls;
        }
        try {
            LicenseUtils.verify(lic);
            ls.valid = true;
        } catch (Exception e) {
            logger.info("Validation failed: " + e.getMessage());
            ls.invalidMessage = e.getMessage();
            return ls;
        }
        ls.licenseContent = lic.content;
        ls.sublicense = lic.sublicense;
        ls.properties = lic.content.properties != null ? new Params(lic.content.properties) : new Params();
        checkExpiration(ls);
        checkNodeLocking(ls);
        return ls;
    }

    /** Sets expiresOn/expired from the content; a valid, unexpired licence is the only case where hasLicense is set. */
    protected void checkExpiration(LicensingStatus ls) {
        ls.hasLicense = false;
        if (!ls.valid || ls.licenseContent == null) return;
        ls.community = ls.licenseContent.community;
        ls.expiresOn = ls.licenseContent.expiresOn;
        ls.expired = ls.expiresOn > 0 && ls.expiresOn < System.currentTimeMillis();
        if (ls.expired) {
            ls.valid = false;
            ls.invalidMessage = "License has expired";
            return;
        }
        ls.hasLicense = true;
    }

    /** Invalidates the licence if this node is not among its allowed nodes. */
    protected void checkNodeLocking(LicensingStatus ls) {
        if (ls.licenseContent != null && !LicenseUtils.verifyNode(ls.licenseContent.allowedNodes)) {
            ls.valid = false;
            ls.hasLicense = false;
            ls.invalidMessage = "This license is not valid on this node";
        }
    }
}
