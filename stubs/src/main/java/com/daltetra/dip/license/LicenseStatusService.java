// Stand-in for the platform's licence status service interface and its status model.
package com.daltetra.dip.license;

import com.daltetra.dip.utils.Params;

public interface LicenseStatusService {
    class LicensingStatus {
        /** A licence is installed, verified, and not expired. */
        public boolean hasLicense;
        public boolean valid;
        public boolean expired;
        public long expiresOn;
        public boolean community;
        public boolean ceEntrepriseTrial;
        public String invalidMessage;
        public String refreshStatusMessage;
        public License.LicenseContent licenseContent;
        public License.Sublicense sublicense;
        public Params properties;
    }

    LicensingStatus getLicensingStatus();
}
