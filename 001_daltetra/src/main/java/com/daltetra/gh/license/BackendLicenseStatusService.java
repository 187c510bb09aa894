/*
 * Answers license status requests according to the licensing mode from ApplicationConfigurator. In
 * connected on-premise mode, a background thread checks every minute and pulls a license from
 * RemoteLicenseService into config/license.json when needed. Status reads parse that file again
 * only when its modification time changes. SaaS mode fetches the license from SAASInstanceService
 * and caches it for an hour, and disconnected mode uses the inherited getLocalFile. cachedLicense
 * and cachedTS are touched only inside the synchronized getLicensingStatus path.
 */
package com.daltetra.gh.license;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.license.LocalOnlyBackendLicenseStatusService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.services.licensing.RemoteLicenseService;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;

import java.io.File;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendLicenseStatusService extends LocalOnlyBackendLicenseStatusService
{

    /**
     * In SaaS mode cachedTS holds the fetch time, and in connected mode the license file's
     * modification time.
     */
    private License cachedLicense;
    private long cachedTS;
    public static final long SAAS_LICENSE_CACHE_TIME = 60 * 60 * 1000l; // 1 hour

    @Autowired
    private SAASInstanceService saasIService;

    @Autowired
    private RemoteLicenseService remoteLicenseService;

    /**
     * Only connected on-premise mode starts the refresh thread; the other modes read on demand.
     */
    @PostConstruct
    public void start()
    {
        logger.debug("Init License service");
        switch (ApplicationConfigurator.getLicensingMode()) {
        case ON_PREMISE_CONNECTED:
            new ConnectedRefreshThread().start();
            break;
        default:
            break;
        }
        logger.debug("Done init License service");
    }

    class ConnectedRefreshThread extends Thread
    {
        public void run()
        {
            // Loops forever with a 60-second sleep after each pass, and logs any exception so that
            // one failed check does not end the thread.
            while (true) {
                try {
                    LicenseStatusService.LicensingStatus ls = getLicensingStatus();
                    // The window is 15*24*3600*1000 = 1,296,000,000 ms, or 15 days, so a license
                    // expiring 10 days from now is refreshed. An expiresOn of 0 or below skips the
                    // date test, which leaves only the valid and expired flags to trigger a
                    // refresh.
                    long refreshIfExpiresBefore = System.currentTimeMillis() + 15 * 24 * 3600 * 1000l;
                    if (!ls.valid || ls.expired || (ls.expiresOn > 0 && ls.expiresOn < refreshIfExpiresBefore)) {
                        logger.info("Need to refresh the license");
                        refreshLicenseNow();
                    } else {
                        logger.info("Don't need to refresh the license");
                    }
                } catch (Exception e) {
                    logger.error("Refresh thread error", e);
                }

                DKUtils.unsafeSleep(60000);
            }
        }
    }

    /**
     * On success the status file is deleted so that an old error stops showing. On failure the
     * message is written there instead, and getConnected later reads it into refreshStatusMessage.
     * getConnected may call this while it already holds the same lock.
     */
    protected synchronized void refreshLicenseNow()
    {
        try {
            License lic = remoteLicenseService.getLicense();
            JSON.prettyToFile(lic, ApplicationConfigurator.getFile("config/license.json"));
            DKUFileUtils.forceDelete(ApplicationConfigurator.getFile("config/license-status.txt"));
        } catch (Exception e) {
            logger.error("Failed to refresh license",  e);
            try {
                DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("config/license-status.txt"), "Failed to refresh license : " + e.getMessage());
            } catch (Exception e2) {
                logger.error("And also failed to report it", e2);
            }
        }
    }

    @Override
    public synchronized LicenseStatusService.LicensingStatus getLicensingStatus()
    {
        switch (ApplicationConfigurator.getLicensingMode()) {
        case ON_PREMISE_CONNECTED:
            return getConnected();
        case NONE:
            throw new Error("unreachable");
        case SAAS:
            return getSAAS();
        case ON_PREMISE_DISCONNECTED:
            return getLocalFile();
        default:
            throw new Error();
        }
    }

    private LicenseStatusService.LicensingStatus getSAAS()
    {
        LicenseStatusService.LicensingStatus ls = new LicenseStatusService.LicensingStatus();

        // Fetches again when nothing is cached or the cache is older than 3,600,000 ms. For
        // example, a call made 3,600,001 ms after caching fetches again. A failed fetch leaves
        // cachedTS unchanged, so the next call retries.
        if (cachedLicense == null || (System.currentTimeMillis() - cachedTS) > SAAS_LICENSE_CACHE_TIME) {
            logger.info("Need to refresh cached license status");
            try {
                cachedLicense = saasIService.getLicense();
                cachedTS = System.currentTimeMillis();
            } catch (Exception e) {
                logger.error("Failed to get license from SAAS Service", e);
                ls.hasLicense = false;
                ls.invalidMessage = "Failed to retrieve license details. Please contact Daltetra.";
                return ls;
            }
		}

		try {
		    LicenseUtils.verify(cachedLicense);
            ls.valid = true;
        } catch (Exception e) {
            logger.info("Validation failed", e);
            ls.invalidMessage = e.getMessage();
            return ls;
        }

        // Callers get a JSON.deepCopy of the content rather than the cached object, and null
        // properties become an empty Params.
        ls.licenseContent = JSON.deepCopy(cachedLicense.content);
        ls.sublicense = cachedLicense.sublicense;
        if (ls.licenseContent.properties != null) {
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }

        checkExpiration(ls);
        if (ls.expired) {
            cachedLicense = null; // force refresh next time
        }

        return ls;
    }

    private LicenseStatusService.LicensingStatus getConnected()
    {
        LicenseStatusService.LicensingStatus ls = new LicenseStatusService.LicensingStatus();

        // A missing license file triggers an immediate refresh before the status file is read, so
        // a failure of that refresh is reported in this same call.
        File f = new File(ApplicationConfigurator.getBaseFolderF(), "config/license.json");
        if (!f.isFile()) {
            refreshLicenseNow();
        }
        File statusFile = new File(ApplicationConfigurator.getBaseFolderF(), "config/license-status.txt");
        if (statusFile.exists()) {
            try {
                ls.refreshStatusMessage = DKUFileUtils.readFileToStringUTF8(statusFile);
            } catch (Exception e) {
                logger.error("Failed to read status message", e);
            }
        }

        // Checked again because the refresh above may have failed to create the file.
        if (!f.isFile()) {
            ls.invalidMessage = "This Studio does not have a license.";
            return ls;
        }

        long ts = f.lastModified();
        // A new modification time, such as after refreshLicenseNow rewrote the file, causes a
        // reparse. A parse error keeps the previous cachedLicense and cachedTS, so the next call
        // tries again.
        if (ts != cachedTS) {
            try {
                cachedLicense = JSON.parseFile(f, License.class);
                cachedTS = ts;
            } catch (Exception e) {
                logger.warn("Failed to read license file", e);
                ls.invalidMessage = "Failed to parse license file. Please check logs.";
                return ls;
            }
        }
        try {
            LicenseUtils.verify(cachedLicense);
            ls.valid = true;
        } catch (Exception e) {
            logger.info("Validation failed", e);
            ls.invalidMessage = e.getMessage();
            return ls;
        }

        ls.licenseContent = JSON.deepCopy(cachedLicense.content);
        ls.sublicense = cachedLicense.sublicense;
        if (ls.licenseContent.properties != null) {
            ls.properties = new Params(ls.licenseContent.properties);
        } else {
            ls.properties = new Params();
        }

        // Unlike the SaaS path, this path also applies checkNodeLocking, and it never drops an
        // expired license from the cache: only a new file replaces it.
        checkExpiration(ls);
        checkNodeLocking(ls);

        return ls;
    }

	private static Logger logger = Logger.getLogger("dku.licensing");
}
