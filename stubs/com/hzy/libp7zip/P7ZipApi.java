/*
 * Stand-in for AndroidP7zip's P7ZipApi (com.hzy.libp7zip), which is not served: the native 7z command line.
 * It runs the two commands that plugin.sevenzip.SevenZipCommand builds, for real, through the served
 * commons-compress (with xz):
 *   7z a -t7z '<archive>' '<file or dir>'... -mx=<level>      (add to a new 7z archive)
 *   7z x '<archive>' '-o<dir>' -aoa                            (extract, overwriting all)
 * and answers 7z's exit codes: 0 done, 2 fatal error, 7 command line error.
 */
package com.hzy.libp7zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

public class P7ZipApi {

    private static final int OK = 0;
    private static final int FATAL_ERROR = 2;
    private static final int COMMAND_LINE_ERROR = 7;

    public static int executeCommand(String command) {
        List<String> args = split(command);
        // Only the add and extract forms below are understood. Any other command that the native
        // p7zip would run answers 7 here.
        if (args == null || args.size() < 3 || !"7z".equals(args.get(0))) {
            return COMMAND_LINE_ERROR;
        }
        List<String> files = new ArrayList<>();
        String outDir = null;
        for (String arg : args.subList(2, args.size())) {
            if (arg.startsWith("-o")) {
                outDir = arg.substring(2);
            } else if (!arg.startsWith("-")) {
                files.add(arg);
            }
        }
        try {
            if ("a".equals(args.get(1)) && files.size() >= 2) {
                compress(new File(files.get(0)), files.subList(1, files.size()));
                return OK;
            }
            if ("x".equals(args.get(1)) && files.size() == 1 && outDir != null) {
                extract(new File(files.get(0)), new File(outDir));
                return OK;
            }
            return COMMAND_LINE_ERROR;
        } catch (IOException | RuntimeException e) {
            return FATAL_ERROR;
        }
    }

    /** Splits a command line at spaces outside single quotes; null when a quote is left open. */
    private static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (char c : command.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                inArg = true;
            } else if (c == ' ' && !quoted) {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (quoted) {
            return null;
        }
        if (inArg) {
            args.add(current.toString());
        }
        return args;
    }

    private static void compress(File archive, List<String> sources) throws IOException {
        for (String source : sources) {
            if (!new File(source).exists()) {
                throw new IOException("no such file: " + source);
            }
        }
        // An archive already at this path is replaced, whereas 7z's a command adds to an existing
        // archive.
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (String source : sources) {
                File file = new File(source);
                add(out, file, file.getName());
            }
        }
    }

    private static void add(SevenZOutputFile out, File file, String name) throws IOException {
        SevenZArchiveEntry entry = out.createArchiveEntry(file, name);
        out.putArchiveEntry(entry);
        if (file.isFile()) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        out.closeArchiveEntry();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
        }
    }

    private static void extract(File archive, File outDir) throws IOException {
        String outPath = outDir.getCanonicalPath() + File.separator;
        try (SevenZFile in = new SevenZFile(archive)) {
            SevenZArchiveEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(outPath)) {
                    throw new IOException("bad entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(file)) {
                    InputStream is = in.getInputStream(entry);
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
