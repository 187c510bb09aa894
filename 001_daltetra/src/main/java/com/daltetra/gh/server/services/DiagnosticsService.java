package com.daltetra.gh.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds a diagnosis archive for support: system information and, unless the options say
 * {"includeLogs": false}, the backend logs of $DIP_HOME/run. Configuration files are not included,
 * as they may hold secrets. Archives are kept in $DIP_HOME/tmp/diagnosis.
 */
@Service
public class DiagnosticsService {

    public static class DiagnosisResult {
        public String fileName;
        public long size;
        public int nbLogFiles;
    }

    public synchronized Object run(String options, AuthCtx authCtx) throws IOException {
        boolean includeLogs = true;
        if (StringUtils.isNotBlank(options)) {
            JsonElement parsed = JsonParser.parseString(options);
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("includeLogs")) {
                includeLogs = parsed.getAsJsonObject().get("includeLogs").getAsBoolean();
            }
        }

        File folder = getDiagnosisFolder();
        Files.createDirectories(folder.toPath());
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
        File target = new File(folder, "diagnosis-" + stamp + ".zip");

        DiagnosisResult result = new DiagnosisResult();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            zos.putNextEntry(new ZipEntry("system-info.json"));
            zos.write(buildSystemInfo(authCtx).toString().getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            if (includeLogs) {
                File[] logs = getHomeFolder().toPath().resolve("run").toFile()
                        .listFiles(f -> f.isFile() && f.getName().contains(".log") && !f.getName().endsWith(".lck"));
                if (logs != null) {
                    for (File log : logs) {
                        zos.putNextEntry(new ZipEntry("logs/" + log.getName()));
                        // Files.copy leaves the zip stream open
                        Files.copy(log.toPath(), zos);
                        zos.closeEntry();
                        result.nbLogFiles++;
                    }
                }
            }
        }
        logger.info("Diagnosis written to " + target);
        result.fileName = target.getName();
        result.size = target.length();
        return result;
    }

    /**
     * The most recent archive, or null if none was ever built.
     */
    public File getLatestDiagnosisFile() {
        File[] files = getDiagnosisFolder().listFiles(f -> f.isFile() && f.getName().startsWith("diagnosis-") && f.getName().endsWith(".zip"));
        if (files == null || files.length == 0) {
            return null;
        }
        return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).orElse(null);
    }

    private static JsonObject buildSystemInfo(AuthCtx authCtx) {
        JsonObject info = new JsonObject();
        info.addProperty("date", LocalDateTime.now().toString());
        info.addProperty("requestedBy", authCtx == null ? null : authCtx.getIdentifier());
        Map<String, String> props = new LinkedHashMap<>();
        for (String key : new String[]{"java.vendor", "java.version", "java.vm.name", "os.name", "os.version", "os.arch", "user.timezone", "file.encoding"}) {
            props.put(key, System.getProperty(key));
        }
        JsonObject system = new JsonObject();
        props.forEach(system::addProperty);
        info.add("system", system);
        Runtime rt = Runtime.getRuntime();
        JsonObject memory = new JsonObject();
        memory.addProperty("availableProcessors", rt.availableProcessors());
        memory.addProperty("maxMemory", rt.maxMemory());
        memory.addProperty("totalMemory", rt.totalMemory());
        memory.addProperty("freeMemory", rt.freeMemory());
        info.add("runtime", memory);
        File home = getHomeFolder();
        info.addProperty("dipHomeFreeSpace", home.getFreeSpace());
        return info;
    }

    private static File getHomeFolder() {
        String home = System.getProperty("DIP_HOME", System.getenv("DIP_HOME"));
        return new File(home == null ? "." : home);
    }

    private static File getDiagnosisFolder() {
        return new File(getHomeFolder(), "tmp/diagnosis");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.diagnostics");
}
