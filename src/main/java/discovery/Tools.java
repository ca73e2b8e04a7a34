/*
 * Runs batch experiments from a plain-text macro file and post-processes their output folders.
 * runMacro first parses the whole macro into a queue of LabeledValue tasks, then runs them in
 * order. By label, a task groups results, cleans spreadsheet text, runs Friedman rank tests, or
 * hands one folder to FeatureClaim or to MainDiscovery for each ARFF file in it. The static
 * approach field is shared state that is read when each task runs, not when it is queued, so the
 * last $APPROACH$ line in a macro applies to every task. Output and input paths are built by plain
 * string concatenation, so folder paths must already end with a separator.
 */
package discovery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math.distribution.ChiSquaredDistributionImpl;

public class Tools
{

	/**
	 * Default approach name. A $APPROACH$ line replaces it, and because the field is static the
	 * new value carries over into later runMacro calls.
	 */
	private static String approach = "FEADIS";

	/**
	 * Maps a dataset's base file name to its class attribute name; processArffFiles falls back to
	 * "y" for datasets not listed here.
	 */
	public static final Map<String, String> classByFile = new DatasetClassAttributes();

	/**
	 * These constructors are called once, when Tools is first loaded, only for their side effects,
	 * since the instances are discarded.
	 */
	static
	{
		new NominalSvmLongDefaults();
		new NominalSvmShortDefaults();
		new NumericSvmShortDefaults();
		new C45ShortDefaults();
		new C45LongDefaults();
	}

	/**
	 * Runs the macro file given by the arguments: -run-macro macro.txt
	 * 
	 * @param args
	 *            "-run-macro" followed by the path of the macro file
	 */
	public static void main(final String[] args)
	{
		// Any other argument shape does nothing, silently.
		if ((args.length == 2))
		{
			if (args[0].equals("-run-macro"))
			{
				Tools.runMacro(args[1]);
			}
		}
	}

	/**
	 * Lines are handled in two passes: every line is parsed into the tasks queue before any task
	 * runs.
	 */
	public static void runMacro(final String macroPath)
	{
		final ArrayList tasks = new ArrayList();
		final ArrayList linesOfText = DiscoveryUtils.readLines(macroPath);
		// Settings are collected into this object until a >>start line replaces it.
		LabeledValue current = new LabeledValue();
		String path = "";
		for (final String line : (ArrayList<String>) linesOfText)
		{
			final String aline = line.trim();
			if (aline.length() == 0)
			{
				continue;
			}
			// Commands are matched by suffix, so ">>restart" also counts as start. A >>run queues
			// this same object, not a copy, so a new >>start is needed before the next task's
			// settings.
			if (aline.startsWith(">>"))
			{
				if (aline.endsWith("start"))
				{
					current = new LabeledValue();
				}
				else if (aline.endsWith("run"))
				{
					tasks.add(current);
				}
				else if (aline.endsWith("final"))
				{
					// The folder is captured when the marker is read, so it uses the $PATH$ set
					// above this line.
					tasks.add(new LabeledValue("final", Tools.withSeparator(path)));
				}
				else if (aline.endsWith("excel_ansi"))
				{
					tasks.add(new LabeledValue("excels:utf8=>ansi", Tools.withSeparator(path)));
				}
				else if (aline.endsWith("FT"))
				{
					tasks.add(new LabeledValue("FT", Tools.withSeparator(path)));
				}
			}
			else if (aline.startsWith("#") || aline.startsWith("//"))
			{
				continue;
			}

			// Command lines also reach this split; without a "=" they give no name-value pair.
			final String[] tokens = DiscoveryUtils.splitOnce(aline, "=");
			if (tokens.length == 2)
			{
				final String paramName = tokens[0].trim();
				final String paramValue = tokens[1].trim();
				if ((paramName.length() == 0) || (paramValue.length() == 0))
				{
					continue;
				}
				if (paramName.equals("$PATH$"))
				{
					path = paramValue;
				}
				else if (paramName.equals("$APPROACH$"))
				{
					Tools.approach = paramValue;
				}
				else if (paramName.equals("FOLDER"))
				{
					// Substitutes the current $PATH$ into FOLDER, e.g. $PATH$=d:/x with
					// FOLDER=$PATH$run/ gives d:/xrun/, so FOLDER must supply its own trailing
					// separator.
					current.value = DiscoveryUtils.replaceText(paramValue, "$PATH$", path);
				}
				else
				// parameter-value pair
				{
					// Every other pair becomes a task parameter passed on to the approach.
					current.attributes.put(paramName, paramValue);
				}
			}
		}
		// Dispatch order matters: the three special labels with a non-empty folder come first.
		// When approach is CLAIM, every other task goes to FeatureClaim, even one with an empty
		// folder.
		for (final Object o : tasks)
		{
			final LabeledValue lv = (LabeledValue) o;
			if (lv.label.equals("final") && (lv.value.length() > 0))
			{
				Tools.groupResultsRecursive(lv.value, true);
				Tools.groupTimesRecursive(lv.value, true);
			}
			else if (lv.label.equals("excels:utf8=>ansi") && (lv.value.length() > 0))
			{
				Tools.cleanXlsRecursive(lv.value, true);
			}
			else if (lv.label.equals("FT") && (lv.value.length() > 0))
			{
				Tools.runFriedmanTests(lv.value);
			}
			else if ((Tools.approach != null) && Tools.approach.equals("CLAIM"))
			{
				FeatureClaim.runExperiment(lv.value, lv.attributes);
			}
			else if (lv.value.length() > 0)
			{
				Tools.processArffFiles(lv.value, lv.attributes);
			}
		}
	}

	/**
	 * Picks the separator by looking for "/": "data/run" becomes "data/run/" and "C:\data" becomes
	 * "C:\data\". An empty path becomes a lone backslash.
	 */
	private static String withSeparator(String path)
	{
		if (path.contains("/"))
		{
			if (!path.endsWith("/"))
			{
				path += "/";
			}
		}
		else if (!path.endsWith("\\"))
		{
			path += "\\";
		}
		return path;
	}

	/**
	 * Writes the per-file keys into the task's own attribute map, overwriting them for each ARFF
	 * file before the map is handed to runApproach.
	 */
	private static void processArffFiles(final String path, final Map paramsDefinedSoFar)
	{
		final File[] files = DiscoveryUtils.listSortedFiles(path);
		for (final File f : files)
		{
			final String fpath = f.getName();
			if (fpath.toLowerCase().endsWith(".arff"))
			{
				// Strips only the last extension, so "a.b.arff" gives the base name "a.b".
				final String baseName = fpath.substring(0, fpath.lastIndexOf("."));
				final String className = "y";
				String clz = (String) Tools.classByFile.get(baseName);
				if (clz == null)
				{
					clz = className;
				}
				// For folder "d/" and file "iris.arff" this is "d/iris_results.xls". If that file
				// already exists the dataset is skipped, so rerunning a macro resumes where it
				// stopped.
				final String xls = path + baseName + "_results" + ".xls";
				paramsDefinedSoFar.put("approach", Tools.approach);
				paramsDefinedSoFar.put("file", path + fpath);
				paramsDefinedSoFar.put("class", clz);
				paramsDefinedSoFar.put("xls", xls);
				if (clz != null)
				{
					if (!DiscoveryUtils.fileExists(xls))
					{
						System.out.println("\n\n==========================");
						System.out.println("processing... {" + baseName + "}");
						MainDiscovery.runApproach(paramsDefinedSoFar);
						// Collects garbage and pauses between datasets.
						DiscoveryUtils.gcAndPause(100L);
					}
				}
			}
		}
	}

	/**
	 * Returns the line untrimmed, or null when every line is blank or the list is empty.
	 */
	private static String lastNonBlank(final ArrayList lines)
	{
		for (int i = lines.size() - 1; i >= 0; i--)
		{
			final String s = (String) lines.get(i);
			if (s.trim().length() > 0)
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Walks depth-first, adding each folder before its children. startPath itself is not added, so
	 * the recursive helpers below leave the top folder alone.
	 */
	private static void collectSubfolders(final String startPath, final ArrayList folders)
	{
		final File[] files = DiscoveryUtils.listSortedFiles(startPath);
		for (final File f : files)
		{
			if (f.isDirectory())
			{
				final String fn = f.getAbsolutePath();
				folders.add(Tools.withSeparator(fn));
				Tools.collectSubfolders(fn, folders);
			}
		}
	}

	private static void groupResultsRecursive(final String startPath, final boolean subfolders)
	{
		final ArrayList folders = new ArrayList();
		Tools.collectSubfolders(startPath, folders);
		for (final Object folder : folders)
		{
			Tools.groupResults((String) folder);
		}
	}

	/**
	 * Merges every *_results.xls file in one folder into path + "_grouped.xls", one row per
	 * dataset.
	 */
	private static void groupResults(final String path)
	{
		final ArrayList linesOfText = new ArrayList();
		final File[] files = DiscoveryUtils.listSortedFiles(path);
		for (final File f : files)
		{
			final String fpath = f.getName();
			if (fpath.toLowerCase().endsWith("_results.xls"))
			{
				final ArrayList fileLines = DiscoveryUtils.readLines(path + fpath);
				if (linesOfText.size() == 0)
				{
					// Header lines come only from the first results file found. The first output
					// line is the folder path.
					linesOfText.add(path);
					if (fileLines.size() == 3)
					{
						linesOfText.add("dataset\t" + fileLines.get(0));
						linesOfText.add("\t" + fileLines.get(1));
					}
					else
					{
						final String line0Header = (String) fileLines.get(0);
						final String line1Header = (String) fileLines.get(1);
						// In files that are not exactly three lines long, the first header's
						// leading "Test#\tInstances" columns are renamed to "dataset", and the
						// second header line is kept only when it names CC and MAE.
						linesOfText.add(DiscoveryUtils.replaceText(line0Header, "Test#\tInstances", "dataset"));
						if (line1Header.contains("CC") && line1Header.contains("MAE"))
						{
							linesOfText.add(line1Header.substring(1));
						}
					}
				}
				// "iris_results.xls" gives the row name "iris".
				final String name = fpath.substring(0, fpath.indexOf("_results.xls"));
				String line;
				if (fileLines.size() == 3)
				{
					line = "\t" + fileLines.get(2);
				}
				else
				{
					line = Tools.lastNonBlank(fileLines);
					// Drops the first character of the last non-blank line before appending it to
					// the dataset name.
					line = line.substring(1);
				}
				linesOfText.add(name + line);
			}
		}
		if (linesOfText.size() > 0)
		{
			DiscoveryUtils.writeLines(linesOfText, (path + "_grouped.xls"));
		}
	}

	private static void cleanXlsRecursive(final String startPath, final boolean subfolders)
	{
		final ArrayList folders = new ArrayList();
		Tools.collectSubfolders(startPath, folders);
		for (final Object folder : folders)
		{
			Tools.cleanXls((String) folder);
		}
	}

	/**
	 * Rewrites, in place, any .xls file in the folder that contains the two-character sequence,
	 * collapsing it into its second character alone.
	 */
	private static void cleanXls(final String path)
	{
		final ArrayList linesOfText = new ArrayList();
		final File[] files = DiscoveryUtils.listSortedFiles(path);
		for (final File f : files)
		{
			final String fpath = f.getName();
			if (fpath.toLowerCase().endsWith(".xls"))
			{
				final String text = DiscoveryUtils.readFile(path + fpath);
				if (text.contains("\u05b2\u00b1"))
				{
					final String cleaned = DiscoveryUtils.replaceText(text, "\u05b2\u00b1", "\u00b1");
					DiscoveryUtils.writeFile((path + fpath), cleaned);
				}
			}
		}
	}

	private static void groupTimesRecursive(final String startPath, final boolean subfolders)
	{
		final ArrayList folders = new ArrayList();
		Tools.collectSubfolders(startPath, folders);
		for (final Object folder : folders)
		{
			Tools.groupTimes((String) folder);
		}
	}

	/**
	 * Lists one running time per dataset in path + "_grouped_time.xls".
	 */
	private static void groupTimes(final String path)
	{
		final ArrayList linesOfText = new ArrayList();
		linesOfText.add("dataset\ttime");
		final File[] files = DiscoveryUtils.listSortedFiles(path);
		for (final File f : files)
		{
			final String fpath = f.getName();
			if (fpath.contains("_results_") && fpath.endsWith(".txt"))
			{
				final ArrayList fileLines = DiscoveryUtils.readLines(path + fpath);
				final String line = lastNonBlank(fileLines);
				final String prefix = "Total running time:";
				if (line != null && line.startsWith(prefix))
				{
					final String name = fpath.substring(0, fpath.indexOf("_results_"));
					// Skips the prefix and the one character after it, so "Total running time:
					// 12.5 s" gives "12.5 s". A file "iris_results_1.txt" gives the name "iris".
					final String time = line.substring(prefix.length() + 1);
					linesOfText.add(name + "\t" + time);
				}
			}
		}
		// The header row is always present, so the file is written only when at least one time was
		// found.
		if (linesOfText.size() > 1)
		{
			DiscoveryUtils.writeLines(linesOfText, (path + "_grouped_time.xls"));
		}
	}

	/**
	 * Looks only in the given folder, not in its subfolders.
	 */
	private static void runFriedmanTests(final String path)
	{
		final ArrayList linesOfText = new ArrayList();
		final File[] files = DiscoveryUtils.listSortedFiles(path);
		for (final File f : files)
		{
			final String fpath = f.getName();
			if (fpath.toLowerCase().endsWith("_ft.csv"))
			{
				Tools.friedmanTest(path + fpath);
			}
		}
	}

	/**
	 * Ranks in descending order, so the largest value gets rank 1, and tied values share the mean
	 * of their ranks. Values are compared with Double.equals.
	 */
	private static double[] rankWithTies(final double[] vector)
	{
		final HashMap counts = new HashMap();
		final double[] ranks = new double[vector.length];
		final ArrayList sortedVector = new ArrayList();
		for (int i = 0; i < vector.length; i++)
		{
			// The list is still unsorted here; it only records which values were already seen, for
			// counting ties.
			if (sortedVector.indexOf(new Double(vector[i])) == -1)
			{
				counts.put(new Double(vector[i]), new Integer(1));
			}
			else
			{
				final Integer j = (Integer) counts.get(new Double(vector[i]));
				counts.put(new Double(vector[i]), new Integer(j.intValue() + 1));
			}
			sortedVector.add(new Double(vector[i]));
		}
		Collections.sort(sortedVector);
		for (int i = 0; i < vector.length; i++)
		{
			// size minus the first ascending index of a value gives the worst rank of its tie
			// group; subtracting (count-1)/2 averages it. For [0.9, 0.7, 0.9], sorted [0.7, 0.9,
			// 0.9]: 0.9 gets 3-1-0.5 = 1.5 and 0.7 gets 3-0-0 = 3.
			final double k = sortedVector.indexOf(new Double(vector[i]));
			ranks[i] = sortedVector.size() - k;
			final Integer j = (Integer) counts.get(new Double(vector[i]));
			final double sum = -((j.intValue() - 1) / 2.0);
			ranks[i] = ranks[i] + sum;
		}
		return ranks;
	}

	/**
	 * A non-numeric cell throws NumberFormatException. friedmanTest calls this before its try
	 * block, so that exception is not caught there.
	 */
	private static double[] toDoubleArray(final ArrayList list)
	{
		final int size = list.size();
		final double[] result = new double[size];
		for (int i = 0; i < size; i++)
		{
			final double d = Double.parseDouble((String) list.get(i));
			result[i] = d;
		}
		return result;
	}

	/**
	 * Reads a CSV whose header names k methods and whose later rows each hold one dataset's k
	 * scores. It writes the mean rank of each method and the Friedman p-value.
	 */
	private static void friedmanTest(final String fpath)
	{
		final ArrayList linesOfText = DiscoveryUtils.readLines(fpath);
		final String[] header = ((String) linesOfText.get(0)).trim().split(",");
		final int fileLinesCount = linesOfText.size();
		final ArrayList[] columns = new ArrayList[header.length];
		for (int i = 0; i < header.length; i++)
		{
			columns[i] = new ArrayList();
		}
		for (int i = 1; i < fileLinesCount; i++)
		{
			final String[] line = ((String) linesOfText.get(i)).trim().split(",");
			// Rows whose field count differs from the header are skipped, which keeps all columns
			// the same length. split drops trailing empty fields, so a row ending in a comma is
			// shorter and is skipped too.
			if (line.length == header.length)
			{
				for (int t = 0; t < line.length; t++)
				{
					columns[t].add(line[t]);
				}
			}
		}
		final ArrayList<double[]> data = new ArrayList();
		for (int i = 0; i < header.length; i++)
		{
			data.add(toDoubleArray(columns[i]));
		}
		try
		{
			// n is the number of accepted rows, taken from the first column.
			final int n = data.get(0).length;
			// Each dataset row is ranked on its own and its scores are replaced by ranks in place,
			// so the best score in a row gets rank 1.
			for (int i = 0; i < n; i++)
			{
				final double[] column = new double[header.length];
				for (int j = 0; j < header.length; j++)
				{
					column[j] = data.get(j)[i];
				}
				final double[] ranks = rankWithTies(column);
				for (int j = 0; j < header.length; j++)
				{
					data.get(j)[i] = ranks[j];
				}
			}
			final double[] s = new double[header.length];
			for (int i = 0; i < header.length; i++)
			{
				s[i] = 0;
			}
			for (int i = 0; i < header.length; i++)
			{
				final double[] column = data.get(i);
				for (int j = 0; j < column.length; j++)
				{
					s[i] += column[j];
				}
			}
			final double[] r = new double[header.length];
			for (int i = 0; i < header.length; i++)
			{
				r[i] = s[i] / n;
			}
			final int k = header.length;
			// squaredSums is the sum of squared rank sums used below. For n=2, k=3 and rank sums
			// [2,4,6]: 56, then 12/(2*3*4)*56 - 3*2*4 = 28 - 24 = 4.
			double squaredSums = 0;
			for (int i = 0; i < header.length; i++)
			{
				squaredSums += s[i] * s[i];
			}
			// Friedman statistic from the rank sums, then its chi-squared p-value
			final double statistic = 12.0 / (n * k * (k + 1)) * squaredSums - 3 * n * (k + 1);
			// The upper-tail probability of a chi-squared distribution with k-1 degrees of
			// freedom.
			final double pValue = 1 - (new ChiSquaredDistributionImpl(header.length - 1)).cumulativeProbability(statistic);
			// The output name comes from the input path through replaceExtension.
			final String xlsPath = DiscoveryUtils.replaceExtension(fpath, "_results.csv");
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < r.length; i++)
			{
				sb.append(header[i] + ",");
			}
			sb.append("\n");
			for (int i = 0; i < r.length; i++)
			{
				sb.append(r[i] + ",");
			}
			sb.append("\n");
			sb.append("pValue=" + pValue);
			sb.append("\n");
			DiscoveryUtils.writeFile(xlsPath, sb.toString());
		}
		catch (final Exception ex)
		{
			System.out.println("Friedman test failed for " + fpath + ": " + ex);
		}
	}

}
