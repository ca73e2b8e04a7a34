/*
 * Runs MainDiscovery.runApproach end to end on small generated datasets while System.out is
 * captured. Each test checks both the returned ResultsTable and the printed report. The run helper
 * builds the argument map that the command line would give, including a fixed small search budget,
 * and each test adds its approach and extra options. Refused starts return null and print the
 * usage text, and the tests check these alongside the successful runs. One test instead drives
 * every classifier from the help list through ClassifierUtils directly, on a fixed train/test
 * split.
 */
package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;

/** One test per job of the command-line program, run as MainDiscovery.main joins it. */
public class JobsTest {

    /**
     * A fresh temporary folder per test holds the generated ARFF files and any result files a run
     * writes next to them.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three folds, three evaluation folds and a small iteration budget keep each job fast enough
     * for a unit test.
     */
    private static final String[] SMALL = { "-folds", "3", "-efolds", "3", "-iterations", "20", "-istop", "5" };

    /**
     * The class is always y, which is the class attribute of every fixture dataset; extra options
     * are appended after the shared small budget.
     */
    private Map run(String approach, File arff, String... more) {
        List<String> argv = new ArrayList<String>();
        argv.add("-approach");
        argv.add(approach);
        argv.add("-file");
        argv.add(arff.getPath());
        argv.add("-class");
        argv.add("y");
        for (String s : SMALL) {
            argv.add(s);
        }
        for (String s : more) {
            argv.add(s);
        }
        return DiscoveryUtils.parseArgs(argv.toArray(new String[0]));
    }

    /**
     * Used as a smoke check that a job produced real scores, not zero-filled arrays.
     */
    private static void assertAllPositive(double[] values) {
        for (double v : values) {
            assertTrue("score " + v, v > 0.0);
        }
    }

    @Test
    public void helpPrintsUsageOptionsAndClassifiers() {
        // A one-element array lets the lambda hand its result out, since a lambda can only capture
        // effectively final locals.
        final ResultsTable[] result = new ResultsTable[1];
        String out = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(Fixtures.args("-help")));
        assertNull(result[0]);
        assertTrue(out.contains("Example of use: java -jar discovery.jar -approach"));
        assertTrue(out.contains("-efolds 3"));
        assertTrue(out.contains("List of available classifiers\n============\nNaiveBayes\nLogistic\n"));
        assertTrue(out.contains("AdaBoost-<Classifier>"));
    }

    @Test
    public void startWithoutApproachOrDatasetIsRefused() throws Exception {
        File arff = Fixtures.productArff(tmp.getRoot(), "prod.arff");
        // Both slots start non-null, so the null asserts prove that runApproach really returned
        // null.
        final ResultsTable[] result = { new ResultsTable(), new ResultsTable() };
        String out1 = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(Fixtures.args("-file", arff.getPath(), "-class", "y")));
        String out2 = Fixtures.printed(() -> result[1] = MainDiscovery.runApproach(Fixtures.args("-approach", "FEADIS", "-file", arff.getPath())));
        assertNull(result[0]);
        assertNull(result[1]);
        assertTrue(out1.startsWith("Missing approach parameter."));
        assertTrue(out1.contains("List of available classifiers"));
        assertTrue(out2.startsWith("Missing file or target parameters."));
    }

    @Test
    public void startFromSetupFile() throws Exception {
        // the shipped dataset/setup.config, read when there are no arguments
        final ResultsTable[] shipped = new ResultsTable[1];
        // An empty map stands for no arguments, which makes the job read the setup file under the
        // working directory; this test therefore needs the shipped dataset folder in place.
        String out = Fixtures.printed(() -> shipped[0] = MainDiscovery.runApproach(new HashMap()));
        assertEquals("dataset/prod.arff", shipped[0].options.file);
        assertAllPositive(shipped[0].meanAbsErrors[0]);
        assertTrue(out.contains("--- FINAL accuracies ---"));

        File dir = tmp.newFolder("setup");
        Fixtures.ratioArff(dir, "ratio.arff");
        // Spaces around '=' are accepted, as the first line shows, and the file name is relative
        // to the -path folder.
        Fixtures.write(dir, "setup.config", "approach = FEAGEN\nfile=ratio.arff\nclass=y\nfolds=2\nefolds=3\niterations=10\nexploratory=false\n");
        final ResultsTable[] own = new ResultsTable[2];
        Fixtures.printed(() -> own[0] = MainDiscovery.runApproach(Fixtures.args("-path", dir.getPath() + "/")));
        assertEquals(dir.getPath() + "/ratio.arff", own[0].options.file);
        assertEquals("FEAGEN", own[0].options.approach);
        // folds=2 in the setup file gives two per-fold entries for the single classifier.
        assertEquals(2, own[0].ccFirst[0].length);
        assertTrue(own[0].ccFirst[0][1] > 0.5);

        // A -path folder without a setup file ends the start with a message and the usage text.
        String missing = Fixtures.printed(() -> own[1] = MainDiscovery.runApproach(Fixtures.args("-path", dir.getPath() + "/none/")));
        assertNull(own[1]);
        assertTrue(missing.startsWith("Setup file not exists."));
        assertTrue(missing.contains("List of available classifiers"));
    }

    @Test
    public void classifyNominalClassComparesBaseAndDiscoveredFeatures() throws Exception {
        File arff = Fixtures.productArff(tmp.getRoot(), "prod.arff");
        final ResultsTable[] result = new ResultsTable[1];
        String out = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(run("FEADIS", arff, "-test", "C45,NaiveBayes", "-print", "basic", "-exploratory", "false")));
        ResultsTable table = result[0];
        // The two names given to -test produce two rows of per-fold scores.
        assertEquals(2, table.correlations.length);
        for (int c = 0; c < 2; c++) {
            assertAllPositive(table.correlations[c]);
            assertAllPositive(table.meanAbsErrors[c]);
        }
        // The per-fold instance counts add up to the 36 rows, so every record is tested exactly
        // once.
        assertEquals(36, table.instanceCounts[0] + table.instanceCounts[1] + table.instanceCounts[2]);
        assertTrue(out.contains("fold=3\n=================="));
        assertTrue(out.contains("NaiveBayes: " + table.correlations[1][2] + "% => " + table.meanAbsErrors[1][2] + "%"));
        assertTrue(out.contains("used classifier: classifier-SCORE[STD] => FEADIS-SCORE[STD]"));
        // The printed mean weights each fold's score by that fold's instance count, and the
        // standard deviation follows in brackets.
        double mean = DiscoveryUtils.weightedMean(table.correlations[0], table.instanceCounts);
        assertTrue(out.contains("C45: " + mean + "% [" + DiscoveryUtils.stdDevOf(table.correlations[0]) + "] => "));
    }

    @Test
    public void classifyNumericClassReportsCorrelationAndError() throws Exception {
        File arff = Fixtures.ratioArff(tmp.getRoot(), "ratio.arff");
        final ResultsTable[] result = new ResultsTable[1];
        String out = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(run("FEADIS", arff, "-print", "basic", "-exploratory", "false")));
        ResultsTable table = result[0];
        // A numeric class switches the report to correlation and mean absolute error per fold, and
        // the training classifier defaults to LinearRegression.
        assertTrue(table.extendedFormat);
        assertEquals("LinearRegression", table.options.train);
        for (int fold = 0; fold < 3; fold++) {
            // Both the base-feature model and the discovered-feature model must correlate above
            // 0.5 with y in each of the three folds.
            assertTrue(table.ccFirst[0][fold] > 0.5);
            assertTrue(table.ccSecond[0][fold] > 0.5);
            assertTrue(table.maeFirst[0][fold] > 0.0);
        }
        assertTrue(out.contains("LinearRegression: " + table.ccFirst[0][0] + "[" + table.maeFirst[0][0] + "] => " + table.ccSecond[0][0] + "["));
        assertTrue(out.contains("used classifier: classifier-CC[MAE] => FEADIS-CC[MAE]"));
        assertTrue(out.contains("LinearRegression: " + table.ccAverage[0] + "[" + table.maeAverage[0] + "] => " + table.ccSpread[0]));

        // a classifier that refuses a numeric class fails the folds: the run says why and gives no final means
        String failed = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(run("FEADIS", arff, "-test", "LibSVMLinear", "-exploratory", "false")));
        // A failing fold makes the whole run return null rather than a partial table.
        assertNull(result[0]);
        assertTrue(failed.contains("Cannot handle numeric class"));
        assertFalse(failed.contains("FINAL accuracies"));
    }

    @Test
    public void feagenSearchesByPlainGeneration() throws Exception {
        File arff = Fixtures.productArff(tmp.getRoot(), "prod.arff");
        final ResultsTable[] result = new ResultsTable[1];
        String out = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(run("FEAGEN", arff, "-print", "full", "-exploratory", "false")));
        assertAllPositive(result[0].meanAbsErrors[0]);
        // Full print mode shows each generation step; FEAGEN prints no [operators] section, while
        // the FEADIS variants below print one.
        assertTrue(out.contains("----- feature generation -----\n>> "));
        assertTrue(out.contains("used classifier: classifier-SCORE[STD] => FEAGEN-SCORE[STD]"));
        assertTrue(!out.contains("[operators]"));
    }

    @Test
    public void vecdisAggregatesVectorAttributes() throws Exception {
        File arff = Fixtures.vectorArff(tmp.getRoot(), "vec.arff");
        final ResultsTable[] result = new ResultsTable[1];
        // With -classify false, the job skips the classifier comparison and prints the discovered
        // model and its feature lists instead.
        String out = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(run("VECDIS", arff, "-classify", "false")));
        assertNotNull(result[0]);
        String features = out.substring(out.indexOf("** features **"), out.indexOf("** feature values **"));
        // the class compares the vector's first and last values: only an aggregate over v tells it
        assertTrue(features, features.matches("(?s).*\n[a-z]+[0-9]?\\(v\\)\n.*"));
        // The class values are listed with their 1-based indexes.
        assertTrue(out.contains("y: {lo=1,hi=2}"));
    }

    @Test
    public void feadisSearchVariantsBuildTheSecondCandidate() throws Exception {
        File arff = Fixtures.productArff(tmp.getRoot(), "prod.arff");
        // Each pair gives a -gen_rtype value and the progress line that this search variant must
        // print.
        String[][] variants = { { "reverse", ">> reverse-order..." }, { "hill", ">> hill-climbing..." }, { "dim", ">> diminution..." },
                { "fold", ">> fold-variance {f:5}..." } };
        for (String[] variant : variants) {
            final ResultsTable[] result = new ResultsTable[1];
            // -gen_diff 0 shows up as dx=0.000% in the generate line.
            String out = Fixtures.printed(() -> result[0] = MainDiscovery.runApproach(run("FEADIS", arff, "-gen_rtype", variant[0], "-print", "full",
                    "-folds", "2", "-exploratory", "false", "-gen_tries", "2", "-gen_diff", "0", "-dfeatures", "2", "-n2n", "true")));
            assertTrue(variant[0], out.contains("[operators]\n>> generate...(dx=0.000%)\n"));
            assertTrue(variant[0], out.contains(variant[1]));
            assertTrue(variant[0], out.contains(">> chosen: ["));
            // evalFolds stays at the shared value of 3 even though -folds is 2 here, so the two
            // options are read separately.
            assertEquals(3, result[0].options.evalFolds);
            assertAllPositive(result[0].meanAbsErrors[0]);
        }
    }

    @Test
    public void exploratoryModeWritesTheModelWithFormulas() throws Exception {
        File arff = Fixtures.productArff(tmp.getRoot(), "prod.arff");
        // A larger search budget than the shared one, so that the product feature behind the class
        // gets found.
        String out = Fixtures.printed(() -> MainDiscovery.runApproach(run("FEADIS", arff, "-classify", "false", "-iterations", "200", "-istop", "30")));
        String hypothesis = out.substring(out.indexOf("** hypothesis **"), out.indexOf("** features **"));
        String features = out.substring(out.indexOf("** features **"), out.indexOf("** feature values **"));
        assertTrue(hypothesis.contains("J48 pruned tree"));
        // The base attributes and the class come first in the features section, in file order.
        assertTrue(features.contains("\na\nb\nc\ny\n"));
        // every feature that the tree uses appears as its formula, not as a positional name
        assertTrue(!hypothesis.contains("_F"));
        // Either operand order is accepted, since both render the same product.
        assertTrue(hypothesis, hypothesis.contains("(a*b)") || hypothesis.contains("(b*a)"));
        assertTrue(out.contains("y: {lo=1,hi=2}\nEnded at: "));
    }

    @Test
    public void resultFilesAreWritten() throws Exception {
        File arff = Fixtures.productArff(tmp.getRoot(), "prod.arff");
        String base = tmp.getRoot().getPath() + "/prod";
        // One run asks for the results table, the predictions, the timestamped log and the
        // per-fold trace files all at once.
        Fixtures.printed(() -> MainDiscovery.runApproach(run("FEADIS", arff, "-save", "true", "-xls", base + ".xls", "-pred", "true", "-trace", "true")));

        ArrayList xls = DiscoveryUtils.readLines(base + ".xls");
        assertEquals("Test#\tInstances\tC45\tFEADIS[C45]", xls.get(0));
        // The table has six lines: a header, one line per fold, a blank row and a summary row.
        assertEquals(6, xls.size());
        // The summary row holds mean±deviation for each column.
        assertTrue(((String) xls.get(5)).matches("\t\t[0-9.]+±[0-9.]+\t[0-9.]+±[0-9.]+"));

        ArrayList predictions = DiscoveryUtils.readLines(base + "_predictions.xls");
        assertEquals("Actual\tC45\tFEADIS[C45]", predictions.get(0));
        // One header line, then one line per record of the 36-row dataset.
        assertEquals(37, predictions.size());

        // The log name carries a run-specific suffix, so it is found by its prefix and extension.
        String[] logs = tmp.getRoot().list((dir, name) -> name.startsWith("prod_results_") && name.endsWith(".txt"));
        assertEquals(1, logs.length);
        ArrayList log = DiscoveryUtils.readLines(tmp.getRoot().getPath() + "/" + logs[0]);
        assertTrue(((String) log.get(0)).startsWith("Started at: "));
        assertTrue(log.contains("--- FINAL accuracies ---"));
        assertTrue(((String) log.get(log.size() - 1)).startsWith("Total running time: "));

        for (int fold = 1; fold <= 3; fold++) {
            // Trace files use positional names such as _F1_, and each fold's feature code maps the
            // class name to _C_.
            assertTrue(DiscoveryUtils.readFile(base + "_TRACE_FOLD" + fold + ".arff").startsWith("@relation internal\n@attribute _F1_ real\n"));
            assertTrue(DiscoveryUtils.readLines(base + "_TRACE_FOLD" + fold + "_FEATURE_CODE.txt").contains("_C_=y"));
        }
        // The base attributes are listed first, in file order, followed by the class.
        assertTrue(DiscoveryUtils.readFile(base + "_TRACE_FDISCOVERY_FEATURE_CODE.txt").startsWith("_F1_=a\n_F2_=b\n_F3_=c\n_C_=y\n"));
        // In the trace, nominal class values are written as 1-based indexes.
        assertTrue(DiscoveryUtils.readFile(base + "_TRACE_FDISCOVERY.arff").contains("@attribute _C_ {1,2}"));
        String xml = DiscoveryUtils.readFile(base + "_TRACE_DiscoveryResults.xml");
        assertTrue(xml.startsWith("<DiscoveryResults>\n  <options>\n    <datasetName>prod</datasetName>"));
    }

    @Test
    public void everyClassifierOfTheHelpListScores() throws Exception {
        String help = Fixtures.printed(() -> MainDiscovery.runApproach(Fixtures.args("-help")));
        // The names sit after the '=' rule that follows the list heading; 13 is the length of
        // twelve '=' signs plus the newline. The list ends at the dashed line.
        String list = help.substring(help.indexOf("============\n", help.indexOf("List of available classifiers")) + 13, help.indexOf("-------------"));
        List<String> names = new ArrayList<String>();
        for (String line : list.split("\n")) {
            names.add(line.split(" ")[0]);
        }
        // The help text shows the wrapper classifiers only as a pattern, so two concrete
        // combinations are added by hand.
        names.add("AdaBoost-C45");
        names.add("Bagging-NaiveBayes");
        // Forty-two names come from the help list, plus the two combinations.
        assertEquals(44, names.size());

        File dir = tmp.getRoot();
        FeatureSpace nominal = new FeatureSpace("prod", DiscoveryUtils.readFile(Fixtures.productArff(dir, "p.arff").getPath()), "y");
        FeatureSpace numeric = new FeatureSpace("ratio", DiscoveryUtils.readFile(Fixtures.ratioArff(dir, "r.arff").getPath()), "y");
        // These six run on the numeric-class dataset; all the other classifiers run on the nominal
        // one.
        List<String> numericOnly = java.util.Arrays.asList("GaussianProcesses", "SMOreg", "LinearRegression", "M5Rules", "SVMnumPoly", "SVMnumRBF");
        // Every third record (0, 3, ..., 33) is tested and the rest train. The expression i - i/3
        // - 1 packs the training records: i=1 goes to 0, i=2 to 1, i=4 to 2 and i=35 to 23.
        int[] train = new int[24], test = new int[12];
        for (int i = 0; i < 36; i++) {
            if (i % 3 == 0) {
                test[i / 3] = i;
            } else {
                train[i - i / 3 - 1] = i;
            }
        }
        for (String name : names) {
            FeatureSpace fs = numericOnly.contains(name) ? numeric : nominal;
            Instances trainSet = fs.toInstances(train);
            ClassifierRun run = ClassifierUtils.runExperiment(name, trainSet, fs.toInstances(test));
            assertTrue(name + " scored " + run.score, run.score > 0.0);
            // There is one target per test record and one output per training record.
            assertEquals(12, run.targets.length);
            assertEquals(24, run.outputs.length);
            // the training pass stays out of the test evaluation
            assertEquals(12, run.evaluation.numInstances(), 0);
        }
    }

    @Test
    public void parserDemoPrintsItsLines() {
        // The parser's main evaluates a fixed list of demo expressions, and their full printed
        // text must match.
        String out = Fixtures.printed(() -> DiscoveryParser.main(new String[0]));
        assertEquals("T1: variables=A,B\nT1: functions=mul,add,sub\nT1: consts=5,10\nT1: y=((5+A)*(10-B)) =40\n"
                + "T2: y=([5,2,4]+A) =6;4;7\nT3: y=(sign([5,-2,4])+A) =[3,3,7]\nT4: y=((-4)+3) =-1\nT5: y=((a%3)/6)\n"
                + "T6: y=(((A+B)^2)/C) =5\nT7: y=((((-3)+6)^2)/(-9)) =-1\nT8: y=((((-3)+6)^2)/(-9)) =-1\n", out);
    }
}
