/*
 * Tests an Ant "orderedzip" target, defined in the build.xml resource, against three small files
 * created in a temporary folder. Each test runs the target with an include list and some flags,
 * then reads out.zip back. The tests check entry order, flattening, how missing files are handled,
 * and appending in update mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrderedZipTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Before
    public void writeFiles() throws IOException {
        for (String name : new String[] {"a.js", "lib/b.js", "c.js"}) {
            File file = new File(mTmp.getRoot(), name);
            file.getParentFile().mkdirs();
            // Each file's content is its own relative path, so "name=content" shows which source
            // file produced each entry, including flattened ones.
            Files.write(file.toPath(), name.getBytes("UTF-8"));
        }
    }

    /** Runs the build file's orderedzip on the temporary folder, with the named flags set to true. */
    private void zip(String includes, String... flags) throws Exception {
        Project project = new Project();
        project.init();
        project.setProperty("dir", mTmp.getRoot().getPath());
        project.setProperty("includes", includes);
        for (String flag : new String[] {"flatten", "ignoreifnotfound", "update"}) {
            // Every flag is set on each call, to "false" when it is not passed, so the build file
            // always sees a value.
            project.setProperty(flag, String.valueOf(Arrays.asList(flags).contains(flag)));
        }
        ProjectHelper.configureProject(project, new File(getClass().getResource("/build.xml").toURI()));
        project.executeTarget("zip");
    }

    /** The zip's entries in order, each as "name=content". */
    private List<String> entries() throws IOException {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(mTmp.getRoot(), "out.zip")))) {
            // ZipInputStream reads entries in stored order, and read returns -1 at the end of the
            // current entry's data.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    content.write(b);
                }
                entries.add(entry.getName() + "=" + content.toString("UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void zipsIncludesInOrder() throws Exception {
        // The expected entries show that "c" and "lib/b", which have no extension, are zipped as
        // c.js and lib/b.js, in the order they are listed.
        zip("c, lib/b, a.js");
        assertEquals(Arrays.asList("c.js=c.js", "lib/b.js=lib/b.js", "a.js=a.js"), entries());
    }

    @Test
    public void flattenKeepsFileNamesOnly() throws Exception {
        zip("c, lib/b, a.js", "flatten");
        assertEquals(Arrays.asList("c.js=c.js", "b.js=lib/b.js", "a.js=a.js"), entries());
    }

    @Test
    public void missingFileFailsUnlessIgnoredOutsideNongenerated() throws Exception {
        // There is no d file, so the build fails unless ignoreifnotfound is set. Even with the
        // flag, a missing path under nongenerated/ still fails.
        assertThrows(BuildException.class, () -> zip("c, d, a"));
        zip("c, d, a", "ignoreifnotfound");
        assertEquals(Arrays.asList("c.js=c.js", "a.js=a.js"), entries());
        assertThrows(BuildException.class, () -> zip("c, nongenerated/d", "ignoreifnotfound"));
    }

    @Test
    public void updateAppendsAfterEntriesAlreadyInZip() throws Exception {
        zip("c, lib/b");
        zip("a", "update");
        assertEquals(Arrays.asList("c.js=c.js", "lib/b.js=lib/b.js", "a.js=a.js"), entries());
        // ZipFile lists entries from the central directory, so this confirms it agrees with the
        // local-entry order read above.
        try (ZipFile zip = new ZipFile(new File(mTmp.getRoot(), "out.zip"))) {
            assertEquals(Arrays.asList("c.js", "lib/b.js", "a.js"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
        }
        // Adding lib/b again moves it to the end instead of duplicating it, giving c, a, lib/b.
        zip("lib/b", "update");
        assertEquals(Arrays.asList("c.js=c.js", "a.js=a.js", "lib/b.js=lib/b.js"), entries());
    }
}
