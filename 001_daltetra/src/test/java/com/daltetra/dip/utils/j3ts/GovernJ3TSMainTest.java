package com.daltetra.dip.utils.j3ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.core.models.history.timeline.TimelinePagination;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the generator as a program (env J3TS_MODE=INTELLIJ, DKUINSTALLDIR = a temporary install
 * dir whose out/production/govern-server holds a copy of the build's classes) and checks the
 * declaration it writes for a real @UIModel class.
 */
class GovernJ3TSMainTest {

    @Test
    void writesTheDeclarationOfAModelClass(@TempDir Path installDir) throws Exception {
        // The build's classes folder (target/classes), copied where INTELLIJ mode reads it.
        Path classes = Paths.get(TimelinePagination.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path root = installDir.resolve("out/production/govern-server");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(classes.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }

        File log = installDir.resolve("j3ts.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GovernJ3TSMain.class.getName());
        pb.environment().put("DKUINSTALLDIR", installDir.toString());
        pb.environment().put("J3TS_MODE", "INTELLIJ");
        pb.redirectErrorStream(true).redirectOutput(log);
        Process process = pb.start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "generator did not finish");
        String output = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);

        Path ts = installDir.resolve("gh/server/frontend/projects/gh-frontend/src/generated-sources/main/java/com/daltetra/gh/core/models/history/timeline/TimelinePagination.ts");
        assertTrue(Files.isRegularFile(ts), "no " + ts + "\n" + output);
        String declaration = Files.readString(ts, StandardCharsets.UTF_8);
        assertTrue(declaration.contains("export interface TimelinePagination {\n"), declaration);
        assertTrue(declaration.contains("    lastInnerArtifactId: string | null;\n"), declaration);
        assertTrue(declaration.contains("    pageSize: number | null;\n"), declaration);
        // Constants are not part of the declaration.
        assertFalse(declaration.contains("DEFAULT_PAGE_SIZE"), declaration);
    }
}
