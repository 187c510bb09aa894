// Stand-in for the platform's Java-to-TypeScript translator: writes TS interfaces and enums for the @UIModel classes of the given roots.
package com.daltetra.dip.utils.j3ts;

import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Roots are class directories or jars; each is mapped to a source path. The declarations of the
 * @UIModel classes of a root go to {@code <out>/<source path>/<package dirs>/<TopLevelClass>.ts};
 * nested classes become namespaces of their enclosing class. Foreign mappings name folders of
 * declarations generated elsewhere (same layout): classes found there are imported from the given
 * import path instead of being generated again.
 */
public class TSTranslator {
    private final Map<File, String> roots = new LinkedHashMap<>();
    /** Relative path (without .ts) of each foreign declaration file, to its import path. */
    private final Map<String, String> foreignFiles = new LinkedHashMap<>();
    /** Top-level classes being generated, to their source path. */
    private final Map<Class<?>, String> models = new LinkedHashMap<>();

    public void addForeignMapping(File folder, String importPath) throws IOException {
        if (!folder.isDirectory()) {
            logger.warn("Foreign mapping folder does not exist: " + folder);
            return;
        }
        Path base = folder.toPath();
        try (Stream<Path> files = Files.walk(base)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".ts"))::iterator) {
                String rel = slashes(base.relativize(p).toString());
                rel = rel.substring(0, rel.length() - 3);
                foreignFiles.put(rel, importPath + "/" + rel);
            }
        }
    }

    public void addRootMapping(File root, String sourcePath) {
        roots.put(root, sourcePath);
    }

    /** Writes the declarations; with checkOnly, writes nothing and fails if any file is out of date. */
    public void translateInto(File outDir, boolean checkOnly) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (File root : roots.keySet()) {
            urls.add(root.toURI().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), TSTranslator.class.getClassLoader())) {
            // top-level class -> source path, for every top-level class holding a model
            Map<Class<?>, String> tops = new LinkedHashMap<>();
            for (Map.Entry<File, String> root : roots.entrySet()) {
                for (String className : listClasses(root.getKey())) {
                    Class<?> c;
                    try {
                        c = Class.forName(className, false, loader);
                        if (!c.isAnnotationPresent(UIModel.class)) {
                            continue;
                        }
                    } catch (Throwable e) {
                        logger.debug("Skipping " + className + ": " + e);
                        continue;
                    }
                    Class<?> top = topLevel(c);
                    if (!tops.containsKey(top) && foreignImport(top) == null) {
                        tops.put(top, root.getValue());
                    }
                }
            }
            models.clear();
            models.putAll(tops);
            List<String> outdated = new ArrayList<>();
            for (Map.Entry<Class<?>, String> e : tops.entrySet()) {
                File file = new File(outDir, relPath(e.getKey(), e.getValue()) + ".ts");
                String content;
                try {
                    content = new FileRenderer(outDir, file).render(e.getKey());
                } catch (Throwable t) {
                    logger.warn("Cannot translate " + e.getKey().getName() + ": " + t);
                    continue;
                }
                String existing = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : null;
                if (content.equals(existing)) {
                    continue;
                }
                outdated.add(file.getPath());
                if (!checkOnly) {
                    file.getParentFile().mkdirs();
                    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
                }
            }
            if (checkOnly && !outdated.isEmpty()) {
                throw new IllegalStateException("Generated TypeScript is out of date: " + outdated);
            }
            logger.info((checkOnly ? "Checked " : "Wrote ") + outdated.size() + " changed file(s) of " + tops.size() + " into " + outDir);
        }
    }

    private static List<String> listClasses(File root) throws IOException {
        List<String> names = new ArrayList<>();
        if (root.isDirectory()) {
            Path base = root.toPath();
            try (Stream<Path> files = Files.walk(base)) {
                files.map(p -> slashes(base.relativize(p).toString())).filter(TSTranslator::isClassFile).forEach(n -> names.add(toClassName(n)));
            }
        } else if (root.isFile()) {
            try (JarFile jar = new JarFile(root)) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                    String n = en.nextElement().getName();
                    if (isClassFile(n)) {
                        names.add(toClassName(n));
                    }
                }
            }
        } else {
            logger.warn("Root does not exist: " + root);
        }
        return names;
    }

    private static boolean isClassFile(String n) {
        return n.endsWith(".class") && !n.endsWith("module-info.class") && !n.endsWith("package-info.class");
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static String slashes(String s) {
        return s.replace(File.separatorChar, '/');
    }

    private static Class<?> topLevel(Class<?> c) {
        while (c.getEnclosingClass() != null) {
            c = c.getEnclosingClass();
        }
        return c;
    }

    private static String relPath(Class<?> top, String sourcePath) {
        return sourcePath.replaceAll("/+$", "") + "/" + top.getName().replace('.', '/');
    }

    /** Import path of a class generated elsewhere, or null. */
    private String foreignImport(Class<?> top) {
        String suffix = top.getName().replace('.', '/');
        for (Map.Entry<String, String> e : foreignFiles.entrySet()) {
            if (e.getKey().equals(suffix) || e.getKey().endsWith("/" + suffix)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean isModel(Class<?> c) {
        return c.isAnnotationPresent(UIModel.class);
    }

    /** True if c or a class nested in it (at any depth) is a model. */
    private static boolean holdsModel(Class<?> c) {
        if (isModel(c)) {
            return true;
        }
        for (Class<?> n : c.getDeclaredClasses()) {
            if (holdsModel(n)) {
                return true;
            }
        }
        return false;
    }

    /** Renders one .ts file: the top-level class and the models nested in it. */
    private class FileRenderer {
        private final File outDir;
        private final File file;
        /** Import path -> (symbol -> local alias). */
        private final Map<String, Map<String, String>> imports = new TreeMap<>();
        private final Map<String, String> usedAliases = new LinkedHashMap<>();
        private Class<?> currentTop;

        FileRenderer(File outDir, File file) {
            this.outDir = outDir;
            this.file = file;
        }

        String render(Class<?> top) {
            currentTop = top;
            usedAliases.put(top.getSimpleName(), "");
            StringBuilder body = new StringBuilder();
            renderClass(top, body, "");
            StringBuilder sb = new StringBuilder("// Generated from " + top.getName() + " by TSTranslator. Do not edit.\n");
            for (Map.Entry<String, Map<String, String>> imp : imports.entrySet()) {
                String symbols = imp.getValue().entrySet().stream()
                        .map(s -> s.getKey().equals(s.getValue()) ? s.getKey() : s.getKey() + " as " + s.getValue())
                        .collect(Collectors.joining(", "));
                sb.append("import { ").append(symbols).append(" } from '").append(imp.getKey()).append("';\n");
            }
            return sb.append("\n").append(body).toString();
        }

        private void renderClass(Class<?> c, StringBuilder sb, String indent) {
            if (isModel(c)) {
                if (c.isEnum()) {
                    renderEnum(c, sb, indent);
                } else {
                    renderInterface(c, sb, indent);
                }
            }
            List<Class<?>> nested = new ArrayList<>();
            for (Class<?> n : c.getDeclaredClasses()) {
                if (holdsModel(n)) {
                    nested.add(n);
                }
            }
            if (!nested.isEmpty()) {
                nested.sort((a, b) -> a.getSimpleName().compareTo(b.getSimpleName()));
                sb.append(indent).append("export namespace ").append(c.getSimpleName()).append(" {\n");
                for (Class<?> n : nested) {
                    renderClass(n, sb, indent + "    ");
                }
                sb.setLength(sb.length() - 1); // no blank line before the closing brace
                sb.append(indent).append("}\n\n");
            }
        }

        private void renderEnum(Class<?> c, StringBuilder sb, String indent) {
            sb.append(indent).append("export enum ").append(c.getSimpleName()).append(" {\n");
            for (Field f : c.getDeclaredFields()) {
                if (f.isEnumConstant()) {
                    sb.append(indent).append("    ").append(f.getName()).append(" = '").append(jsonName(f)).append("',\n");
                }
            }
            sb.append(indent).append("}\n\n");
        }

        private void renderInterface(Class<?> c, StringBuilder sb, String indent) {
            sb.append(indent).append("export interface ").append(c.getSimpleName()).append(typeParams(c));
            Type sup = c.getGenericSuperclass();
            if (sup != null && sup != Object.class) {
                String parent = type(sup);
                if (!parent.equals("any")) {
                    sb.append(" extends ").append(parent);
                }
            }
            sb.append(" {\n");
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(UIIgnore.class)) {
                    continue;
                }
                UIType forced = f.getAnnotation(UIType.class);
                String t = forced != null ? forced.value() : type(f.getGenericType());
                if (f.isAnnotationPresent(UINullable.class)) {
                    t = t + " | null";
                }
                sb.append(indent).append("    ").append(jsonName(f)).append(": ").append(t).append(";\n");
            }
            sb.append(indent).append("}\n\n");
        }

        private String typeParams(Class<?> c) {
            TypeVariable<?>[] vars = c.getTypeParameters();
            if (vars.length == 0) {
                return "";
            }
            return Stream.of(vars).map(TypeVariable::getName).collect(Collectors.joining(", ", "<", ">"));
        }

        private String type(Type t) {
            if (t instanceof Class) {
                return classType((Class<?>) t);
            } else if (t instanceof ParameterizedType) {
                ParameterizedType p = (ParameterizedType) t;
                Class<?> raw = (Class<?>) p.getRawType();
                Type[] args = p.getActualTypeArguments();
                if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
                    return array(type(args[0]));
                } else if (Map.class.isAssignableFrom(raw)) {
                    return "{ [key: string]: " + type(args[1]) + " }";
                } else if (raw == Optional.class) {
                    return type(args[0]) + " | null";
                }
                String base = classType(raw);
                if (base.equals("any") || raw.getTypeParameters().length == 0) {
                    return base;
                }
                return base + Stream.of(args).map(this::type).collect(Collectors.joining(", ", "<", ">"));
            } else if (t instanceof TypeVariable) {
                return ((TypeVariable<?>) t).getName();
            } else if (t instanceof WildcardType) {
                return type(((WildcardType) t).getUpperBounds()[0]);
            } else if (t instanceof GenericArrayType) {
                return array(type(((GenericArrayType) t).getGenericComponentType()));
            }
            return "any";
        }

        private String array(String element) {
            return element.matches("[\\w.<>, ]+") ? element + "[]" : "(" + element + ")[]";
        }

        private String classType(Class<?> c) {
            if (c.isArray()) {
                return array(type(c.getComponentType()));
            } else if (c == boolean.class || c == Boolean.class) {
                return "boolean";
            } else if (c == char.class || c == Character.class || CharSequence.class.isAssignableFrom(c)) {
                return "string";
            } else if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
                return c == void.class ? "void" : "number";
            } else if (Date.class.isAssignableFrom(c) || java.time.temporal.Temporal.class.isAssignableFrom(c)) {
                return "string";
            } else if (Collection.class.isAssignableFrom(c)) {
                return "any[]";
            } else if (Map.class.isAssignableFrom(c)) {
                return "{ [key: string]: any }";
            } else if (c == Object.class || JsonElement.class.isAssignableFrom(c)) {
                return "any";
            } else if (isModel(c)) {
                Class<?> top = topLevel(c);
                String foreign = foreignImport(top);
                if (foreign != null) {
                    return qualified(c, importSymbol(foreign, top.getSimpleName()));
                }
                if (top == currentTop) {
                    return qualified(c, top.getSimpleName());
                }
                if (models.containsKey(top)) {
                    return qualified(c, importSymbol(relativeImport(top), top.getSimpleName()));
                }
                return "any";
            } else if (c.isEnum()) {
                return "string";
            }
            return "any";
        }

        /** TS name of c given the local name of its top-level class, e.g. Outer.Inner. */
        private String qualified(Class<?> c, String topAlias) {
            List<String> parts = new ArrayList<>();
            for (Class<?> k = c; k.getEnclosingClass() != null; k = k.getEnclosingClass()) {
                parts.add(0, k.getSimpleName());
            }
            parts.add(0, topAlias);
            return String.join(".", parts);
        }

        private String relativeImport(Class<?> top) {
            File target = new File(outDir, relPath(top, models.get(top)));
            String rel = slashes(file.getParentFile().toPath().relativize(target.toPath()).toString());
            return rel.startsWith(".") ? rel : "./" + rel;
        }

        private String importSymbol(String from, String symbol) {
            Map<String, String> symbols = imports.computeIfAbsent(from, k -> new TreeMap<>());
            String alias = symbols.get(symbol);
            if (alias == null) {
                alias = symbol;
                for (int i = 1; usedAliases.containsKey(alias); i++) {
                    alias = symbol + "_" + i;
                }
                usedAliases.put(alias, from);
                symbols.put(symbol, alias);
            }
            return alias;
        }
    }

    private static String jsonName(Field f) {
        SerializedName sn = f.getAnnotation(SerializedName.class);
        return sn != null ? sn.value() : f.getName();
    }

    private static final Logger logger = Logger.getLogger("dku.j3ts");
}
