/*
 * Checks the rules beneath the jobs. These are ARFF attribute parsing and nominal indexing,
 * cross-validation folds on nominal and numeric classes, and random formula building under many
 * seeds. They also cover option defaults and path prefixing, and how classifier names are looked
 * up. Private FeatureSpace ordering is reached through reflection.
 */
package discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: attribute declarations, folds, formulas, options, classifier names. */
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nominalValuesMapToOneBasedIndexes() {
        // Spaces inside the value list are trimmed, values map to 1-based indexes, and an unknown
        // value becomes '?'.
        AttributeDeclaration colour = new AttributeDeclaration("@attribute colour {red, green,blue}");
        assertEquals("colour", colour.attributeName);
        assertFalse(colour.isNumeric);
        assertArrayEquals(new String[] { "red", "green", "blue" }, colour.nominalValues);
        assertEquals("2;3;?", colour.toIndexValues("green;blue;pink"));
        assertEquals("{1,2,3}", colour.formatIndexSpec());
        assertEquals("red=1,green=2,blue=3", colour.describeIndexes(","));

        // The keyword is matched case-insensitively, tabs act as separators, and a vector counts
        // as numeric, with its values passed through unchanged.
        AttributeDeclaration tabbed = new AttributeDeclaration("@ATTRIBUTE\tv\tVECTOR");
        assertEquals("v", tabbed.attributeName);
        assertTrue(tabbed.isVector);
        assertTrue(tabbed.isNumeric);
        assertEquals("1;2.5", tabbed.toIndexValues("1;2.5"));
        assertEquals("", tabbed.describeIndexes(","));
    }

    @Test
    public void crossValidationTestsEveryRecordOnce() throws Exception {
        File dir = tmp.getRoot();
        for (File arff : new File[] { Fixtures.productArff(dir, "p.arff"), Fixtures.ratioArff(dir, "r.arff") }) {
            FeatureSpace fs = new FeatureSpace("t", DiscoveryUtils.readFile(arff.getPath()), "y");
            int[] tested = new int[36];
            // recordIndexes holds the training records in sorted order, since binarySearch needs
            // that; recordOrder holds the records tested in that fold.
            for (RecordIndexReader fold : fs.crossValidate(5, !fs.isNumericClass(), fs.isNumericClass())) {
                assertEquals(36, fold.recordIndexes.length + fold.recordOrder.length);
                for (int record : fold.recordOrder) {
                    tested[record]++;
                    assertTrue(Arrays.binarySearch(fold.recordIndexes, record) < 0);
                }
            }
            int[] once = new int[36];
            Arrays.fill(once, 1);
            assertArrayEquals(arff.getName(), once, tested);
            // Building the folds leaves no helper index column in the attribute names.
            assertFalse(fs.names.contains("_DATASET_RECORD_INDEX_"));
        }

        // stratified folds of a numeric class are cut from the class-sorted order and name its records
        FeatureSpace ratio = new FeatureSpace("r", DiscoveryUtils.readFile(dir.getPath() + "/r.arff"), "y");
        // The first fold's test records are the first twelve of this class-sorted order, sorted by
        // record number.
        int[] order = ratio.generateIndices(3);
        int[] first = Arrays.copyOf(order, 12);
        Arrays.sort(first);
        assertArrayEquals(first, ratio.crossValidate(3, true, false)[0].recordOrder);
        // a subset of records is ordered by its own class values
        Method interleave = FeatureSpace.class.getDeclaredMethod("interleaveIndices", int[].class, int.class);
        interleave.setAccessible(true);
        int[] odd = new int[18];
        for (int i = 0; i < 18; i++) {
            odd[i] = 2 * i + 1;
        }
        int[] byClass = (int[]) interleave.invoke(ratio, odd, 18);
        for (int i = 1; i < 18; i++) {
            assertTrue(Double.parseDouble(((String[]) ratio.rows.get(byClass[i - 1]))[3]) <= Double.parseDouble(((String[]) ratio.rows.get(byClass[i]))[3]));
        }
    }

    @Test
    public void formulasFollowTheOperationsForm() {
        // Forty seeds exercise the random constants and random choices across their ranges.
        for (long seed = 0; seed < 40; seed++) {
            DiscoveryUtils.setSeed(seed);
            // abs is unary, so b and the second operation are ignored; the trailing flag is F
            // here.
            assertEquals("abs(a)\tF", DiscoveryUtils.buildFormula("abs", "sum", "a", "b", false, false));
            // The mod constant ranges over 2 to 100, and the pow exponent over 2 to 5.
            assertTrue(DiscoveryUtils.buildFormula("mod", "sum", "a", "b", false, false).matches("mod\\(a,([2-9]|[1-9][0-9]|100)\\)\tF"));
            assertTrue(DiscoveryUtils.buildFormula("pow", "sum", "a", "b", false, false).matches("pow\\(a,[2-5]\\)\tF"));
            assertTrue(DiscoveryUtils.buildFormula("eq1", "sum", "a", "b", false, false).matches("add\\(mul\\(a,([0-9]+|b)\\),([1-9]|10)\\)\tF"));
            // a time-based second argument alone swaps the arguments and takes the second operation
            String swapped = DiscoveryUtils.buildFormula("add", "sum", "a", "v", false, true);
            assertTrue(swapped, swapped.equals("sum(v)\tT") || swapped.matches("add\\(a,([1-9]|10)\\)\tF"));
            // gradient needs two time-based arguments, or it becomes the interval of the first
            assertEquals("interval(v)\tT", DiscoveryUtils.buildFormula("gradient", "gradient", "v", "w", true, false));
            // a binary form of an argument with itself is no formula
            String same = DiscoveryUtils.buildFormula("add", "add", "a", "a", false, false);
            assertTrue(same == null || same.matches("add\\(a,([1-9]|10)\\)\tF"));
        }
    }

    @Test
    public void optionsTakeDefaultsAndPrefixBareFileNames() {
        // A -gen_tries of 50 drops to 10 and a -gen_diff of -3 rises to 0. Without -test, the
        // -train name fills testParts, and bare file names gain the dataset folder prefix.
        ExperimentConfig bare = new ExperimentConfig(Fixtures.args("-approach", "FEADIS", "-file", "prod.arff", "-class", "y", "-xls", "out.xls",
                "-gen_tries", "50", "-gen_diff", "-3", "-train", "NaiveBayes"));
        assertEquals("dataset/prod.arff", bare.file);
        assertEquals("prod", bare.datasetName);
        assertEquals("dataset/out.xls", bare.xlsPath);
        assertEquals(10, bare.genTries);
        assertEquals(0.0, bare.genDiff, 0);
        assertArrayEquals(new String[] { "NaiveBayes" }, bare.testParts);
        assertEquals("progress", bare.printMode);

        // With -path set, a file name that already has a folder is kept as given, and only the xls
        // name gains the path. The -test list is trimmed, and train defaults to "?".
        ExperimentConfig pathed = new ExperimentConfig(Fixtures.args("-path", "runs/", "-file", "d/x.arff", "-xls", "o.xls", "-test", "C45, SMO"));
        assertEquals("d/x.arff", pathed.file);
        assertEquals("x", pathed.datasetName);
        assertEquals("runs/o.xls", pathed.xlsPath);
        assertArrayEquals(new String[] { "C45", "SMO" }, pathed.testParts);
        assertEquals("?", pathed.train);
    }

    @Test
    public void unknownClassifierNameIsRefused() throws Exception {
        try {
            // An unknown plain name ends in a NullPointerException from the lookup.
            ClassifierUtils.createClassifier("NoSuchClassifier");
            fail("created an unknown classifier");
        } catch (NullPointerException e) {
            // the name has no entry in the classifier registry
        }
        // A wrapper around an unknown base classifier gives a null classifier instead of throwing.
        assertNull(new ClassifierHolder("AdaBoost-NoSuch").classifier);
        assertEquals("weka.classifiers.meta.Bagging", ClassifierUtils.createClassifier("Bagging-C45").getClass().getName());
    }
}
