package com.daldanex.jacobe;

import static org.junit.Assert.assertEquals;

import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link JacobeMojo}, configured as Maven configures it: its private fields set by reflection.
 */
public class JacobeMojoTest {
    /**
     * Folder for the files that Jacobe formats.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The goal runs the stand-in Jacobe on a source file, which writes the formatted copy.
     * 
     * @throws Exception Exception
     */
    @Test
    public void executeWritesFormattedCopy() throws Exception {
        File source = write("Foo.java", "class Foo {  \n    int x;\t\n}\n");
        JacobeMojo mojo = mojoFor(source);
        mojo.execute();
        // Output lands beside the source with .jacobe appended; trailing spaces and the tab are
        // gone, so "class Foo {  " becomes "class Foo {".
        assertEquals("class Foo {\n    int x;\n}\n", read(new File(source + ".jacobe")));
    }

    /**
     * The goal fails when Jacobe refuses, here because the output file exists and overwrite is not set.
     * 
     * @throws Exception Exception
     */
    @Test(expected = MojoExecutionException.class)
    public void executeFailsWhenJacobeRefuses() throws Exception {
        File source = write("Foo.java", "class Foo {}\n");
        // An existing output file, with overwrite left unset, makes Jacobe refuse and the goal
        // throw.
        write("Foo.java.jacobe", "class Foo {}\n");
        mojoFor(source).execute();
    }

    /**
     * Rules get a '--' prefix where they lack one; a negative threshold and false or unset options are left out.
     * 
     * @throws Exception Exception
     */
    @Test
    public void buildArgumentListFollowsConfiguration() throws Exception {
        JacobeMojo mojo = mojoFor(new File("src"));
        set(mojo, "rules", new String[] { "--nobraces", "nosortimports" });
        set(mojo, "configurationFile", new File("sun.cfg"));
        set(mojo, "comparisonThreshold", -1f);
        set(mojo, "headerFile", new File("header.txt"));
        set(mojo, "javadoc", "public");
        set(mojo, "noAssert", false);
        set(mojo, "noBackup", true);
        set(mojo, "overwrite", true);
        set(mojo, "outputExtension", ".out");
        ArgumentListBuilder args = new ArgumentListBuilder();
        mojo.buildArgumentList(args);
        // The executable comes first as an absolute path though configured relative; the input
        // comes last, and the -1 threshold and false noAssert add nothing.
        assertEquals(Arrays.asList(new File("stubs/jacobe").getAbsolutePath(), "--nobraces", "--nosortimports",
                "-cfg=sun.cfg", "-header=header.txt", "-javadoc=public", "-nobackup", "-overwrite", "-outext=.out",
                "src"), args.toList());
    }

    private static JacobeMojo mojoFor(File input) throws Exception {
        JacobeMojo mojo = new JacobeMojo();
        set(mojo, "jacobeExecutable", new File("stubs/jacobe"));
        set(mojo, "input", input.getPath());
        return mojo;
    }

    private static void set(JacobeMojo mojo, String name, Object value) throws Exception {
        // Looks only at fields declared on JacobeMojo itself, so a renamed field fails the test
        // with NoSuchFieldException.
        Field field = JacobeMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        // Explicit UTF-8 on both write and read keeps the comparison independent of the platform
        // charset.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
