/*
 * Builds a snapshot of this node's runtime details for the UI: paths, host, port, identifiers,
 * license, product, OS, Java and Python versions. Hostname, port, license fields and the Python
 * version are each guarded separately, so a failure there stores a fallback or error text in that
 * one field and the rest of the snapshot is still returned.
 */
package com.daltetra.gh.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.GovernServerMain;
import com.daltetra.j2ts.annotations.UIModel;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstanceInfoService {
	@Autowired
	private LicenseStatusService licenseStatusService;

	
	@UIModel
	public static class InstanceInfo {
		public long dssStartupTimestamp;
		public String dataDirPath;
		public String installDirPath;
		public String nodeType;
		public String hostname;
		public String basePort;
		public String nodeId;
		public String nodeName;
		public String installId;
		public String dipInstanceId;
		public String licenseInstanceId;
		public String licenseId;
		public String dssVersion;
		public String os;
		public String osVersion;
		public String javaVendor;
		public String javaVersion;
		public String basePythonInterpreter;
	}
	
	public InstanceInfo get(boolean isAdmin) {
		InstanceInfo ret = new InstanceInfo();

		ret.dssStartupTimestamp = GovernServerMain.BACKEND_STARTUP_TIME;
		ret.dataDirPath = ApplicationConfigurator.getBaseFolder();
		ret.installDirPath = ApplicationConfigurator.getInstallFolder();

		try {
			ret.hostname = InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			// The error text takes the hostname's place, so this field may hold a message rather
			// than a host name.
			ret.hostname = "Failed to compute: " + ExceptionUtils.getMessageWithCauses(e);
		}

		try {
			ret.basePort = DKUApp.getIniValue("server", "port");
		} catch(Exception e) {
			ret.basePort = "Failed to read install.ini:" + ExceptionUtils.getMessageWithCauses(e);
		}
		ret.nodeType = "GOVERN";
		ret.nodeId = DKUApp.getNodeId();
		ret.nodeName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;
		ret.installId = DKUApp.getInstallId();
		ret.dipInstanceId = DKUApp.dipInstanceId();

		// The status fetch sits outside the try; only reading its fields is guarded, so a failing
		// fetch propagates to the caller.
		LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
		try {
			if (!ls.hasLicense) {
				ret.licenseId = "NOLIC";
				ret.licenseInstanceId = "NOLIC";
			} else {
				ret.licenseId = ls.licenseContent.licenseId;
				ret.licenseInstanceId = ls.licenseContent.instanceId;
			}
		} catch(Throwable t) {
			ret.licenseId = "ERR";
			ret.licenseInstanceId = "ERR";
		}

		ret.dssVersion = DKUApp.getDSSVersion().product_version;
		// DKUDISTRIB is split at the first space: "centos 7.9" gives os "centos" and osVersion
		// "7.9".
		if (System.getenv("DKUDISTRIB") != null) {
			String distrib = System.getenv("DKUDISTRIB");
			ret.os = StringUtils.split(distrib, ' ')[0];
			ret.osVersion = distrib.substring(ret.os.length()+1);
		} else {
			ret.os = "unknown";
			ret.osVersion = "unknown";
		}

		ret.javaVendor = System.getProperty("java.vendor");
		ret.javaVersion = System.getProperty("java.version");

		ProcessBuilder pb = new ProcessBuilder();
		// Runs the interpreter named by DKUPYTHONBIN to print sys.version; the process output,
		// decoded as UTF-8, becomes the field, and any failure stores an error text instead.
		pb.command(System.getenv("DKUPYTHONBIN"), "-c", "import sys;print(sys.version)");
		try {
			ret.basePythonInterpreter = new String(DKUtils.execAndGetOutput(pb), StandardCharsets.UTF_8);
		} catch(Exception e) {
			ret.basePythonInterpreter = "Failed to get python interpreter: " + ExceptionUtils.getMessageWithCauses(e);
		}

		return ret;
	}

}
