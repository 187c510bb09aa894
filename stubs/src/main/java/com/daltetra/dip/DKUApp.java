// Stand-in for the platform's application context: data/install folders, dip.properties settings, version, flags.
package com.daltetra.dip;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.utils.Params;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Data folder from DIP_HOME, install folder from DKUINSTALLDIR; settings (properties and dku.*
 * params) from the Java properties file $DIP_HOME/dip.properties, read once.
 */
public class DKUApp {
    /** Version of the last schema migration this build knows. */
    public static final String CONF_VERSION = "14430";

    public enum LicensingMode {
        ON_PREMISE_CONNECTED, ON_PREMISE_DISCONNECTED, SAAS, NONE
    }

    public static class DSSVersion {
        public String product_version;
        public String product_commitid;
        public String conf_version;

        @Override
        public String toString() {
            return product_version + " (conf " + conf_version + ")";
        }
    }

    private static File baseFolder;
    private static File installFolder;
    private static Properties properties;
    private static Params params;
    private static Map<String, Map<String, String>> installIni;
    private static String licenseInstanceId;
    private static MainLoggingConfigurator.ProcessType processType;

    private static volatile boolean hideLogs, hideErrorStacks, hideLogTails, secureCookies, sameSiteNoneCookies;

    protected static synchronized void setBaseFolder(String dipHome, String installDir) {
        baseFolder = new File(dipHome).getAbsoluteFile();
        installFolder = installDir == null ? null : new File(installDir).getAbsoluteFile();
        properties = null;
        params = null;
        installIni = null;
        licenseInstanceId = null;
    }

    /** In dev mode (DSS_DEV=1), refuses to run on a Java older than the one the build targets. */
    protected static void ensureCorrectJavaVersionForDev() {
        if ("1".equals(System.getenv("DSS_DEV")) && Runtime.version().feature() < 17) {
            throw new Error("Java 17 or later is required, running " + Runtime.version());
        }
    }

    /* ---------------- folders ---------------- */

    private static File base() {
        if (baseFolder == null) {
            String home = System.getenv("DIP_HOME");
            if (home == null) home = System.getProperty("DIP_HOME");
            if (home == null) throw new IllegalStateException("DIP_HOME is not set");
            setBaseFolder(home, System.getenv("DKUINSTALLDIR"));
        }
        return baseFolder;
    }

    private static File install() {
        base();
        if (installFolder == null) throw new IllegalStateException("DKUINSTALLDIR is not set");
        return installFolder;
    }

    public static String getBaseFolder() {
        return base().getPath();
    }

    public static File getBaseFolderF() {
        return base();
    }

    public static String getInstallFolder() {
        return install().getPath();
    }

    public static File getInstallFolderF() {
        return install();
    }

    private static File resolve(File root, String... parts) {
        String joined = String.join("/", parts);
        File f = new File(joined);
        return f.isAbsolute() ? f : new File(root, joined);
    }

    /** A file of the data folder (an absolute path is kept as is). */
    public static File getFile(String... parts) {
        return resolve(base(), parts);
    }

    /** A file of the install folder. */
    public static File getInstallFile(String... parts) {
        return resolve(install(), parts);
    }

    /**
     * The classpath resource (file or directory) named by the parts joined with "/", as a File, or
     * null if absent or not on the file system.
     */
    public static File getResourceFile(String... parts) {
        String name = String.join("/", parts).replaceAll("^/+", "");
        URL url = DKUApp.class.getClassLoader().getResource(name);
        if (url == null || !"file".equals(url.getProtocol())) return null;
        try {
            return new File(url.toURI());
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------------- settings ---------------- */

    private static synchronized Properties props() {
        if (properties == null) {
            Properties p = new Properties();
            File f = new File(base(), "dip.properties");
            if (f.isFile()) {
                try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + f, e);
                }
            }
            properties = p;
        }
        return properties;
    }

    public static String getProperty(String key) {
        return props().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return props().getProperty(key, defaultValue);
    }

    public static int getProperty(String key, int defaultValue) {
        String v = props().getProperty(key);
        return v == null || v.isBlank() ? defaultValue : Integer.parseInt(v.trim());
    }

    public static String getMandatoryProperty(String key) {
        String v = props().getProperty(key);
        if (v == null) {
            throw new IllegalArgumentException("Missing mandatory property '" + key + "' in " + new File(base(), "dip.properties"));
        }
        return v;
    }

    public static synchronized Params getParams() {
        if (params == null) params = new Params(props());
        return params;
    }

    /** A value of $DIP_HOME/install.ini, or null if the file, section or key is absent. */
    public static synchronized String getIniValue(String section, String key) {
        if (installIni == null) {
            Map<String, Map<String, String>> ini = new HashMap<>();
            File f = new File(base(), "install.ini");
            if (f.isFile()) {
                try {
                    String current = "";
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                        if (line.startsWith("[") && line.endsWith("]")) {
                            current = line.substring(1, line.length() - 1).trim();
                        } else {
                            int eq = line.indexOf('=');
                            if (eq < 0) eq = line.indexOf(':');
                            if (eq < 0) continue;
                            ini.computeIfAbsent(current, s -> new HashMap<>())
                                    .put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + f, e);
                }
            }
            installIni = ini;
        }
        Map<String, String> s = installIni.get(section);
        return s == null ? null : s.get(key);
    }

    /* ---------------- identity and version ---------------- */

    public static DSSVersion getDSSVersion() {
        DSSVersion v = new DSSVersion();
        String impl = DKUApp.class.getPackage() == null ? null : DKUApp.class.getPackage().getImplementationVersion();
        v.product_version = impl != null ? impl : "dev";
        v.conf_version = CONF_VERSION;
        return v;
    }

    /** Identifier of this data folder, stable across restarts (derived from its path). */
    public static String dipInstanceId() {
        return DigestUtils.sha256Hex(base().getAbsolutePath()).substring(0, 24);
    }

    /** install.ini [general] installid, else the data folder identifier. */
    public static String getInstallId() {
        String v = getIniValue("general", "installid");
        return v != null ? v : dipInstanceId();
    }

    /** install.ini [general] nodeid, else the install id. */
    public static String getNodeId() {
        String v = getIniValue("general", "nodeid");
        return v != null ? v : getInstallId();
    }

    /** install.ini [general] nodetype, else "governance". */
    public static String getInstallNodeType() {
        String v = getIniValue("general", "nodetype");
        return v != null ? v : "governance";
    }

    /** Instance id of the registered licence ($DIP_HOME/instance-id.txt), cached; null if none. */
    public static synchronized String getLicenseInstanceId() {
        if (licenseInstanceId == null) {
            File f = new File(base(), "instance-id.txt");
            if (f.isFile()) {
                try {
                    licenseInstanceId = Files.readString(f.toPath(), StandardCharsets.UTF_8).trim();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return licenseInstanceId;
    }

    public static synchronized void invalidateCachedLicenseInstanceId() {
        licenseInstanceId = null;
    }

    /** Property "deploymentMode" if set; else SAAS in SaaS licensing mode, ON_PREMISE otherwise. */
    public static DeploymentMode getDeploymentMode() {
        String explicit = getProperty("deploymentMode");
        if (explicit != null && !explicit.isBlank()) return DeploymentMode.valueOf(explicit.trim());
        return isSAASAuth() ? DeploymentMode.SAAS : DeploymentMode.ON_PREMISE;
    }

    /** Property "cloudStacksCloud" if set; else NONE. */
    public static CloudStacksCloud getCloudStacksCloud() {
        String explicit = getProperty("cloudStacksCloud");
        if (explicit != null && !explicit.isBlank()) return CloudStacksCloud.valueOf(explicit.trim());
        return CloudStacksCloud.NONE;
    }

    public static boolean isDaltetraCloud() {
        return System.getenv("DKU_CLOUD_SPACE_ID") != null;
    }

    /**
     * Property "licensingMode" if set; else SAAS when a SaaS instance id is configured, connected
     * on-premise when a licence key is configured, disconnected on-premise otherwise.
     */
    public static LicensingMode getLicensingMode() {
        String explicit = getProperty("licensingMode");
        if (explicit != null && !explicit.isBlank()) return LicensingMode.valueOf(explicit.trim());
        if (getProperty("saasInstanceId") != null) return LicensingMode.SAAS;
        if (getProperty("licenseKey") != null) return LicensingMode.ON_PREMISE_CONNECTED;
        return LicensingMode.ON_PREMISE_DISCONNECTED;
    }

    public static boolean isSAASAuth() {
        return getLicensingMode() == LicensingMode.SAAS;
    }

    public static boolean debugEnabled() {
        return getParams().getBoolParam("dku.debug", false);
    }

    /* ---------------- process ---------------- */

    public static MainLoggingConfigurator.ProcessType getProcessType() {
        return processType;
    }

    public static void setProcessType(MainLoggingConfigurator.ProcessType type) {
        processType = type;
    }

    /* ---------------- security flags ---------------- */

    public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        DKUApp.hideErrorStacks = hideErrorStacks;
        DKUApp.secureCookies = secureCookies;
        DKUApp.sameSiteNoneCookies = sameSiteNoneCookies;
    }

    public static void setSecurityFlags(boolean hideLogs, boolean hideErrorStacks, boolean hideLogTails,
                                        boolean secureCookies, boolean sameSiteNoneCookies) {
        DKUApp.hideLogs = hideLogs;
        DKUApp.hideLogTails = hideLogTails;
        setSecurityFlags(hideErrorStacks, secureCookies, sameSiteNoneCookies);
    }

    public static boolean hideLogs() {
        return hideLogs;
    }

    public static boolean hideErrorStacks() {
        return hideErrorStacks;
    }

    public static boolean hideLogTails() {
        return hideLogTails;
    }

    public static boolean secureCookies() {
        return secureCookies;
    }

    public static boolean sameSiteNoneCookies() {
        return sameSiteNoneCookies;
    }
}
