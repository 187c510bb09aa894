/*
 * Builds a class loader from configured jar locations and instantiates a named class through it.
 * The with methods only append paths to three lists and return this for chaining, and nothing is
 * checked until newInstance runs. Each newInstance call resolves the lists into existing files and
 * turns them into URLs. It then creates a fresh URLClassLoader and calls the class's public no-arg
 * constructor, so two calls give classes from two different loaders.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;

/**
 * Allows to load a given Clazz using URLClassLoader
 */
public class PluginsClazzLoader {

    /**
     * Plain directories are added as class path roots themselves and are not searched for jars;
     * recursiveDirectories are walked for .jar files instead.
     */
    private List<String> directories = Lists.newArrayList();
    private List<String> files = Lists.newArrayList();
    private List<String> recursiveDirectories = Lists.newArrayList();

    /**
     * Adds jars lookup in recursive directory
     */
    public PluginsClazzLoader withJarsInRecursiveDir(String path) {
        recursiveDirectories.add(path);
        return this;
    }

    /**
     * Adds jars lookup in recursive directories
     */
    public PluginsClazzLoader withJarsInRecursiveDirs(String... paths) {
        recursiveDirectories.addAll(Lists.newArrayList(paths));
        return this;
    }

    /**
     * Adds directory loading
     */
    public PluginsClazzLoader withDir(String path) {
        directories.add(path);
        return this;
    }

    /**
     * Adds directories loading
     */
    public PluginsClazzLoader withDirs(String... paths) {
        directories.addAll(Lists.newArrayList(paths));
        return this;
    }

    /**
     * Adds file loading
     */
    public PluginsClazzLoader withFile(String path) {
        files.add(path);
        return this;
    }

    /**
     * Adds file loading
     */
    public PluginsClazzLoader withFiles(String... paths) {
        files.addAll(Lists.newArrayList(paths));
        return this;
    }

    /**
     * Collects the dependency files to load
     */
    private List<File> getFiles() throws IOException {
        List<File> deps = Lists.newArrayList();

        // URLs are searched in the order collected here: jars from recursive directories first,
        // then directories, then single files. That order decides which copy wins when a class
        // appears more than once.
        for (String d : recursiveDirectories) {
            File directory = new File(d);
            if (directory.exists()) {
                // An empty option set means symbolic links are not followed, and the
                // Integer.MAX_VALUE depth leaves the walk unbounded. Only visited entries whose
                // path ends in .jar are kept, so lib/a/b.jar is kept and lib/a/b.zip is not.
                Files.walkFileTree(directory.toPath(), new HashSet<>(), Integer.MAX_VALUE,
                        new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file,
                            BasicFileAttributes attrs) {
                            if (file.toString().endsWith(".jar")) {
                                deps.add(file.toFile());
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
            } else {
                // Missing paths are only logged, so a loader with no valid paths still gets built,
                // and loading then fails with ClassNotFoundException unless the parent loader
                // knows the class.
                logger.warn("Path " + d + " doesn't exist");
            }
        }

        for (String d : directories) {
            File file = new File(d);
            if (file.exists() && file.isDirectory()) {
                deps.add(file);
            } else {
                logger.warn("Path " + d + " doesn't exist or is not a directory");
            }
        }

        for (String d : files) {
            File file = new File(d);
            if (file.exists()) {
                deps.add(file);
            } else {
                logger.warn("Path " + d + " doesn't exist");
            }
        }

        return deps;
    }

    /**
     * Get a pre-configured class loader
     */
    private ClassLoader getClassLoader() throws IOException {
        List<URL> urls = Lists.newArrayList();
        for (File f : getFiles()) {
            try {
                urls.add(f.toURI().toURL());
            } catch (MalformedURLException e) {
                logger.warn("Path " + f.getAbsolutePath() + " could not be transformed into URL", e);
            }
        }
        // With no explicit parent, the new loader delegates to the system class loader first, so
        // classes on the application class path take precedence over plugin jars.
        return new URLClassLoader(urls.toArray(new URL[0]));
    }

    /**
     * Creates a new instance of a class loaded with the configured class loader,
     * using its public no-arg constructor
     */
    public <T> T newInstance(String className) throws
            ClassNotFoundException, NoSuchMethodException,
            InstantiationException, InvocationTargetException, IllegalAccessException, IOException {
        logger.info("Loading class " + className);

        ClassLoader classLoader = getClassLoader();

        // The cast is unchecked, so a class that is not a T only fails where the caller uses the
        // returned object as a T.
        Class<T> clazz = (Class<T>) classLoader.loadClass(className);

        // getConstructor finds only a public no-arg constructor and throws NoSuchMethodException
        // when the class has none.
        Constructor<T> bestConstructor = clazz.getConstructor();

        if (bestConstructor == null) {
            throw new InstantiationException("No empty constructor declared");
        }

        logger.info("Instantiating class instance with empty constructor");

        bestConstructor.setAccessible(true);
        return bestConstructor.newInstance();
    }

    /** private logger */
    private static final DKULogger logger = DKULogger.getLogger("gh.plugins.clazzloader");
}
