package discovery;

import java.util.Map;

/** Parameters and options of an experiment. */
public final class ExperimentConfig {

	/** Name of this dataset (base name of path/filename). */
	public String datasetName;

	/** Value of the "approach" option. */
	public String approach;

	/** Path/filename of input file. */
	public String file;

	/** Name of attribute to be used as class. */
	public String className;

	/** Number of iterations. */
	public int iterations;

	/** Value of the "istop" option. */
	public int istop;

	/** Train specification. */
	public String train;

	/** Test specification, without spaces. */
	public String test;

	/** Comma-separated parts of the test specification. */
	public String[] testParts;

	/** Value of the "dfeatures" option. */
	public int dFeatures;

	/** Number of cross-validation folds. */
	public int folds;

	/** Number of evaluation folds. */
	public int evalFolds;

	/** Whether to classify instances. */
	public boolean classify;

	/** Value of the "exploratory" option. */
	public boolean exploratory;

	/** Print mode. */
	public String printMode;

	/** Whether to save results. */
	public boolean save;

	/** Whether to save predictions. */
	public boolean predictions;

	/** Whether to save trace. */
	public boolean trace;

	/** Path/filename given by the "xls" option. */
	public String xlsPath;

	/** Value of the "n2n" option. */
	public boolean n2n;

	/** Value of the "gnom" option. */
	public boolean gnom;

	/** Value of the "mbnom" option. */
	public boolean mbnom;

	/** Value of the "gen_tries" option, clamped to [1,10]. */
	public int genTries;

	/** Value of the "gen_diff" option, clamped to [0,100]. */
	public double genDiff;

	/** Value of the "gen_rtype" option. */
	public String genReverseType;

	/** Value of the "gen_usebest" option. */
	public boolean genUseBest;

	/** Whether we're debugging. */
	public boolean debug;

	/** Path of input settings/data files. */
	private String path;

	/** Options from text user interface. */
	private Map options = null;

	/**
	 * Each option may be given with or without a leading "-".
	 */
	public ExperimentConfig(Map options) {

		// load user's options:
		this.options = options;
		approach = lookupOptionOr("approach", null);
		file = lookupOptionOr("file", null);
		className = lookupOptionOr("class", null);
		// Integer options are not caught: a non-numeric value throws NumberFormatException out of
		// this constructor.
		iterations = lookupIntOption("iterations", 10000);
		istop = lookupIntOption("istop", 50);
		train = lookupOptionOr("train", "?");
		// test defaults to train. Spaces are removed before the split, so "a, b" gives ["a","b"].
		test = DiscoveryUtils.replaceText(lookupOptionOr("test", train), " ", "");
		testParts = test.split(",");
		dFeatures = lookupIntOption("dfeatures", 1);
		folds = lookupIntOption("folds", 10);
		evalFolds = lookupIntOption("efolds", 5);
		// Only "true", in any case, gives true. Any other given value, including an empty one,
		// gives false.
		classify = lookupBoolOption("classify", true);
		exploratory = lookupBoolOption("exploratory", true);
		printMode = lookupOptionOr("print", "progress");
		save = lookupBoolOption("save", false);
		predictions = lookupBoolOption("pred", false);
		trace = lookupBoolOption("trace", false);
		xlsPath = lookupOptionOr("xls", null);
		n2n = lookupBoolOption("n2n", false);
		gnom = lookupBoolOption("gnom", true);
		mbnom = lookupBoolOption("mbnom", false);
		
		genTries = Expression.clampInt(lookupIntOption("gen_tries", 3), 1, 10);
		
		String val;
		// A missing gen_diff uses 10.0. A non-numeric one throws NumberFormatException.
		genDiff = Expression.clamp((val = lookupOption("gen_diff")) == null ? 10.0 : Double.parseDouble(val), 0.0, 100.0);
		genReverseType = lookupOptionOr("gen_rtype", "reverse");
		genUseBest = lookupBoolOption("gen_usebest", true);
		
		debug = lookupBoolOption("debug", false);
		// path is prefixed without adding a separator, so a custom path must end with one.
		path = lookupOptionOr("path", "dataset/");

		if (file != null) {
			// datasetName is taken before the path prefix is added. Only a name without "/" or "\"
			// gets the prefix.
			datasetName = DiscoveryUtils.baseName(file);
			if (!((file.contains("/")) || (file.contains("\\")))) {
				file = path + file;
			}
		}

		if ((xlsPath != null) && (!((xlsPath.contains("/")) || (xlsPath.contains("\\"))))) {
			xlsPath = path + xlsPath;
		}

	}

	/** Short-hand method to look up the value of a certain named option, from the selected properties map. */
	private String lookupOption(String name) {
		String result;
		// A plain key wins over its "-" form when both are present. Values must be strings.
		result = (String) options.get(name);
		if (result == null) {
			result = (String) options.get("-" + name);
		}
		return result;
	}

	/**
	 * Short-hand method to look up the value of a certain named option, from the selected properties map, returning the default per-parameter value in case the
	 * option is not found.
	 */
	private String lookupOptionOr(String name, String defaultValue) {
		String result = lookupOption(name);
		if (result == null) {
			// A present but empty value is returned as "", not as the default.
			return defaultValue;
		}
		return result;
	}

	/** Short-hand method to look up the integer value of a certain named option, from the selected properties map. */
	private int lookupIntOption(String name, int defaultValue) {
		String rawString = lookupOption(name);
		if (rawString == null) {
			return defaultValue;
		}
		// The value is not trimmed, so " 5" throws NumberFormatException.
		return Integer.parseInt(rawString);
	}

	/** Short-hand method to look up the boolean value of a certain named option, from the selected properties map. */
	private boolean lookupBoolOption(String name, boolean defaultValue) {
		String rawString = lookupOption(name);
		if (rawString == null) {
			return defaultValue;
		}
		return rawString.toLowerCase().equals("true");
	}

}
