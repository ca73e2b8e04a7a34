package discovery;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.lang.ArrayUtils;

/**
 * Static utility library shared by the discovery components.
 */
public final class DiscoveryUtils {

	// --- File access -------------------------------------------------------------------------------------------------

	/** Reads the entire contents of the text file addressed by the given path/filename. */
	public static String readFile(String inputFilename) {

		// Any read failure, including a missing file, returns the empty string, the same result as
		// an empty file.
		String content = "";
		StringBuffer sb;

		try {
			sb = new StringBuffer();

			// Open input file:
			BufferedReader fp = new BufferedReader(new FileReader(inputFilename));

			// Read all lines:
			String line;
			// readLine strips "\n", "\r" and "\r\n", and every line gets a single "\n" back, so
			// the result always uses "\n" and ends with one after the last line.
			while ((line = fp.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}

			fp.close();
			content = sb.toString(); // convert to string

		} catch (Exception e) {
			content = "";
		}

		return content;
	}

	/** Writes the given string to the text file addressed by the given path/filename. */
	public static boolean writeFile(String fileName, String stringToBeSaved) {

		boolean success = false;

		try {
			// FileWriter truncates an existing file. println appends the platform line separator
			// after the content.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
			pw.println(stringToBeSaved);
			pw.close();

			success = true;

		} catch (Exception e) {
			// I/O errors are reported only through the false result; nothing is rethrown.
			success = false;
		}

		return success;
	}

	/**
	 * Loads a text file as an array list of strings (one element per line of text content). The array list is empty in
	 * case of error.
	 */
	public static ArrayList readLines(String fileName) {
		// Elements are lines without terminators. On error the list is empty, never null.
		ArrayList retval = new ArrayList();
		readLinesInto(retval, fileName);
		return retval;
	}

	/**
	 * Loads a text file as an array list of strings (one element per line of text content). Returns false in case of
	 * error.
	 */
	private static boolean readLinesInto(ArrayList outputLines, String inputFilename) {

		boolean success = false;

		try {
			// Open input file:
			BufferedReader fp = new BufferedReader(new FileReader(inputFilename));

			// Read all lines:
			String line;
			while ((line = fp.readLine()) != null) {
				outputLines.add(line);
			}

			fp.close();
			success = true;

		} catch (Exception e) {
			// Lines read before the failure are discarded, so callers never receive part of a
			// file.
			outputLines.clear();
			success = false;
		}

		return success;
	}

	/** Saves a text file line-by-line from an array list of strings. Returns false in case of error. */
	public static boolean writeLines(ArrayList lines, String fileName) {

		boolean success = false;

		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));

			for (int i = 0; i < lines.size(); i++) {
				// println(Object) writes a null element as the text "null".
				pw.println(lines.get(i));
			}

			pw.close();
			success = true;

		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/** Replaces the filename extension of the given path/filename. A new extension can be optionally added too. */
	public static String replaceExtension(String inputFileName, String newExtension) {

		String retval;

		int lastDotPosition = inputFileName.lastIndexOf('.');

		// A dot at index 0 or 1, or in a folder name, is not taken as an extension start, and the
		// new extension is appended instead: ".cfg" with ".bak" gives ".cfg.bak", while "data.csv"
		// with ".arff" gives "data.arff".
		if (lastDotPosition < 2 || lastDotPosition < Math.max(inputFileName.lastIndexOf('/'), inputFileName.lastIndexOf('\\'))) {
			retval = inputFileName + newExtension;
		} else {
			retval = inputFileName.substring(0, lastDotPosition) + newExtension;
		}

		return retval;
	}


	// --- Strings -----------------------------------------------------------------------------------------------------

	/** Counts occurrences of a substring inside another string. */
	public static int countOccurrences(String source, String searchText) {
		int matchCount;
		// Matches are counted without overlap: "aaaa" with "aa" gives 2. A null or empty argument
		// gives 0.
		matchCount = org.apache.commons.lang.StringUtils.countMatches(source, searchText);
		return matchCount;
	}

	/** Replaces all occurrences of a substring inside the given string, with another substring. */
	public static String replaceText(String input, String searchText, String newText) {
		// StringUtils.replace returns the input unchanged when the search text is null or empty or
		// the replacement is null.
		return org.apache.commons.lang.StringUtils.replace(input, searchText, newText);
	}

	/** Applies each key-based replacement in the given map to the given input string. */
	public static String applyReplacements(String input, String[] keys, Map valueMap) {

		String output = input;

		for (int i = 0; i < keys.length; i++) {
			// Keys are applied in array order, each on the previous result, so text inserted for
			// one key can be replaced again by a later key. A key missing from the map gives a
			// null replacement, which leaves the text unchanged.
			output = replaceText(output, keys[i], (String) valueMap.get(keys[i]));
		}

		return output;
	}

	/** Saves an exception error and its stack trace in a string. */
	public static String stackTraceToString(Exception exception) {

		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();

		return stackTrace;
	}

	/** Returns all keys from the given string-based map, in an string array. */
	public static String[] keysToArray(Map input) {

		// Order follows the map's iteration order. A non-String key fails with ClassCastException
		// at the cast.
		Set keys = input.keySet();
		ArrayList arr = new ArrayList();
		for (Object element : keys) {
			arr.add(element);
		}
		String[] output = new String[arr.size()];
		for (int i = 0; i < output.length; i++) {
			output[i] = (String) arr.get(i);
		}
		return output;
	}

	/** Splits the given string into two substrings, one before and another after (not including) the first occurrence of the given separator. */
	public static String[] splitOnce(String input, String separator) {
		String[] retval = new String[2];

		// Only the first occurrence splits: "a=b=c" with "=" gives "a" and "b=c". With no
		// occurrence the second part is "".
		int k = input.indexOf(separator);
		if (k == -1) {
			retval[0] = input;
			retval[1] = "";
		} else {
			retval[0] = input.substring(0, k);
			if (input.length() > k + separator.length()) {
				retval[1] = input.substring(k + separator.length());
			} else {
				retval[1] = "";
			}
		}

		return retval;
	}

	// --- Arrays and lists --------------------------------------------------------------------------------------------

	/** Sorts an array of string keys from the given string-based map, in descending order of their lengths. */
	public static String[] sortByLength(Map input, boolean includeCount, boolean lastOnly) {

		String[] array = keysToArray(input);

		for (int i = 0; i < array.length; i++) {
			// Each key is prefixed with its length padded to four digits and a newline, so a plain
			// string sort orders by length first: "abc" becomes "0003\nabc". Key lengths must stay
			// below 10000.
			String length = String.valueOf(array[i].length());
			array[i] = "000000000000".substring(0, 4 - length.length()) + length + "\n" + array[i];
		}

		Arrays.sort(array);

		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].split("\n", -1)[1];
		}

		// Reversing the ascending result puts the longest keys first, with equal lengths in
		// descending text order: {"ab","cd","e"} gives "cd","ab","e".
		String[] output = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			output[output.length - i - 1] = array[i];
		}

		return output;
	}

	/** Sorts an array list in descending natural order. */
	public static void sortDescending(ArrayList lines, boolean turnToInt) {
		// Elements must be mutually comparable. Sorting ascending and then reversing gives
		// descending order.
		Collections.sort(lines);
		Collections.reverse(lines);
	}

	/** Lists files in the given folder, sorted by name. */
	public static File[] listSortedFiles(String dirName) {
		// listFiles returns null when dirName is not a readable directory, and the sort then
		// throws NullPointerException.
		File[] retval = (new File(dirName)).listFiles();
		Arrays.sort(retval, NameFileComparator.NAME_COMPARATOR);
		return retval;
	}


	// --- Random number generation and probability --------------------------------------------------------------------

	/** Array of seed values; the first one seeds the random number generator. */
	public static long[] seeds = {5763254, 7673, 525, 9878976, 76732, 6652, 454567, 97676, 546576, 0};

	/** Uniform random number generator. */
	private static Random rng = new Random(seeds[0]);

	/** Changes the seed of the uniform random number generator. */
	public static void setSeed(long seed) {
		// A new generator restarts the sequence. Values already drawn are unaffected.
		rng = new Random(seed);
	}

	/** Returns a random integer between the given min and max values. */
	public static int randomInt(int min, int max) {
		// Both bounds are inclusive: randomInt(1,10) yields 1..10. nextInt throws
		// IllegalArgumentException when max - min + 1 is not positive, including when it overflows
		// int.
		int retval = min + rng.nextInt(max - min + 1);
		if (retval > max) {
			retval = max;
		}
		if (retval < min) {
			retval = min;
		}
		return retval;
	}

	// --- Other utilities ---------------------------------------------------------------------------------------------

	/** Returns a new, independent copy of the given array list of objects (not a sub-reference). */
	public static ArrayList copyList(ArrayList inputList) {
		// Shallow copy: the list is new, but the elements are shared with the input.
		ArrayList outputList = new ArrayList();
		for(Object ob : inputList) {
		    outputList.add(ob);
		}
		return outputList;
	}

	/** Joins each pair of key-value strings in the given string-based map, returning an array list of strings. */
	public static ArrayList joinEntries(Map input, String separator) {

		ArrayList retval = new ArrayList();

		String[] keys = DiscoveryUtils.keysToArray(input);
		for (String key : keys) {
			// Entries follow keysToArray order, and a null value appears as the text "null".
			retval.add(key + separator + (String) input.get(key));
		}

		return retval;
	}

	/** Returns the double value of the given string expression, or 0.0 if not valid. */
	public static double parseDoubleOr(String input, int i) {

		double output;

		try {
			// parseDouble accepts surrounding whitespace, "NaN" and "Infinity". Null input is
			// caught and gives 0.0.
			output = Double.parseDouble(input);
		} catch (Exception e) {
			output = 0.0;
		}

		return output;
	}

	/** Sorts two arrays of scores and indices, in ascending order of the scores (Shell sort method). */
	public static void shellSortPaired(int[] indices, double[] scores) {

		double value;
		int ivalue;
		int high = scores.length;
		int step, item, i, j;

		// Gaps follow 1, 4, 13, 40... For 100 elements the gap starts at 13 (the loop stops once
		// it exceeds 100/9 = 11), then 4, then 1.
		step = 1;
		while (step <= high / 9) {
			step = 3 * step + 1;
		}

		while (step > 0) {
			// item is 1-based, and item - 1 is the array index. Each index moves with its score,
			// so pairs stay together. indices must be at least as long as scores.
			for (item = step + 1; item <= high; item++) {
				value = scores[item - 1];
				ivalue = indices[item - 1];
				i = item - 1;
				j = i - step;
				// i > step - 1 keeps j = i - step at zero or above.
				while ((i > step - 1) && (scores[j] > value)) {
					scores[i] = scores[j];
					indices[i] = indices[j];
					i = j;
					j = i - step;
				}
				scores[i] = value;
				indices[i] = ivalue;
			}
			// Integer division walks the gaps back down to 1. The final pass with gap 1 is a plain
			// insertion sort, which completes the ordering. Equal scores may change their relative
			// order.
			step = step / 3;
		}

		return;

	}

	/** Returns the integer value of the given string expression, or the provided value in case of error. */
	public static int parseIntOr(String input, int elseValue) {

		int retval;

		try {
			// Trimming lets " 42 " parse as 42. Null, non-numeric and out-of-int-range input give
			// elseValue.
			retval = Integer.parseInt(input.trim());
		} catch (Exception e) {
			retval = elseValue;
		}

		return retval;
	}

	/** Returns true only if the given string expression equals "true"; false for null. */
	public static boolean parseBoolean(String booleanExpression, boolean elseValue) {

		if (booleanExpression == null) {
			return false;
		}
		// The comparison is case-sensitive: "True" gives false.
		return booleanExpression.equals("true");
	}

	/** Returns an array of the given size, containing uniformly distributed random numbers between 0 and 1. */
	public static double[] randomDoubles(int size, double min, double max) {
		double[] retval = new double[size];
		for (int i = 0; i < size; i++) {
			double high = 1.0;
			double low = 0.0;
			// Each element advances the shared generator once, which shifts all later random
			// draws.
			double value = low + (high - low) * rng.nextDouble();
			if (value > high) {
				value = high;
			}
			if (value < low) {
				value = low;
			}
			retval[i] = value;
		}
		return retval;
	}


	/** Computes the weighted mean of the given values and their weights. */
	public static double weightedMean(double[] values, int[] weights) {

		double mean = 0.0;
		int total = 0;

		for (int i = 0; i < values.length; i++) {
			// weights must be at least as long as values. Example: values {2,4}, weights {1,3}
			// give (2 + 12) / 4 = 3.5.
			mean += values[i] * weights[i];
			total += weights[i];
		}
		// An empty input or all-zero weights make total 0, giving NaN or an infinity.
		mean /= total;

		return mean;
	}

	/** Returns the standard deviation of the given values. */
	public static double stdDevOf(double[] values) {
		// The sample standard deviation (n - 1 denominator) is used: one value gives 0, an empty
		// array gives NaN.
		SeriesStats stats = new SeriesStats(values);
		return stats.stdDev;
	}


	/** Formats the given number of milliseconds as a time string in HH:MM:SS.MMM format. */
	public static String formatMillis(long milliseconds) {
		long seconds = milliseconds / 1000;
		// Hours do not wrap at 24: 90061001 ms gives "25:01:01.001".
		return String.format("%02d:%02d:%02d.%03d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60), (milliseconds % 1000));
	}

	/** Formats the given date/time in YYYY-MM-DD HH:MM:SS format. */
	public static String formatDateTime(Date d) {
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
		// default time zone applies.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dt.format(d);
	}

	/** Formats the given date/time for filenames: YYYY-MM-DD_HH_MM_SS. */
	public static String formatDateForFile(Date d) {
		// The pattern has no colons or spaces, so the result fits in file names.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		return dt.format(d);
	}

	public static ArrayList toIntList(int[] integers) {
		// The copy is modifiable, unlike the fixed-size view that Arrays.asList returns.
		return new ArrayList(Arrays.asList(ArrayUtils.toObject(integers)));
	}

	public static int[] toIntArray(ArrayList list) {
		// Every element must be an Integer: another type throws ArrayStoreException, and a null
		// throws NullPointerException.
		return ArrayUtils.toPrimitive((Integer[]) list.toArray(new Integer[0]));
	}

	public static double[] toDoubleArray(ArrayList list) {
		// Every element must be a Double: another type throws ArrayStoreException, and a null
		// throws NullPointerException.
		return ArrayUtils.toPrimitive((Double[]) list.toArray(new Double[0]));
	}

	public static ArrayList reversedCopy(ArrayList list) {
		ArrayList retval = new ArrayList();
		for (int i = list.size() - 1; i >= 0; i--) {
			retval.add(list.get(i));
		}
		return retval;
	}

	/** Performs garbage collection and waits 100 milliseconds. */
	public static void gcAndPause(long millisecondsSleep) {

		// yield and sleep are static, so they act on the calling thread. gc and runFinalization
		// are requests the JVM may defer.
		Thread.currentThread().yield();
		Runtime.getRuntime().runFinalization();
		Runtime.getRuntime().gc();
		long sleepTime = 100;
		try {
			Thread.currentThread().sleep(sleepTime);
		} catch (Exception e) {
			// ignore
		}

	}

	
	public static final String[] basicOps = new String[] { "add", "sub", "mul", "div", "mod" };
	public static final String[] allOps = new String[] { "add", "sub", "mul", "div", "mod", "pow", "abs", "sqrt", "log", "ln", "sin", "cos", "tan", "exp", "sign",
			"round", "floor", "ceil", "trunc", "min", "max", "eq1", "eq2", "eq3" };
	public static final String[] unaryOps = new String[] { "abs", "sqrt", "log", "ln", "sin", "cos", "tan", "exp", "sign", "round", "floor", "ceil", "trunc" };
	private static String[] binaryOps = new String[] { "add", "sub", "mul", "div", "mod", "pow", "min", "max", "eq1", "eq2", "eq3" };
	private static List binaryOpList = Arrays.asList(binaryOps);
	/**
	 * Membership in these lists decides whether buildFormula emits the one-argument form.
	 */
	private static List unaryOpList = Arrays.asList(unaryOps);

	public static final String[] basicAggregates = new String[] { "sum", "lower", "higher", "mean", "std", "steady", "increase", "decrease" };
	public static final String[] allAggregates = new String[] { "sum", "lower", "higher", "mean", "std", "variance", "ser1", "ser2", "ser3", "ser4", "last",
			"shift", "steady", "increase", "decrease", "delay", "equal", "bigger", "smaller", "count", "index", "item", "interval", "gradient", "smooth",
			"window", "inverse" };
	public static final String[] coreAggregates = new String[] { "sum", "lower", "higher", "mean", "std", "variance", "ser1", "ser2", "ser3", "ser4", "shift",
			"index", "interval", "smooth", "steady", "increase", "decrease", "inverse" };
	private static String[] positionalAggregates = new String[] { "last", "delay", "count", "item", "gradient", "equal", "bigger", "smaller" };
	private static String[] windowAggregates = new String[] { "window" };

	private static List coreAggregateList = Arrays.asList(coreAggregates);
	private static List positionalAggregateList = Arrays.asList(positionalAggregates);
	private static List windowAggregateList = Arrays.asList(windowAggregates);

	/**
	 * Holds the same names as allOps and allAggregates together (51 in total). Keep it in step
	 * when either list changes.
	 */
	public static final String[] allFunctions = new String[] { "add", "sub", "mul", "div", "mod", "pow", "abs", "sqrt", "log", "ln", "sin", "cos", "tan", "exp",
			"sign", "round", "floor", "ceil", "trunc", "min", "max", "eq1", "eq2", "eq3", "sum", "mean", "std", "variance", "lower", "higher", "ser1", "ser2",
			"ser3", "ser4", "last", "shift", "steady", "increase", "decrease", "delay", "equal", "bigger", "smaller", "count", "index", "item", "interval",
			"gradient", "smooth", "window", "inverse" };

	/** Reads command-line-like arguments, including options, from the given array of strings. */
	public static Map parseArgs(String[] argv) {

		String arg;
		String par;
		Map retval = new LinkedHashMap();

		// Loop for all arguments:
		for (int i = 0; i < argv.length; i = i + 2) {

			arg = argv[i].trim();

			if (arg.startsWith("-")) {
				par = arg.substring(1);
				if (argv.length > i + 1) {
					arg = argv[i + 1];
				} else {
					arg = "";
				}
				retval.put(par, arg);
			}

		}

		return retval;
	}

	/** Reads key=value options from the given file into a map; returns null in case of error. */
	public static Map readProperties(String fileName) {

		String line;
		Map retval = null;
		int k;

		try {
			retval = new LinkedHashMap();
			BufferedReader fp = new BufferedReader(new FileReader(fileName));
			while ((line = fp.readLine()) != null) {
				// The split is at the first "=", so values may contain "=". Lines without "=" are
				// ignored, and later duplicates overwrite earlier ones.
				if ((k = line.indexOf("=")) >= 0) {
					retval.put(line.substring(0, k).trim(), line.substring(k + 1).trim());
				}
			}
			fp.close();
		} catch (Exception e) {
			// Failure gives null rather than an empty map.
			retval = null;
		}

		return retval;
	}

	/** Returns the base name of a path/filename - without path and extension. */
	public static String baseName(String path) {
		int k1 = path.lastIndexOf('.');
		int k2 = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// A dot before the last separator is not an extension: "d/run.v2/set" gives "set", and
		// "C:\\d\\x.csv" gives "x". ".cfg" gives "".
		if (k1 <= k2) { // no extension in the file name
			k1 = path.length();
		}
		return path.substring(k2 + 1, k1);
	}

	/**
	 * Returns true if the file addressed by the given path/filename exists, or false otherwise.
	 */
	public static boolean fileExists(String inputFilename) {
		return (new File(inputFilename)).exists();
	}

	/** Saves a given two-dimensional array of strings, using tab as column separator. */
	public static void writeTable(String[][] table, String fileName) {

		int h = table.length;
		// The column count comes from the first row. An empty table throws here, rows shorter than
		// the first throw, and longer rows are cut.
		int v = table[0].length;
		String cell;
		StringBuilder row;

		ArrayList lines = new ArrayList();
		for (int i = 0; i < h; i++) {
			row = new StringBuilder();
			for (int j = 0; j < v; j++) {
				if (j > 0) {
					row.append("\t");
				}
				cell = table[i][j];
				if (cell == null) {
					cell = "";
				}
				row.append(cell);
			}
			lines.add(row.toString());
		}

		writeLines(lines, fileName);
	}

	public static String formatMeanPlusMinus(double mean, double stdDev) {
		// Both numbers get two decimals in the default locale, with padding trimmed: 3.14159 and
		// 0.5 give "3.14±0.50".
		return String.format("%6.2f", mean).trim() + "\u00B1" + String.format("%6.2f", stdDev).trim();
	}

	public static double meanAbsoluteError(double[] actual, double[] predicted) {
		double retval = 0.0;
		// predicted must be at least as long as actual. Empty arrays give NaN.
		int N = actual.length;
		for (int i = 0; i < N; i++) {
			retval += Math.abs(actual[i] - predicted[i]);
		}
		retval /= N;
		return retval;
	}

	public static double correlation(double[] X, double[] Y) {
		double sumsq_x = 0.0;
		double sumsq_y = 0.0;
		double sumcoproduct = 0.0;
		double sum_x = 0.0;
		double sum_y = 0.0;
		double retval;
		int N = X.length;

		for (int j = 0; j < N; j++) {
			sum_x += X[j];
			sum_y += Y[j];
			sumsq_x += X[j] * X[j];
			sumsq_y += Y[j] * Y[j];
			sumcoproduct += X[j] * Y[j];
		}

		// Pearson correlation from single-pass sums: X {1,2,3} and Y {2,4,6} give 4 / sqrt(2 * 8)
		// = 1. A constant series gives 0/0, which is mapped to 0.
		retval = (sumcoproduct - sum_x * sum_y / N) / Math.sqrt((sumsq_x - sum_x * sum_x / N) * (sumsq_y - sum_y * sum_y / N));
		if (Double.isNaN(retval)) {
			retval = 0.0;
		}
		return retval;
	}

	/**
	 * Generate a formula (in prefix mathematical expression strings), using the operation provided and the two arguments. If only the second argument is
	 * time-based, the arguments are swapped and the second choice of operation is used. Returns null in case of error.
	 */
	public static String buildFormula(String operation, String secondChoice, String argument1, String argument2, boolean time1, boolean time2) {
		String formula;
		int power = 0;
		String constant = "?";

		// One call in four replaces argument2 with a constant 1..10 that is not time-based. The
		// number of random draws per call varies with the operation.
		boolean twoNumbers = (randomInt(0, 3) == 3); // 1/4 of [int/int] forms
		if (twoNumbers) {
			power = randomInt(1, 10);
			argument2 = String.valueOf(power);
			time2 = false;
		}

		String operation2 = operation;
		// This runs only when argument1 is not time-based and argument2 is, and secondChoice
		// replaces the operation.
		if (time2 && (!time1)) { // first argument time must vary, swap arguments
			operation2 = secondChoice;
			String tempstr = argument1;
			argument1 = argument2;
			argument2 = tempstr;
		}

		if (operation2.equals("div")) {
			if ((twoNumbers) && (power == 0)) {
				argument2 = String.valueOf(2);
				time2 = false;
			}
		} else if (operation2.equals("mod")) { // set in range [2,100]
			// These operations always take a generated constant as the second argument: mod
			// 2..100, pow 2..5, last/count/item 1..10.
			power = randomInt(2, 100);
			argument2 = String.valueOf(power);
			time2 = false;
		} else if (operation2.equals("pow")) { // set in range [2,5]
			power = randomInt(2, 5);
			argument2 = String.valueOf(power);
			time2 = false;
		} else if (operation2.equals("last") || operation2.equals("count") || operation2.equals("item")) {
			power = randomInt(1, 10);
			argument2 = String.valueOf(power);
			time2 = false;
		}

		// Without a time-based argument, window keeps the original argument2 and "?" as its third
		// argument.
		if ((time1 || time2) && operation2.equals("window")) {
			power = randomInt(1, 10);
			argument2 = String.valueOf(power);
			power = randomInt(1, 10);
			constant = String.valueOf(power);
			time2 = false;
		}

		// gradient survives only with two time-based arguments. Otherwise it becomes interval,
		// which is a core aggregate and is emitted in the one-argument form.
		if (!(time1 && time2) && operation2.equals("gradient")) { // not both arguments time-based

			operation2 = "interval"; // turn to numeric interval featurizer
			time2 = false;

		}

		boolean equalityBinary = (time1 && time2) && (operation2.equals("equal") || operation2.equals("bigger") || operation2.equals("smaller"));

		if ((!equalityBinary) && (unaryOpList.contains(operation2) || coreAggregateList.contains(operation2))) {
			// Unary operation:
			formula = operation2 + "(" + argument1 + ")";

		} else if (operation2.equals("window")) {

			formula = operation2 + "(" + argument1 + "," + argument2 + "," + constant + ")";

		} else {

			// Identical arguments give null only here, for the two-argument forms.
			if (argument1.equals(argument2)) {
				return null;
			}

			// Binary operation:
			if (SeriesStats.isEqualityOp(operation2)) { // expand the eq1..eq3 variants
				// eq1..eq3 expand into compound formulas with a constant 1..10. With arguments a,
				// b and constant 4, eq2 gives "div(pow(add(a,b),2),4)".
				power = randomInt(1, 10);
				constant = String.valueOf(power);

				// The digits after "eq" select the variant.
				int variant = Integer.parseInt(operation2.substring(2));

				switch (variant) {

				case 1:
					formula = "add(mul(" + argument1 + "," + argument2 + ")," + constant + ")";
					break;
				case 2:
					formula = "div(pow(add(" + argument1 + "," + argument2 + "),2)," + constant + ")";
					break;
				case 3:
					formula = "div(pow(sub(" + argument1 + "," + argument2 + "),2)," + constant + ")";
					break;
				default:
					formula = null;
					break;
				}

			} else {
				formula = operation2 + "(" + argument1 + "," + argument2 + ")";
			}
		}

		// The flag reflects time2 after any constant replaced argument2: "add(a,3)\tF" is a
		// possible result.
		String flag = "F";
		if (time1 || time2) {
			flag = "T";
		}

		return formula + "\t" + flag;
	}

}
