package io.github.aldelor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The driver file bookkeeping behind installing a .so next to the game.
 *
 * After a driver is moved in under its final name, all the other .so files
 * are deleted, and the result is read back with the "first loadable" rule:
 * if that is not the driver just installed, the installation is reported as
 * failed, telling the user which driver the game would still load.
 *
 * All file operations go through {@link Disk}; the ELF glance is a pure
 * function over the file's bytes.
 */
final class DriverFile {

    private DriverFile() {
    }

    /** The file operations the install needs; {@link #DISK} is the real disk. */
    interface Disk {
        String[] list(File dir);

        boolean rename(File from, File to);

        boolean delete(File file);
    }

    /**
     * The real disk: File.list returns null when the directory can't be listed, and renameTo and
     * delete report failure as false instead of throwing.
     */
    static final Disk DISK = new Disk() {
        @Override
        public String[] list(File dir) {
            return dir.list();
        }

        @Override
        public boolean rename(File from, File to) {
            return from.renameTo(to);
        }

        @Override
        public boolean delete(File file) {
            return file.delete();
        }
    };

    /**
     * Installs a freshly copied driver and makes it the one the game loads.
     *
     * @param lib       the game's library directory
     * @param source    the copied .so (in lib, under a temporary name)
     * @param shortName chosen name, with or without ".so"; empty or unsafe means "driver"
     * @return {@code "ok:name.so"} if the install stuck, or an {@code
     *         "error:..."} message describing what went wrong
     */
    static String install(Disk disk, File lib, File source, String shortName) {
        // A null listing stops before anything is renamed or deleted, and the temporary copy is
        // removed so it does not linger in lib.
        String[] listed = disk.list(lib);
        if (listed == null) {
            disk.delete(source);
            return "error:cannot read " + lib;
        }
        String finalName = pickName(listed, shortName);
        if (!disk.rename(source, new File(lib, finalName))) {
            disk.delete(source);
            return "error:cannot write " + new File(lib, finalName);
        }
        // Presence is checked case-exactly against a fresh listing. The other drivers are deleted
        // only once it is confirmed, so a rename that reported success but left no entry keeps the
        // old drivers in place.
        boolean present = false;
        String[] after = disk.list(lib);
        if (after != null) {
            for (String entry : after) {
                present |= entry.equals(finalName);
            }
        }
        if (!present) {
            return "error:" + finalName + " was copied but is not in "
                    + lib + ": the other drivers were kept";
        }
        // Deletion matches ".so" ignoring case, so non-loadable variants such as "old.SO" go too.
        // Entries equal to finalName ignoring case are spared, which is why pickName never returns
        // a name that matches a non-loadable entry ignoring case.
        for (String entry : after) {
            if (!entry.equalsIgnoreCase(finalName)
                    && entry.toLowerCase(Locale.ROOT).endsWith(".so")) {
                disk.delete(new File(lib, entry));
            }
        }
        // A failed delete leaves another loadable name that may sort first. When nothing loadable
        // is listed, loaded is null and equals simply yields false.
        String loaded = first(disk.list(lib));
        if (!finalName.equals(loaded)) {
            return "error:" + finalName + " was copied, but the game would"
                    + " still load " + loaded;
        }
        return "ok:" + finalName;
    }

    /**
     * A destination name that is empty or unsafe becomes "driver". If an
     * existing entry matches the name ignoring case but is not loadable
     * (its ".so" is not case-exact), "new-" is put in front until no such
     * entry is left; otherwise an existing loadable match (the lowest one)
     * is reused.
     */
    static String pickName(String[] listed, String shortName) {
        // shortName must not be null. For example, "Fast.SO" becomes base "Fast" and candidate
        // "Fast.so", while "../x" and "a/b" become "driver.so".
        String base = shortName;
        if (base.contains("/") || base.contains("..")) {
            base = "";
        }
        if (base.toLowerCase(Locale.ROOT).endsWith(".so")) {
            base = base.substring(0, base.length() - ".so".length());
        }
        String candidate = (base.isEmpty() ? "driver" : base) + ".so";
        // Each round lengthens the candidate by "new-", so with a finite listing the loop ends.
        // With "driver.SO" present, "driver.so" becomes "new-driver.so".
        while (true) {
            String loadable = null;
            boolean rejected = false;
            for (String entry : listed) {
                if (entry.equalsIgnoreCase(candidate)) {
                    if (!loadable(entry)) {
                        rejected = true;
                    } else if (loadable == null || compare(entry, loadable) < 0) {
                        loadable = entry;
                    }
                }
            }
            if (rejected) {
                candidate = "new-" + candidate;
                continue;
            }
            return loadable != null ? loadable : candidate;
        }
    }

    /** The loadable name the game picks: the lowest in unsigned UTF-8 byte order. */
    static String first(String[] listed) {
        String result = null;
        if (listed != null) {
            for (String entry : listed) {
                if (loadable(entry)
                        && (result == null || compare(entry, result) < 0)) {
                    result = entry;
                }
            }
        }
        return result;
    }

    /** Case-exact: a loadable name ends with ".so". */
    private static boolean loadable(String entry) {
        // The length rule keeps the bare name ".so" out.
        return entry.length() > 3 && entry.endsWith(".so");
    }

    /** Unsigned UTF-8 byte order. */
    private static int compare(String a, String b) {
        byte[] left = a.getBytes(StandardCharsets.UTF_8);
        byte[] right = b.getBytes(StandardCharsets.UTF_8);
        // Bytes are compared unsigned so multi-byte characters sort after ASCII. The first byte of
        // "é" is 0xC3 (195), above 'a' at 0x61, though as a signed Java byte it would be -61. A
        // strict prefix sorts first.
        for (int i = 0; i < left.length && i < right.length; i++) {
            if (left[i] != right[i]) {
                return (left[i] & 0xff) - (right[i] & 0xff);
            }
        }
        return left.length - right.length;
    }

    /**
     * A cheap ELF64 arm64 shared-object check: the headers and loadable
     * segments must lie within the file, and at least one segment must load.
     */
    static boolean isDriver(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            // Files shorter than 64 bytes, or headers pointing past the end, make readFully throw,
            // and the catch turns every such failure into false.
            ByteBuffer head = read(raf, 0, 64);
            // The magic is read as a little-endian int, hence the byte-reversed constant.
            if (head.getInt(0) != 0x464c457f) { // \x7fELF
                return false;
            }
            if (head.get(4) != 2 || head.get(5) != 1) { // 64-bit, little-endian
                return false;
            }
            if (head.getShort(16) != 3 // ET_DYN
                    || (head.getShort(18) & 0xffff) != 183) { // EM_AARCH64
                return false;
            }
            long phoff = head.getLong(32);
            long shoff = head.getLong(40);
            int phentsize = head.getShort(54) & 0xffff;
            int phnum = head.getShort(56) & 0xffff;
            int shentsize = head.getShort(58) & 0xffff;
            int shnum = head.getShort(60) & 0xffff;
            // 56 is the size of one 64-bit program header. phnum and phentsize are at most 65535,
            // so their product is computed as a long and cannot overflow.
            if (phentsize != 56 || phnum == 0 || !fits(phoff, (long) phnum * phentsize, size)) {
                return false;
            }
            // A section header table is not needed to load, so an absent one (offset or count
            // zero) is accepted; a present one must lie inside the file.
            if (shoff != 0 && shnum != 0 && !fits(shoff, (long) shnum * shentsize, size)) {
                return false;
            }
            boolean hasLoad = false;
            for (int i = 0; i < phnum; ++i) {
                ByteBuffer ph = read(raf, phoff + (long) i * phentsize, phentsize);
                if (ph.getInt(0) != 1) { // PT_LOAD
                    continue;
                }
                // p_offset (byte 8) and p_filesz (byte 32) of each loadable segment must lie
                // within the file; a zero-size segment at the very end still fits.
                if (!fits(ph.getLong(8), ph.getLong(32), size)) {
                    return false;
                }
                hasLoad = true;
            }
            return hasLoad;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length)
            throws IOException {
        byte[] buf = new byte[length];
        raf.seek(offset);
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Overflow-safe check that [offset, offset + length) lies inside size. */
    private static boolean fits(long offset, long length, long size) {
        return offset >= 0 && length >= 0 && offset <= size
                && length <= size - offset;
    }
}
