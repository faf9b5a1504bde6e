/*
 * File-style calls over the host's real files. Each instance keeps its own table of open handles,
 * numbered from 1 upward and never reused. open gives 0 for a folder and -1 on failure, while the
 * other calls throw IOException. spaceAvailable reports the host disk's usable space.
 */
package com.siemens.mp.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Siemens phone's file API, which no registry serves. It works on real files:
 * each drive "N:/" is the folder N under the folder named by the system property "siemens.root"
 * (default "phone"), so "0:/a/b.txt" is phone/0/a/b.txt. Only the members the browser calls.
 */
public class File {

    private final Map<Integer, RandomAccessFile> handles = new HashMap<Integer, RandomAccessFile>();
    private int nextHandle = 1;

    private static java.io.File resolve(String path) throws IOException {
        int colon = path.indexOf(":/");
        if (colon < 1)
            throw new IOException("bad path: " + path);
        java.io.File drive = new java.io.File(System.getProperty("siemens.root", "phone"), path.substring(0, colon));
        return new java.io.File(drive, path.substring(colon + 2));
    }

    /** Opens or creates a file for reading and writing; a path ending in '/' makes that folder. Negative on failure. */
    public int open(String path) {
        try {
            java.io.File f = resolve(path);
            if (path.endsWith("/"))
                return f.isDirectory() || f.mkdir() ? 0 : -1;
            handles.put(nextHandle, new RandomAccessFile(f, "rw"));
            return nextHandle++;
        } catch (IOException e) {
            return -1;
        }
    }

    private RandomAccessFile get(int handle) throws IOException {
        RandomAccessFile f = handles.get(handle);
        if (f == null)
            throw new IOException("bad handle " + handle);
        return f;
    }

    public int length(int handle) throws IOException {
        return (int) get(handle).length();
    }

    public void seek(int handle, int pos) throws IOException {
        get(handle).seek(pos);
    }

    public void write(int handle, byte[] buf, int off, int len) throws IOException {
        get(handle).write(buf, off, len);
    }

    public void close(int handle) throws IOException {
        get(handle).close();
        handles.remove(handle);
    }

    public static void delete(String path) throws IOException {
        if (!resolve(path).delete())
            throw new IOException("can't delete " + path);
    }

    /** Entry names of a folder, sorted; null when it is no folder. */
    public static String[] list(String folder) throws IOException {
        String[] names = resolve(folder).list();
        if (names != null)
            Arrays.sort(names);
        return names;
    }

    public static boolean isDirectory(String path) throws IOException {
        return resolve(path).isDirectory();
    }

    public static void rename(String from, String to) throws IOException {
        if (!resolve(from).renameTo(resolve(to)))
            throw new IOException("can't rename " + from + " to " + to);
    }

    public static void copy(String from, String to) throws IOException {
        InputStream in = new FileInputStream(resolve(from));
        try {
            OutputStream out = new FileOutputStream(resolve(to));
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Free bytes on the disk that holds the drives. */
    public static long spaceAvailable() {
        return new java.io.File(System.getProperty("siemens.root", "phone")).getUsableSpace();
    }
}
