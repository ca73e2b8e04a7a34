/*
 * Writes a macro file into a temporary folder, runs it through MainDiscovery.main with -run-macro,
 * then reads the files that each macro job leaves behind. Every macro starts with a $PATH$ line,
 * which later lines reference. Batch runs over a folder, grouping of result tables, mending of the
 * ± sign, the Friedman test and the functional-feature experiment types are covered in turn.
 */
package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test per macro job, each through Tools.runMacro as -run-macro starts it. */
public class MacroJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * $PATH$ ends with '/', so macro lines append folder names to it directly; the grouping test
     * adds a second $PATH$ line, and its assertions show that the second value is the one used.
     */
    private String runMacro(String text) {
        File macro = Fixtures.write(tmp.getRoot(), "macro.txt", "$PATH$=" + tmp.getRoot().getPath() + "/\n" + text);
        return Fixtures.printed(() -> MainDiscovery.main(new String[] { "-run-macro", macro.getPath() }));
    }

    @Test
    public void batchRunsEveryArffOfTheFolderOnce() throws Exception {
        File data = tmp.newFolder("data");
        Fixtures.productArff(data, "mine.arff");
        // iris is a key of DatasetClassAttributes: its class attribute is "class", not "y"
        Fixtures.write(data, "iris.arff", DiscoveryUtils.replaceText(DiscoveryUtils.readFile(Fixtures.productArff(tmp.getRoot(), "x.arff").getPath()),
                "@attribute y", "@attribute class"));
        // >>start opens a task of key=value lines and >>run executes it; the # line is passed over
        // as a comment.
        String macro = "$APPROACH$=FEADIS\n# a comment\n>>start\nFOLDER=$PATH$data/\nfolds=3\nefolds=3\niterations=20\nistop=5\nexploratory=false\n>>run\n";
        String out = runMacro(macro);
        // Both datasets are processed, including iris with its differently named class attribute.
        assertTrue(out.contains("processing... {iris}"));
        assertTrue(out.contains("processing... {mine}"));
        for (String name : new String[] { "iris", "mine" }) {
            ArrayList table = DiscoveryUtils.readLines(data.getPath() + "/" + name + "_results.xls");
            assertEquals("Test#\tInstances\tC45\tFEADIS[C45]", table.get(0));
            assertEquals(6, table.size());
        }
        // A second run of the same macro processes nothing, since both datasets already have their
        // result tables.
        assertFalse(runMacro(macro).contains("processing..."));
    }

    @Test
    public void finalGroupsTheResultTablesOfEachSubfolder() throws Exception {
        File sub = tmp.newFolder("runs", "a");
        Fixtures.write(sub, "one_results.xls", "Test#\tInstances\tC45\tFEADIS[C45]\n1\t10\t80.0\t90.0\n\t\t\t\n\t\t80.00±0.00\t90.00±0.00");
        Fixtures.write(sub, "two_results.xls", "Test#\tInstances\tC45\tFEADIS[C45]\n1\t10\t70.0\t75.0\n\t\t\t\n\t\t70.00±0.00\t75.00±0.00");
        // The run time is taken from the "Total running time" line of each timing file.
        Fixtures.write(sub, "one_results_2026-01-01_10_00_00.txt", "Started at: x\nTotal running time: 00:00:01.500\n");
        // an interrupted run leaves a blank timing file
        Fixtures.write(sub, "two_results_2026-01-01_11_00_00.txt", "\n");
        runMacro("$PATH$=" + tmp.getRoot().getPath() + "/runs\n>>final\n");
        ArrayList grouped = DiscoveryUtils.readLines(sub.getPath() + "/_grouped.xls");
        // The grouped file holds the folder path, a header naming the dataset column, and then
        // each table's summary row under its dataset name.
        assertEquals(sub.getPath() + "/", grouped.get(0));
        assertEquals("dataset\tC45\tFEADIS[C45]", grouped.get(1));
        assertEquals("one\t80.00±0.00\t90.00±0.00", grouped.get(2));
        assertEquals("two\t70.00±0.00\t75.00±0.00", grouped.get(3));
        ArrayList times = DiscoveryUtils.readLines(sub.getPath() + "/_grouped_time.xls");
        assertEquals("dataset\ttime", times.get(0));
        assertEquals("one\t00:00:01.500", times.get(1));
        // The blank timing file of "two" yields no row, so the file holds only the header and one
        // line.
        assertEquals(2, times.size());
    }

    @Test
    public void excelAnsiMendsThePlusMinusSign() throws Exception {
        File sub = tmp.newFolder("sub");
        // "bad" has an extra character before ±; "good" does not, and "top" sits directly in the
        // root folder.
        Fixtures.write(sub, "bad.xls", "a\t1.00\u05b2\u00b10.50");
        Fixtures.write(sub, "good.xls", "a\t1.00\u00b10.50");
        Fixtures.write(tmp.getRoot(), "top.xls", "a\t1.00\u05b2\u00b10.50");
        runMacro(">>excel_ansi\n");
        // The mended file reads back with one extra empty line. The correct file is unchanged, and
        // the root-level file keeps its character, so only subfolders are processed.
        assertEquals("a\t1.00\u00b10.50\n\n", DiscoveryUtils.readFile(sub.getPath() + "/bad.xls"));
        assertEquals("a\t1.00\u00b10.50\n", DiscoveryUtils.readFile(sub.getPath() + "/good.xls"));
        assertEquals("a\t1.00\u05b2\u00b10.50\n", DiscoveryUtils.readFile(tmp.getRoot().getPath() + "/top.xls"));
    }

    @Test
    public void friedmanTestRanksMethodsWithTies() throws Exception {
        // The "bad,row" line is skipped, leaving four rows of three methods.
        Fixtures.write(tmp.getRoot(), "acc_ft.csv", "A,B,C\n0.9,0.8,0.8\n0.7,0.9,0.6\n0.5,0.6,0.7\nbad,row\n0.8,0.7,0.6\n");
        runMacro(">>FT\n");
        ArrayList lines = DiscoveryUtils.readLines(tmp.getRoot().getPath() + "/acc_ft_results.csv");
        assertEquals("A,B,C,", lines.get(0));
        // ranks per row: [1,2.5,2.5] [2,1,3] [3,2,1] [1,2,3]
        assertEquals("1.75,1.875,2.375,", lines.get(1));
        // statistic 12/(4*3*4) * (7^2 + 7.5^2 + 9.5^2) - 3*4*4 = 0.875, two degrees of freedom
        double p = Double.parseDouble(((String) lines.get(2)).substring("pValue=".length()));
        // A chi-square value with two degrees of freedom has survival exp(-x/2).
        assertEquals(Math.exp(-0.875 / 2), p, 1e-9);
    }

    @Test
    public void functionalFeatureExperimentsWriteTheirTables() throws Exception {
        File data = tmp.newFolder("claim");
        Fixtures.productArff(data, "random.arff");
        String task = ">>start\nFOLDER=$PATH$claim/\nclassifiers=C45,NaiveBayes\n";
        String d = data.getPath() + "/";
        // The same task runs with each experiment type in turn, and a final pack task merges two
        // of the resulting tables.
        runMacro("$APPROACH$=CLAIM\n" //
                + task + "type=self-hypothesis\nself.values=actual\n>>run\n" //
                + task + "type=cv-full\n>>run\n" //
                + task + "type=cv-holdout\n>>run\n" //
                + task + "type=cv-in-cv\n>>run\n" //
                + task + "type=cv-loop\ncv.features=2\ncv.addfeature.sum=true\ncv.addfeature.vote=true\n>>run\n" //
                + task + "type=self\nself.values=random\nself.features=2\n>>run\n" //
                + task + "type=FEADIS\nFEADIS.test=C45,NaiveBayes\nFEADIS.istop=5\nFEADIS.efolds=3\nFEADIS.print=progress\n>>run\n" //
                + ">>start\ntype=pack-xls-results\npack.items=h,c\npack.file.h=" + d + "all_(cv-holdout).xls\npack.file.c=" + d
                + "all_(cv-in-cv).xls\npack.file.output=" + d + "packed.xls\n>>run\n");

        for (String c : new String[] { "C45", "NaiveBayes" }) {
            // One hypothesis file is written for each classifier.
            String hypothesis = DiscoveryUtils.readFile(d + "random_[" + c + "]_HypActualFeature.txt");
            assertTrue(hypothesis.contains(">> Hypothesis with predicted feature: \n"));
            assertTrue(hypothesis.contains("FuncFeature"));
        }
        String cell = "\t[0-9.]+±[0-9.]+";
        // Each pair maps a type to the name it uses in the per-dataset file.
        for (String[] mode : new String[][] { { "cv-full", "cvFull" }, { "cv-holdout", "cvHoldout" }, { "cv-in-cv", "cvINcv" }, { "self", "self" },
                { "FEADIS", "FEADIS" } }) {
            ArrayList all = DiscoveryUtils.readLines(d + "all_(" + mode[0] + ").xls");
            assertEquals(mode[0], "\tC45\tNaiveBayes", all.get(0));
            assertTrue(mode[0], ((String) all.get(1)).matches("random" + cell + cell));
            // The "(F)" row scores the data with the functional feature added.
            assertTrue(mode[0], ((String) all.get(2)).matches("random \\(F\\)" + cell + cell));
            // With one dataset in the folder, the combined table and the per-dataset table hold
            // the same lines.
            assertEquals(all, DiscoveryUtils.readLines(d + "random_(" + mode[1] + ").xls"));
        }
        ArrayList loop = DiscoveryUtils.readLines(d + "all_(cv-loop).xls");
        assertEquals(4, loop.size());
        // cv-loop with two features yields four lines: header, base row and a row for each added
        // feature count.
        assertTrue(((String) loop.get(3)).matches("random \\(2\\)" + cell + cell));

        ArrayList packed = DiscoveryUtils.readLines(d + "packed.xls");
        assertEquals("\tC45\tNaiveBayes\t", packed.get(0));
        assertEquals(DiscoveryUtils.readLines(d + "all_(cv-holdout).xls").get(1) + "\t", packed.get(1));
        // Packed cells may carry an (h) or (c) tag naming the table they came from.
        assertTrue(((String) packed.get(2)).matches("random \\(F\\)(\t[0-9.]+±[0-9.]+( \\((h|c)\\))?){2}\t"));
    }
}
