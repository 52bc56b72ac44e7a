/*
 * Checks DriverFile's driver handling against Folder, an in-memory listing used as the disk:
 * install and its failure messages, the name a new driver gets, which existing name first()
 * reports, and isDriver's checks of a library's header. Folder starts each test holding
 * import.tmp, the copy that install renames into place, so each asserted list shows what install
 * renamed, deleted or left behind.
 */
package io.github.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DriverFileTest {
    /** A driver folder in memory whose renames and deletes can be made to fail. */
    private static class Folder implements DriverFile.Disk {
        final List<String> names = new ArrayList<>(Arrays.asList("import.tmp"));
        boolean unreadable;
        boolean renameLies;
        boolean renameFails;
        String undeletable = "";

        @Override public String[] list(File dir) {
            return unreadable ? null : names.toArray(new String[0]);
        }

        /**
         * Acts like a rename over an existing name: both names leave the list and the target is
         * appended at the end, which is why Fast.so comes last below.
         */
        @Override public boolean rename(File from, File to) {
            if (renameFails) return false;
            names.remove(from.getName());
            names.remove(to.getName());
            if (!renameLies) names.add(to.getName());
            return true;
        }

        @Override public boolean delete(File file) {
            return !file.getName().equals(undeletable) && names.remove(file.getName());
        }
    }

    private static String install(Folder folder, String name) {
        return DriverFile.install(folder, new File("/lib"), new File("/lib/import.tmp"), name);
    }

    @Test
    public void installReplacesTheOtherDrivers() {
        Folder folder = new Folder();
        folder.names.addAll(Arrays.asList("old.so", "older.SO", "notes.txt", "Fast.so"));
        // fast.so matches Fast.so whatever the case, so that spelling is kept; old.so and older.SO
        // are removed as other drivers whatever the case of their suffix, and notes.txt stays.
        assertEquals("ok:Fast.so", install(folder, "fast.so")); // the existing name is reused
        assertEquals(Arrays.asList("notes.txt", "Fast.so"), folder.names);
    }

    @Test
    public void installFailuresSayWhatIsLeft() {
        Folder folder = new Folder();
        folder.unreadable = true;
        assertEquals("error:cannot read /lib", install(folder, "a"));
        assertFalse("the copy is removed", folder.names.contains("import.tmp"));

        folder = new Folder();
        folder.renameFails = true;
        assertEquals("error:cannot write /lib/a.so", install(folder, "a"));
        assertEquals(List.of(), folder.names);

        folder = new Folder();
        folder.names.add("old.so");
        folder.renameLies = true;
        // The rename consumed import.tmp but a.so never appeared, so old.so must survive.
        assertTrue(install(folder, "a").endsWith("the other drivers were kept"));
        assertEquals(List.of("old.so"), folder.names);

        folder = new Folder();
        folder.names.add("aa.so");
        folder.undeletable = "aa.so";
        // aa.so can't be deleted and sorts before b.so, so the message names it as the one that
        // would load.
        assertEquals("error:b.so was copied, but the game would still load aa.so", install(folder, "b.so"));
    }

    @Test
    public void namesAndTheOneTheGameLoads() {
        // Names that leave the folder or have nothing before .so become driver.so; x.so clashes
        // with X.SO and new-x.so with new-x.So whatever the case, so new- is prefixed until free;
        // with a.so and A.so both present, A.so is expected.
        assertEquals("driver.so", DriverFile.pickName(new String[0], "../evil.so"));
        assertEquals("driver.so", DriverFile.pickName(new String[0], ".so"));
        assertEquals("new-new-x.so", DriverFile.pickName(new String[] {"X.SO", "new-x.So"}, "x"));
        assertEquals("A.so", DriverFile.pickName(new String[] {"a.so", "A.so"}, "a.so"));
        // The cases fit the first name in character order among those ending in lowercase .so with
        // a stem: ab.so precedes abc.so because . sorts before c, é.so sorts after z.so, .so has
        // no stem and a.SO has the wrong case.
        assertEquals("z.so", DriverFile.first(new String[] {"é.so", "z.so", ".so", "a.SO"}));
        assertEquals("ab.so", DriverFile.first(new String[] {"abc.so", "ab.so"}));
    }

    @Test
    public void onlyWholeArm64LibrariesAreDrivers() throws Exception {
        File file = File.createTempFile("driver", ".so");
        // b is changed in place, so each write keeps the earlier changes; the 120-byte library
        // from Host.elf passes, then the value at 96 goes from 120 to 121 and the segment runs one
        // byte past the file.
        ByteBuffer b = ByteBuffer.wrap(Host.elf(183)).order(ByteOrder.LITTLE_ENDIAN);
        Files.write(file.toPath(), b.array());
        assertTrue(DriverFile.isDriver(file));
        Files.write(file.toPath(), b.putLong(96, 121).array());
        assertFalse("segment past the end", DriverFile.isDriver(file));
        // Restores 120, then puts one 64-byte section header entry at offset 100, which would end
        // at 164, past the 120 bytes.
        Files.write(file.toPath(), b.putLong(96, 120).putLong(40, 100).putShort(60, (short) 1)
                .putShort(58, (short) 64).array());
        assertFalse("section headers past the end", DriverFile.isDriver(file));
        // The value at 64, which Host.elf sets to 1 for its loadable segment, becomes 6, and the
        // section count goes back to 0.
        Files.write(file.toPath(), b.putInt(64, 6).putShort(60, (short) 0).array());
        assertFalse("nothing to load", DriverFile.isDriver(file));
        Files.write(file.toPath(), Arrays.copyOf(b.array(), 63));
        assertFalse("shorter than a header", DriverFile.isDriver(file));
        file.delete();
    }
}
