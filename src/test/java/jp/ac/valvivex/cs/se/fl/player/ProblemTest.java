/*
 * Tests of the task file format that Problem reads and writes, each method of a task being a
 * Method with a qualified name, relevance, reason and initial flag. TASK is also the task that
 * PlayerViewPartIT loads. write() stores text as UTF-8 in a new temporary file, and the tests load
 * from it, save back and reload to check round trips.
 */
package jp.ac.valvivex.cs.se.fl.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProblemTest {

    /**
     * Relevance is 0 for the first method and 2 for the second, which the loader must read as
     * Method.IRRELEVANT; the first method has no reason element and must read back as null.
     */
    static final String TASK = "<problem><project>flp</project><title>Find the sum</title>"
            + "<longDescription>Where is the sum computed?</longDescription><methods>"
            + "<method><qualifiedName>p.A.sum(int[])</qualifiedName><relevance>0</relevance><initial>true</initial></method>"
            + "<method><qualifiedName>p.A.gone()</qualifiedName><relevance>2</relevance><reason>not there</reason>"
            + "<initial>true</initial></method></methods></problem>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String text) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void loadReadsTheTask() throws IOException {
        Problem problem = Problem.load(write(TASK));
        assertEquals("flp", problem.getProject());
        assertEquals("Find the sum", problem.getTitle());
        assertEquals("Where is the sum computed?", problem.getLongDescription());
        assertEquals(2, problem.getMethods().size());
        Method gone = problem.getMethods().get(1);
        assertEquals("p.A.gone()", gone.getQualifiedName());
        assertEquals(Method.IRRELEVANT, gone.getRelevance());
        assertEquals("not there", gone.getReason());
        assertNull(problem.getMethods().get(0).getReason());
    }

    @Test
    public void saveThenLoadKeepsRelevanceReasonAndInitial() throws IOException {
        Problem problem = Problem.load(write(TASK));
        Method m = problem.getMethods().get(0);
        m.setRelevance(Method.RELEVANT);
        // Markup characters in the reason check that saving escapes them and loading gives the
        // same text back.
        m.setReason("adds <all> & returns");
        m.setInitial(false);
        File file = tmp.newFile();
        Problem.save(problem, file);

        Problem loaded = Problem.load(file);
        assertEquals("Find the sum", loaded.getTitle());
        Method back = loaded.getMethods().get(0);
        assertEquals(Method.RELEVANT, back.getRelevance());
        assertEquals("adds <all> & returns", back.getReason());
        assertFalse(back.isInitial());
        // The untouched second method must keep initial as true after the round trip.
        assertTrue(loaded.getMethods().get(1).isInitial());
        assertEquals("p.A.sum(int[])", back.getQualifiedName());
    }

    @Test
    public void malformedFilesAreTaskFormatErrors() throws IOException {
        // An unclosed element, a root other than problem, and a relevance that is not a number;
        // each must raise TaskFormatException, and any other exception ends the test with an
        // error.
        for (String text : new String[] { "<problem><title>unclosed", "<project>flp</project>",
                "<problem><methods><method><relevance>high</relevance></method></methods></problem>" }) {
            try {
                Problem.load(write(text));
                fail("loaded: " + text);
            } catch (TaskFormatException e) {
                // expected
            }
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsAnIOError() throws IOException {
        // A missing file surfaces as FileNotFoundException, not as a format error.
        Problem.load(new File(tmp.getRoot(), "missing.xml"));
    }

    @Test(expected = IOException.class)
    public void aFileThatCannotBeWrittenIsAnIOError() throws IOException {
        // The parent folder "missing" does not exist, so the save must fail with an IOException.
        Problem.save(Problem.load(write(TASK)), new File(tmp.getRoot(), "missing/task.xml"));
    }

    @Test
    public void splitQualifiedNameSeparatesClassAndMethod() {
        // The split is at the dot before the method name, so outer and nested types stay together
        // in the first part; a name without a parameter list gives null.
        assertArrayEquals(new String[] { "p.q.A.B", "m(int,String[])" }, Util.splitQualifiedName("p.q.A.B.m(int,String[])"));
        assertArrayEquals(new String[] { "A", "m()" }, Util.splitQualifiedName("A.m()"));
        assertNull(Util.splitQualifiedName("p.A.field"));
    }
}
