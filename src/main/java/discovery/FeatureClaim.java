/*
 * Measures whether adding a classifier's predictions as an extra attribute before the class
 * attribute changes the accuracy of a set of Weka classifiers on ARFF datasets. runExperiment
 * scans a directory of .arff files and maps the "type" option to a ValidationMode. It passes each
 * file to runForMode, which dispatches to a run method, writes a per-dataset tab-separated table
 * and returns the MethodResults that runExperiment gathers into a combined table. The fold-based
 * run methods first store baseline per-classifier accuracies from evaluateFolds, then retrain
 * every classifier on folds extended with generated feature columns, adding scores weighted by
 * test-fold size into secondaryResults or into history entries. The static folds count sets the
 * size of every split array and fold loop, and packResults merges earlier tables instead of
 * running classifiers.
 */
package discovery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Attribute;
import weka.core.Instances;

public class FeatureClaim {
	
    /**
     * Number of cross-validation folds used by generateIndices, every crossValidate call and every
     * fold loop, including the per-fold reads of the FEADIS results table; the split and result
     * arrays those calls produce must have at least this many entries.
     */
    private static int folds = 10;
    
    /**
     * Runs one hard-coded dataset in cvLoop mode with up to 50 feature rounds, keeping only
     * generated features and stopping once every classifier reaches the best baseline; runForMode
     * still writes that dataset's own table, but no combined "all_" table is produced.
     */
    public static void main(String []args) {
    	
    	String name = "zoo";
    	String path = "M:\\storage\\Project\\BioRide\\discovery\\publish\\p2\\claim\\tests\\dis\\test\\"+name+".arff";
    	// The class attribute is looked up by the dataset name without its extension, the same key
    	// that runExperiment uses.
    	String classAttribute = Tools.classByFile.get(name);
    	String []classifiers = {"C45", "SVMnomPoly", "SVMnomRBF", "Logistic", "NaiveBayes", "JRip", "IBk"};
		ValidationMode validationMode = ValidationMode.cvLoop;

    	Map<String, String> options = new HashMap<String, String>();
    	
    	options.put("cv.features", "50");
    	options.put("cv.gen.only", "true");
    	options.put("cv.allbest.stop", "true");

		runForMode(options, name, path, classAttribute, validationMode, classifiers);
    	
    }
    
    /**
     * The path is used as a directory prefix and file names are appended to it directly, so it
     * must end with a separator; for example "tests/" plus "zoo.arff" gives "tests/zoo.arff".
     */
    public static void runExperiment(String path, Map<String, String> options) {    	
    	
    	System.out.println("path="+path);
    	
    	for (String key: DiscoveryUtils.keysToArray(options)) {
    		System.out.println(key+"="+options.get(key));
    	}

		// Comma-separated classifier names become the table columns; when the option is absent the
		// array stays null, which the pack mode does not need.
		String classifiersStr = options.get("classifiers");
		String []classifiers = null;
		if (classifiersStr != null) {
			classifiers = classifiersStr.split(",");
		}
		
    	// The "type" option must be present because equals is called on it; any unrecognised value
    	// keeps the cvFull default.
    	String type = options.get("type");
    	
		ValidationMode validationMode = ValidationMode.cvFull;
		
		if (type.equals("cv-holdout")) {
			validationMode = ValidationMode.cvHoldout;
		}
		else if (type.equals("cv-in-cv")) {
			validationMode = ValidationMode.cvINcv;
		}
		else if (type.equals("cv-loop")) {
			validationMode = ValidationMode.cvLoop;
		}
		else if (type.equals("FEADIS")) {
			validationMode = ValidationMode.FEADIS;
		}
		else if (type.equals("self")) {
			validationMode = ValidationMode.self;
		}
		else if (type.equals("self-hypothesis")) {
			validationMode = ValidationMode.selfHypothesis;
		}
		else if (type.equals("pack-xls-results")) {
			// Packing only merges existing tables, so no dataset files are scanned.
			packResults(options);
			return;
		}
		
    	ArrayList<MethodResults> allResults = new ArrayList<MethodResults>();
    	
    	// Files are processed in the order listSortedFiles returns, which is also the row order of
    	// the combined table; files without the .arff suffix are skipped.
    	for (File file: DiscoveryUtils.listSortedFiles(path)) {
    		String name = file.getName();
    		
    		if (!name.endsWith(".arff")) {
    			continue;
    		}
    		
    		System.out.println("\n>> "+name);
    		
    		// The bare dataset name serves both as the key for the class-attribute lookup and as
    		// the row label in the tables.
    		name = DiscoveryUtils.replaceText(name, ".arff", "");
    		
    		String classAttribute = Tools.classByFile.get(name);
    		
        	// The full file path is rebuilt from the directory and the unmodified file name, not
        	// from the stripped name.
        	MethodResults results = runForMode(options, name, path+file.getName(), classAttribute, validationMode, classifiers);
        	
        	// A null result means the run threw and was abandoned, or the mode was selfHypothesis,
        	// which never produces MethodResults; those datasets get no row in the combined table.
        	if (results != null) {
        		allResults.add(results);
        	}
    	}
    	
    	// The combined table is written once at least one .arff file gave results.
    	if (allResults.size() > 0) {
    		// The combined table name includes the raw type text, for example "all_(cv-loop).xls"
    		// for type "cv-loop".
    		writeResultsTable(allResults, path+"all_("+type+").xls");
    	}   	
    }

	/**
	 * Dispatches on the mode, then writes a one-dataset table beside the input by replacing its
	 * extension with "_(" plus the mode's string form plus ").xls". It returns the same results so
	 * the caller can add them to the combined table.
	 */
	private static MethodResults runForMode(Map<String, String> options, String name, String path, String classAttribute, ValidationMode validationMode,
			String []classifiers) {
		MethodResults results = null;
		
		if (validationMode == ValidationMode.cvFull) {
			results = runCvFull(name, path, classAttribute, classifiers);
		} else if (validationMode == ValidationMode.cvHoldout) {
			results = runCvHoldout(name, path, classAttribute, classifiers);
		} else if (validationMode == ValidationMode.cvINcv) {
			results = runCvInCv(name, path, classAttribute, classifiers);
		} else if (validationMode == ValidationMode.cvLoop) {
			results = runCvLoop(options, name, path, classAttribute, classifiers);
		} else if (validationMode == ValidationMode.FEADIS) {
			// FEADIS runs through MainDiscovery.runApproach with a fresh option map; each FEADIS.*
			// option from the caller overrides the default shown beside it.
			Map<String, String> feadisOptions = new HashMap<String, String>();
			
			feadisOptions.put("file", path);
			feadisOptions.put("approach", "FEADIS");
			feadisOptions.put("class", classAttribute);
			feadisOptions.put("train", (options.get("FEADIS.train") == null) ? "C45" : options.get("FEADIS.train"));
			// When FEADIS.test is not given, the test methods copy whatever train resolved to, so
			// both default to C45.
			feadisOptions.put("test", (options.get("FEADIS.test") == null) ? feadisOptions.get("train") : options.get("FEADIS.test"));
			feadisOptions.put("istop", (options.get("FEADIS.istop") == null) ? "50" : options.get("FEADIS.istop"));
			feadisOptions.put("efolds", (options.get("FEADIS.efolds") == null) ? "5" : options.get("FEADIS.efolds"));
			feadisOptions.put("classify", (options.get("FEADIS.classify") == null) ? "true" : options.get("FEADIS.classify"));
			feadisOptions.put("exploratory", (options.get("FEADIS.exploratory") == null) ? "true" : options.get("FEADIS.exploratory"));
			feadisOptions.put("print", (options.get("FEADIS.print") == null) ? "full" : options.get("FEADIS.print"));
			feadisOptions.put("save", (options.get("FEADIS.save") == null) ? "true" : options.get("FEADIS.save"));
			feadisOptions.put("debug", (options.get("FEADIS.debug") == null) ? "true" : options.get("FEADIS.debug"));
			feadisOptions.put("trace", (options.get("FEADIS.trace") == null) ? "false" : options.get("FEADIS.trace"));
			
			ResultsTable resultsTable = MainDiscovery.runApproach(feadisOptions);
			if (resultsTable == null) {
				return null;
			}
			
			// Each comma-separated test method becomes one column; its row c in the results table
			// arrays must match its position c in this list.
			String[] test_names = feadisOptions.get("test").split(",");

			results = new MethodResults(name, test_names);
			
			// For method c and each fold, correlations[c][fold] goes into the primary accumulator
			// and meanAbsErrors[c][fold] into the secondary accumulator, each weighted by that
			// fold's instance count. The results table therefore needs folds entries per row.
			for (int c = 0; c < test_names.length; c++) {
				String methodName = test_names[c];
				Accumulator baseAccuracy = results.primaryResults.get(methodName);
				Accumulator extendedAccuracy = results.secondaryResults.get(methodName);
			
				for (int fold = 0; fold < folds; fold++) {
					int testInstances = resultsTable.instanceCounts[fold];
					double baseScore = resultsTable.correlations[c][fold];
					double extendedScore = resultsTable.meanAbsErrors[c][fold];
					
					baseAccuracy.add(baseScore, testInstances);
					extendedAccuracy.add(extendedScore, testInstances);
				}	
				
				// compute runs only after all folds are added; the weightedMean and stdDev read
				// later by the table writer depend on it.
				baseAccuracy.compute();
				extendedAccuracy.compute();
			}
			

		} else if (validationMode == ValidationMode.self) {
			results = runSelfRun(options, name, path, classAttribute, classifiers);
		} else if (validationMode == ValidationMode.selfHypothesis) {
			// The text this mode builds is not kept and results stays null, so no table is written
			// and null is returned.
			runSelfHypothesis(options, name, path, classAttribute, classifiers);
		}

    	if (results != null) {
    		String xlsPath = DiscoveryUtils.replaceExtension(path, "_("+validationMode+").xls");
    		
        	ArrayList<MethodResults> datasetResults = new ArrayList<MethodResults>();
        	
        	datasetResults.add(results);
        	
    		writeResultsTable(datasetResults, xlsPath);	
    	}
    	
    	return results;
	}

	/**
	 * Picks the classifier with the best baseline cross-validation accuracy, then in each fold
	 * trains it on the fold's training part and inserts its train and test predictions as one new
	 * attribute. Every classifier is then retrained on the extended training part and scored on
	 * the extended test part. Any exception discards the whole run and returns null.
	 */
	private static MethodResults runCvFull(String name, String path, String classAttribute, String []classifiers) {
		
    	MethodResults results = new MethodResults(name, classifiers);

    	String text = DiscoveryUtils.readFile(path);
    	FeatureSpace fs = new FeatureSpace("org", text, classAttribute);

    	fs.generateIndices(folds);    	
    	results.name = name;    	
		evaluateFolds(results.primaryResults, fs, classifiers);
		
		// choose first best classifier
		String bestClassifierName = bestClassifier(classifiers, results.primaryResults);			
		System.out.println("bestClassifierName="+bestClassifierName);
		
    	// Training rows come from recordIndexes and test rows from recordOrder of each split, the
    	// same convention used in every fold loop in this class.
    	RecordIndexReader[] splits = fs.crossValidate(folds, true, false);
    	
    	try {
			// One classifier object serves all folds; buildClassifier retrains it from scratch on
			// each fold's training set.
			Classifier classifier = ClassifierUtils.createClassifier(bestClassifierName);
			
			for (int i = 0; i < folds; i++) {
				System.out.println("fold:"+(i+1)+"...");

				LogBuffer trainData = fs.subsetDataset(splits[i].recordIndexes);
				LogBuffer testData = fs.subsetDataset(splits[i].recordOrder);
				
				Instances trainInstances = fs.loadInstances(trainData);
				Instances testInstances = fs.loadInstances(testData);
				
		    	classifier.buildClassifier(trainInstances);

				Evaluation evalTrain = new Evaluation(trainInstances);
				
				// evaluateModel returns one prediction per instance in instance order, so
				// predictTrain[k] lines up with trainInstances.instance(k); only these arrays are
				// used from evalTrain.
				double []predictTrain = evalTrain.evaluateModel(classifier, trainInstances);
				double[] predictTest = evalTrain.evaluateModel(classifier, testInstances);
				
		    	// Inserting at numAttributes()-1 puts the new attribute just before the last
		    	// attribute, which leaves it at numAttributes()-2 afterwards. For example, with 17
		    	// attributes the new one lands at index 16, the last attribute moves to 17, and
		    	// 18-2 gives 16.
		    	trainInstances.insertAttributeAt(new Attribute("FuncFeature"), trainInstances.numAttributes()-1);
		    	testInstances.insertAttributeAt(new Attribute("FuncFeature"), testInstances.numAttributes()-1);

		    	for (int k = 0; k < trainInstances.numInstances(); k++) {
		    		trainInstances.instance(k).setValue(trainInstances.numAttributes()-2, predictTrain[k]);
		    	}
		    	
		    	for (int k = 0; k < testInstances.numInstances(); k++) {
		    		testInstances.instance(k).setValue(testInstances.numAttributes()-2, predictTest[k]);
		    	}

		    	// now run all classifiers with extended dataset
		    	
		    	for (String classifierName: classifiers) {
					Classifier testClassifier = ClassifierUtils.createClassifier(classifierName);
					testClassifier.buildClassifier(trainInstances);
					
					Evaluation eval = new Evaluation(trainInstances);
					
					eval.evaluateModel(testClassifier, testInstances);

					double accuracy = ClassifierUtils.scoreOf(eval, false);
					
					Accumulator accumulator = results.secondaryResults.get(classifierName);
					
					// Each fold's score is weighted by the number of test instances, so larger
					// folds count more in the weighted mean.
					accumulator.add(accuracy, predictTest.length);
		    	}
		    	
			}
			
			// The weighted mean and standard deviation are computed once, after all folds have
			// contributed.
			for (String classifierName: classifiers) {
				Accumulator accuracy = results.secondaryResults.get(classifierName);
				accuracy.compute();
				
				printAccuracy(classifierName, accuracy.weightedMean, accuracy.stdDev);
			}
			
		} catch (Exception e) {
			// Returning null here makes runForMode skip writing a table and makes runExperiment
			// leave this dataset out of the combined table.
			return null;
		}

    	return results;
	}
	
	/**
	 * Repeats feature generation for up to cv.features rounds. History entry 0 holds the baseline,
	 * and each round picks the best classifier of the latest entry and produces per-fold
	 * predictions from it. Those predictions are kept so later rounds re-insert them as
	 * FuncFeature_1, FuncFeature_2 and so on, with optional sum and vote features built from them.
	 * All classifiers are then scored on the extended folds into a new history entry.
	 */
	private static MethodResults runCvLoop(Map<String, String> options, String name, String path, String classAttribute, String []classifiers) {
		
    	MethodResults results = new MethodResults(name, classifiers);

    	String text = DiscoveryUtils.readFile(path);
    	FeatureSpace fs = new FeatureSpace("org", text, classAttribute);

    	fs.generateIndices(folds);    	
    	results.name = name;    	
    	
		evaluateFolds(results.newHistoryEntry(), fs, classifiers);
		
		// The threshold is the best baseline weighted mean; for example, baselines 0.91, 0.95 and
		// 0.88 give 0.95.
		double threshold = 0.0;
		
		Map<String, Accumulator> history = results.history.get(0);
		
		// estimate threshold
		for (String classifierName: classifiers) {
			double accuracy = history.get(classifierName).weightedMean;
			
			if (accuracy > threshold) {
				threshold = accuracy;
			}
		}
		
		// A missing cv.features option gives a single round, and a missing boolean option counts
		// as false.
		int num_features = DiscoveryUtils.parseIntOr(options.get("cv.features"), 1);
    	boolean gen_only = DiscoveryUtils.parseBoolean(options.get("cv.gen.only"), false);
    	boolean allbest_stop = DiscoveryUtils.parseBoolean(options.get("cv.allbest.stop"), false);
    	boolean best_last_only = DiscoveryUtils.parseBoolean(options.get("cv.best.last.only"), false);
    	boolean addfeature_sum = DiscoveryUtils.parseBoolean(options.get("cv.addfeature.sum"), false);
    	boolean addfeature_vote = DiscoveryUtils.parseBoolean(options.get("cv.addfeature.vote"), false);
    	
    	// Each list element covers one completed round and holds one double[] of predictions per
    	// fold, so get(round)[fold] selects the array for that round and fold.
    	ArrayList<Object[]> trainPredicts = new ArrayList<Object[]>(); // over all features
    	ArrayList<Object[]> testPredicts = new ArrayList<Object[]>(); // over all features
    	
    	for (int i = 0; i < num_features; i++) {
    		
    		// On the first pass the latest entry is the baseline, so the stop test succeeds only
    		// if every baseline already equals the best one.
    		Map<String, Accumulator> latestEntry = results.history.get(results.history.size()-1);
    		
    		if (allbest_stop && allAboveThreshold(classifiers, latestEntry, threshold)) {
				break;
    		}
    	
        	String bestClassifierName = bestClassifier(classifiers, latestEntry);
        	
    		System.out.println("feature-num:"+(i+1)+", bestClassifierName="+bestClassifierName);
    		
			// A slot stays null for any fold where evaluateModel returned no prediction array.
			Object []trainPredict = new Object[folds]; // folds
	    	Object []testPredict = new Object[folds]; // folds
	    	
	    	// Predictions stored in earlier rounds are re-inserted by fold index j, so these
	    	// splits must have the same membership and row order as in earlier rounds; otherwise
	    	// addFeature would pair values with the wrong instances.
	    	RecordIndexReader[] splits = fs.crossValidate(folds, true, false);
	    	
	    	try {
	    		// The new history entry is created before the folds run; if an exception is thrown
	    		// later, the whole method returns null anyway.
	    		Map<String, Accumulator> roundEntry = results.newHistoryEntry();
	    		
				Classifier classifier = ClassifierUtils.createClassifier(bestClassifierName);
				
				for (int j = 0; j < folds; j++) {
					System.out.println("fold:"+(j+1)+"...");
					
					LogBuffer trainData = fs.subsetDataset(splits[j].recordIndexes);
					LogBuffer testData = fs.subsetDataset(splits[j].recordOrder);
					
					Instances trainInstances = fs.loadInstances(trainData);
					Instances testInstances = fs.loadInstances(testData);
					
					// add previous functional features
					
					for (int round = 0; round < trainPredicts.size(); round++) {
				    	double []roundTrainPredict = (double[]) trainPredicts.get(round)[j];
				    	double []roundTestPredict = (double[]) testPredicts.get(round)[j];
				    	
				    	addFeature(trainInstances, testInstances, "FuncFeature_"+(round+1), roundTrainPredict, roundTestPredict);
					}
					
					// add dynamic summarizing functional feature

			    	if (addfeature_sum && trainPredicts.size() > 0) {
			    		// The sum feature is the element-wise total of all kept rounds'
			    		// predictions; for example, one instance predicted as 1.0 and 2.0 in two
			    		// rounds gets 3.0.
			    		double []sumPredictTrain = zeros(trainInstances.numInstances(), 0);
			    		double []sumPredictTest = zeros(testInstances.numInstances(), 0);
			    		
						for (int round = 0; round < trainPredicts.size(); round++) {
					    	double []roundTrainPredict = (double[]) trainPredicts.get(round)[j];
					    	double []roundTestPredict = (double[]) testPredicts.get(round)[j];
					    	
					    	addInto(sumPredictTrain, roundTrainPredict);
					    	addInto(sumPredictTest, roundTestPredict);
						}
						
						addFeature(trainInstances, testInstances, "FuncFeature_SUMMARIZE", sumPredictTrain, sumPredictTest);
			    	}


			    	// add functional feature from voting
			    	if (addfeature_vote && trainPredicts.size() > 0) {
			    		// Training and test votes are taken separately for fold j over the same
			    		// kept rounds, which keeps the two columns aligned with their instance
			    		// sets.
			    		double []votingPredictTrain = majorityVote(trainPredicts, j);
			    		double []votingPredictTest = majorityVote(testPredicts, j);
			    		
						addFeature(trainInstances, testInstances, "FuncFeature_VOTING", votingPredictTrain, votingPredictTest);
			    	}

			    	// The chosen classifier is trained on data that already holds the earlier
			    	// rounds' features, so each round builds on the features before it.
			    	classifier.buildClassifier(trainInstances);

					Evaluation evalTrain = new Evaluation(trainInstances);

					double[] predictTrain = evalTrain.evaluateModel(classifier, trainInstances);
					double[] predictTest = evalTrain.evaluateModel(classifier, testInstances);
					
					if (predictTrain != null && predictTest != null) {
						// The current round's predictions are added as FuncFeature_LAST for this
						// round's scoring and saved so that later rounds can re-insert them.
						addFeature(trainInstances, testInstances, "FuncFeature_LAST", predictTrain, predictTest);

				    	trainPredict[j] = predictTrain;
				    	testPredict[j] = predictTest;
					}
			    	
			    	if (gen_only) {
			    		// Keeps only attributes whose names start with one of the listed prefixes,
			    		// which drops every original attribute that does not share one of those
			    		// prefixes.
			    		removeFeatures(trainInstances, testInstances, "FuncFeature_,_C_");
			    	}
			    	
			    	// now run all classifiers with extended dataset
			    	
			    	for (String classifierName: classifiers) {
						Classifier testClassifier = ClassifierUtils.createClassifier(classifierName);
						testClassifier.buildClassifier(trainInstances);
						
						Evaluation eval = new Evaluation(trainInstances);
						
						eval.evaluateModel(testClassifier, testInstances);

						double accuracy = ClassifierUtils.scoreOf(eval, false);
						
						Accumulator accumulator = roundEntry.get(classifierName);
						
						// The weight is predictTest.length, the size of this fold's test set.
						accumulator.add(accuracy, predictTest.length);
			    	}
				}
				
				for (String classifierName: classifiers) {
					Accumulator accuracy = roundEntry.get(classifierName);
					accuracy.compute();
					
					printAccuracy(classifierName, accuracy.weightedMean, accuracy.stdDev);
				}
				
	    	} catch (Exception e) {
				return null;
			}
	    	
	    	// With this option, only the round that just finished is carried forward, so the next
	    	// round sees it alone as FuncFeature_1.
	    	if (best_last_only) {
	    		trainPredicts.clear();
	    		testPredicts.clear();
	    	}
	    	
			// The predictions are appended only after the round has been scored, so they affect
			// only later rounds.
			trainPredicts.add(trainPredict);
			testPredicts.add(testPredict);
    	}
    	
    	return results;
	}	

	/**
	 * Adds a simulated feature chosen by self.values. "predict" uses the classifier's own
	 * predictions, "actual" uses the true class values, "random" adds self.features columns of
	 * random values, and any other value adds nothing. With self.noise above zero, a share of the
	 * predicted or actual values is first pushed to an extreme by clampOutliers.
	 */
	private static MethodResults runSelfRun(Map<String, String> options, String name, String path, String classAttribute, String []classifiers) {
    	MethodResults results = new MethodResults(name, classifiers);

    	String text = DiscoveryUtils.readFile(path);
    	FeatureSpace fs = new FeatureSpace("org", text, classAttribute);

    	fs.generateIndices(folds);    	
    	results.name = name;    	

		evaluateFolds(results.primaryResults, fs, classifiers);
		
		// self.values must be set because equals is called on it below.
		String valuesType = options.get("self.values");
		int noise_percent = DiscoveryUtils.parseIntOr(options.get("self.noise"), 0);

		RecordIndexReader[] splits = fs.crossValidate(folds, true, false);
    	
    	try {
    		for (int i = 0; i < folds; i++) {
    			System.out.println("fold:"+(i+1)+"...");
    			
    			LogBuffer trainData = fs.subsetDataset(splits[i].recordIndexes);
    			LogBuffer testData = fs.subsetDataset(splits[i].recordOrder);
    			
		    	for (String classifierName: classifiers) {
		    		// Instances are reloaded for each classifier so that features added for one
		    		// classifier never appear in another classifier's data.
		    		Instances trainInstances = fs.loadInstances(trainData);
		    		Instances testInstances = fs.loadInstances(testData);
		    		
		    		
		    		// run classifier
		    		
		    		Classifier classifier = ClassifierUtils.createClassifier(classifierName);
		    		
					classifier.buildClassifier(trainInstances);

					Evaluation evalTrain = new Evaluation(trainInstances);

					double []trainPredict = evalTrain.evaluateModel(classifier, trainInstances);
					double []testPredict = evalTrain.evaluateModel(classifier, testInstances);
					
					// The true class value of each instance, in instance order, matching the
					// prediction arrays.
					double []trainReal = ClassifierUtils.classValues(trainInstances);
					double []testReal = ClassifierUtils.classValues(testInstances);
					
					// simulate functional feature
					
					double []trainV = null;
					double []testV = null;
					
					if (valuesType.equals("predict")) {
						trainV = trainPredict;
						testV = testPredict;
					}
					else if (valuesType.equals("actual")) {
						trainV = trainReal;
						testV = testReal;
					}
					else if (valuesType.equals("random")) {
						int num_features = DiscoveryUtils.parseIntOr(options.get("self.features"), 1);
						
						for (int j = 1; j <= num_features; j++) {
							// Each random column has one value per instance, drawn by
							// randomDoubles between 0.0 and 1.0, and the columns are added
							// separately for the training and test sets.
							double []rand1 = DiscoveryUtils.randomDoubles(trainReal.length, 0.0, 1.0);
							double []rand2 = DiscoveryUtils.randomDoubles(testReal.length, 0.0, 1.0);
							
							addFeature(trainInstances, testInstances, "FuncFeature_"+j, rand1, rand2);
						}
					}
					
					if (trainV != null && testV != null) {
						if (noise_percent > 0) {
							// Clamping changes the arrays in place, and this happens before they
							// are inserted as the feature.
							clampOutliers(trainV, noise_percent);
							clampOutliers(testV, noise_percent);
						}
						addFeature(trainInstances, testInstances, "FuncFeature", trainV, testV);
					}

			    	// The same classifier is retrained on the extended data, so its score reflects
			    	// the simulated feature.
			    	classifier.buildClassifier(trainInstances);
			    	
			    	Evaluation eval = new Evaluation(trainInstances);
			    	
			    	eval.evaluateModel(classifier, testInstances);

					double accuracy = ClassifierUtils.scoreOf(eval, false);
					
					// Scores are weighted by the test-fold size and collected only in
					// secondaryResults; primaryResults holds the baseline from evaluateFolds.
					results.secondaryResults.get(classifierName).add(accuracy, testPredict.length);
		    	}
    		}
    		
    		for (String classifierName: classifiers) {
    			Accumulator secondary = results.secondaryResults.get(classifierName);
    			secondary.compute();
    			
    			printAccuracy(classifierName, secondary.weightedMean, secondary.stdDev);
    		}
    		
    	} catch (Exception e) {
			return null;
		}
		
    	return results;
	}	

	/**
	 * For each classifier, trains on one whole Instances set and records classifierSummary before
	 * and after a predicted or actual class column is inserted. Each classifier's pair of
	 * summaries is written to its own text file and appended to the returned text. A failure
	 * affects only that classifier: it is printed and the loop moves on.
	 */
	private static StringBuilder runSelfHypothesis(Map<String, String> options, String name, String path, String classAttribute, String []classifiers) {
		StringBuilder builder = new StringBuilder();
		
    	String text = DiscoveryUtils.readFile(path);
    	FeatureSpace fs = new FeatureSpace("org", text, classAttribute);

    	fs.generateIndices(folds);    	
    	
    	String valuesType = options.get("self.values");
    	
    	builder.append("\n>> Dataset: "+name+", feature-values:"+valuesType+"\n");

    	for (String classifierName: classifiers) {
    		System.out.println("dataset:"+name+", classifier:"+classifierName);
			
    		try {	    		
	    		// The same Instances are used for training and evaluation, so the predictions
	    		// below are made on the training data itself.
	    		Instances trainInstances = fs.toInstances(null);
	    		
	    		Classifier classifier = ClassifierUtils.createClassifier(classifierName);
				classifier.buildClassifier(trainInstances);
				
				String featureSpace = fs.classifierSummary(classifier);
		    	
				Evaluation evalTrain = new Evaluation(trainInstances);
				
				double []predict = evalTrain.evaluateModel(classifier, trainInstances);
				double []cReal = ClassifierUtils.classValues(trainInstances);
				
				// Any self.values value other than "predict" or "actual" leaves v null, so the
				// fill loop throws and the catch reports that classifier as failed.
				double []v = null;
				
				if (valuesType.equals("predict")) {
					v = predict;
				}
				else if (valuesType.equals("actual")) {
					v = cReal;
				}
				
				trainInstances.insertAttributeAt(new Attribute("FuncFeature"), trainInstances.numAttributes()-1);
		    	
		    	for (int k = 0; k < trainInstances.numInstances(); k++) {
		    		trainInstances.instance(k).setValue(trainInstances.numAttributes()-2, v[k]);
		    	}
				
		    	classifier.buildClassifier(trainInstances);
		    	
				String newFeatureSpace = fs.classifierSummary(classifier);
				
				StringBuilder hypotheses = new StringBuilder();
				
				hypotheses.append("\n>> Classifier: "+classifierName+"\n");
				
				hypotheses.append("\n>> Hypothesis original: \n");
				hypotheses.append(featureSpace);
				
				hypotheses.append("\n>> Hypothesis with predicted feature: \n");
				hypotheses.append(newFeatureSpace);
				
				// The output name replaces the input's extension with "_[classifier]_" plus
				// HypActualFeature.txt, or HypPredFeature.txt in predict mode.
				String file = DiscoveryUtils.replaceExtension(path, "_["+classifierName+"]_"+"HypActualFeature.txt");
				
				if (valuesType.equals("predict")) {
					file = DiscoveryUtils.replaceExtension(path, "_["+classifierName+"]_"+"HypPredFeature.txt");
				}
				
				DiscoveryUtils.writeFile(file, hypotheses.toString());

				builder.append(hypotheses);
	    		
    		} catch (Exception e) {
    			System.out.println("dataset:" + name + ", classifier:" + classifierName + " failed: " + e);
    		}
    	}
    	
    	return builder;
	}	
	
	/**
	 * Like runCvFull, except that each fold picks its own best classifier by training every
	 * classifier on the fold's training part and scoring it on that fold's test part, before
	 * generating the feature.
	 */
	private static MethodResults runCvHoldout(String name, String path, String classAttribute, String []classifiers) {
		
    	MethodResults results = new MethodResults(name, classifiers);

    	String text = DiscoveryUtils.readFile(path);
    	FeatureSpace fs = new FeatureSpace("org", text, classAttribute);

    	fs.generateIndices(folds);    	
    	results.name = name;    	
		evaluateFolds(results.primaryResults, fs, classifiers);
		
    	RecordIndexReader[] splits = fs.crossValidate(folds, true, false);
    	
    	try {
			for (int i = 0; i < folds; i++) {
				System.out.println("fold:"+(i+1)+"...");

				LogBuffer trainData = fs.subsetDataset(splits[i].recordIndexes);
				LogBuffer testData = fs.subsetDataset(splits[i].recordOrder);
				
				Instances trainInstances = fs.loadInstances(trainData);
				Instances testInstances = fs.loadInstances(testData);
				
				// determine best classifier on holdout data
		    	Map<String, Double> accuracies = evaluateClassifiersOnSplit(trainInstances, testInstances, classifiers);
		    	
		    	// Ties keep the classifier listed first, as in bestClassifier.
		    	String bestClassifierName = bestScoredClassifier(classifiers, accuracies);
		    	
		    	Classifier classifier = ClassifierUtils.createClassifier(bestClassifierName);

		    	classifier.buildClassifier(trainInstances);

				Evaluation evalTrain = new Evaluation(trainInstances);
				
				double []predictTrain = evalTrain.evaluateModel(classifier, trainInstances);
				double[] predictTest = evalTrain.evaluateModel(classifier, testInstances);
				
		    	trainInstances.insertAttributeAt(new Attribute("FuncFeature"), trainInstances.numAttributes()-1);
		    	testInstances.insertAttributeAt(new Attribute("FuncFeature"), testInstances.numAttributes()-1);

		    	for (int k = 0; k < trainInstances.numInstances(); k++) {
		    		trainInstances.instance(k).setValue(trainInstances.numAttributes()-2, predictTrain[k]);
		    	}
		    	
		    	for (int k = 0; k < testInstances.numInstances(); k++) {
		    		testInstances.instance(k).setValue(testInstances.numAttributes()-2, predictTest[k]);
		    	}

		    	// now run all classifiers with extended dataset
		    	
		    	for (String classifierName: classifiers) {
					Classifier testClassifier = ClassifierUtils.createClassifier(classifierName);
					testClassifier.buildClassifier(trainInstances);
					
					Evaluation eval = new Evaluation(trainInstances);
					
					eval.evaluateModel(testClassifier, testInstances);

					double accuracy = ClassifierUtils.scoreOf(eval, false);
					
					Accumulator accumulator = results.secondaryResults.get(classifierName);
					
					accumulator.add(accuracy, predictTest.length);
		    	}
		    	
			}
			
			for (String classifierName: classifiers) {
				Accumulator accuracy = results.secondaryResults.get(classifierName);
				accuracy.compute();
				
				printAccuracy(classifierName, accuracy.weightedMean, accuracy.stdDev);
			}
			
		} catch (Exception e) {
			return null;
		}

    	return results;
	}

	/**
	 * Like runCvHoldout, except that each fold picks its best classifier by an inner
	 * cross-validation over that fold's training part only.
	 */
	private static MethodResults runCvInCv(String name, String path, String classAttribute, String []classifiers) {
		
    	MethodResults results = new MethodResults(name, classifiers);

    	String text = DiscoveryUtils.readFile(path);
    	FeatureSpace fs = new FeatureSpace("org", text, classAttribute);

    	fs.generateIndices(folds);    	
    	results.name = name;    	
		evaluateFolds(results.primaryResults, fs, classifiers);
		
    	RecordIndexReader[] splits = fs.crossValidate(folds, true, false);
    	
    	try {
			for (int i = 0; i < folds; i++) {
				System.out.println("fold:"+(i+1)+"...");

				LogBuffer trainData = fs.subsetDataset(splits[i].recordIndexes);
				LogBuffer testData = fs.subsetDataset(splits[i].recordOrder);
				
				Instances trainInstances = fs.loadInstances(trainData);
				Instances testInstances = fs.loadInstances(testData);
				
				// determine best classifier by inner cross-validation on the training data
				
		    	Map<String, Double> accuracies = evaluateClassifiers(trainInstances, classifiers);
		    	
		    	String bestClassifierName = bestScoredClassifier(classifiers, accuracies);
		    	
		    	Classifier classifier = ClassifierUtils.createClassifier(bestClassifierName);

		    	classifier.buildClassifier(trainInstances);

				Evaluation evalTrain = new Evaluation(trainInstances);
				
				double []predictTrain = evalTrain.evaluateModel(classifier, trainInstances);
				double[] predictTest = evalTrain.evaluateModel(classifier, testInstances);
				
		    	trainInstances.insertAttributeAt(new Attribute("FuncFeature"), trainInstances.numAttributes()-1);
		    	testInstances.insertAttributeAt(new Attribute("FuncFeature"), testInstances.numAttributes()-1);

		    	for (int k = 0; k < trainInstances.numInstances(); k++) {
		    		trainInstances.instance(k).setValue(trainInstances.numAttributes()-2, predictTrain[k]);
		    	}
		    	
		    	for (int k = 0; k < testInstances.numInstances(); k++) {
		    		testInstances.instance(k).setValue(testInstances.numAttributes()-2, predictTest[k]);
		    	}

		    	// now run all classifiers with extended dataset
		    	
		    	for (String classifierName: classifiers) {
					Classifier testClassifier = ClassifierUtils.createClassifier(classifierName);
					testClassifier.buildClassifier(trainInstances);
					
					Evaluation eval = new Evaluation(trainInstances);
					
					eval.evaluateModel(testClassifier, testInstances);

					double accuracy = ClassifierUtils.scoreOf(eval, false);
					
					Accumulator accumulator = results.secondaryResults.get(classifierName);
					
					accumulator.add(accuracy, predictTest.length);
		    	}
		    	
			}
			
			for (String classifierName: classifiers) {
				Accumulator accuracy = results.secondaryResults.get(classifierName);
				accuracy.compute();
				
				printAccuracy(classifierName, accuracy.weightedMean, accuracy.stdDev);
			}
			
		} catch (Exception e) {
			return null;
		}

    	return results;
	}

	/**
	 * Scores each classifier by a folds-fold cross-validation over the given set via
	 * crossValidateFolds; if any classifier throws, the whole map is dropped and null is returned.
	 */
	private static Map<String, Double> evaluateClassifiers(Instances dataset, String []classifiers) {
		Map<String, Double> accuracies = new HashMap<String, Double>();
		
		try {
			for (String classifierName: classifiers) {
				Classifier classifier = ClassifierUtils.createClassifier(classifierName);
				
				double accuracy = ClassifierUtils.scoreOf(ClassifierUtils.crossValidateFolds(classifier, dataset, folds), false);
				
				accuracies.put(classifierName, accuracy);
			}
			
		} catch (Exception e) {
			return null;
		}

		return accuracies;
	}
	
	/**
	 * Fills the given map, which must already hold an Accumulator for each classifier name. Each
	 * classifier gets one score per fold, weighted by test-set size, then compute is called and
	 * the accuracy printed. An exception ends the loop silently, leaving later classifiers'
	 * accumulators without data.
	 */
	private static void evaluateFolds(Map<String, Accumulator> results, FeatureSpace fs, String []classifiers) {		
    	try {
			for (String classifierName: classifiers) {
				Classifier classifier = ClassifierUtils.createClassifier(classifierName);

				// Splits are requested again for each classifier, so every classifier is measured
				// over folds from the same index source.
				RecordIndexReader[] splits = fs.crossValidate(folds, true, false);

				for (int i = 0; i < folds; i++) {
					LogBuffer trainData = fs.subsetDataset(splits[i].recordIndexes);
					LogBuffer testData = fs.subsetDataset(splits[i].recordOrder);
					
					Instances trainInstances = fs.loadInstances(trainData);
					Instances testInstances = fs.loadInstances(testData);
					
					classifier.buildClassifier(trainInstances);

					Evaluation eval = new Evaluation(trainInstances);
					
					eval.evaluateModel(classifier, testInstances);
					
					double accuracy = ClassifierUtils.scoreOf(eval, false);
					
					int testCount = testInstances.numInstances();
					
					results.get(classifierName).add(accuracy, testCount);
					
				}
				
				results.get(classifierName).compute();
				printAccuracy(classifierName, results.get(classifierName).weightedMean, results.get(classifierName).stdDev);
			}

		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Trains each classifier on trainSet and scores it on testSet through evaluateOnTest; one
	 * failure returns null for the whole map.
	 */
	private static Map<String, Double> evaluateClassifiersOnSplit(Instances trainSet, Instances testSet, String []classifiers) {
		
		Map<String, Double> results = new HashMap<String, Double>();
		
		try {
			for (String classifierName: classifiers) {
				Classifier classifier = ClassifierUtils.createClassifier(classifierName);
				
				Evaluation eval = ClassifierUtils.evaluateOnTest(classifier, trainSet, testSet);
				
				double accuracy = ClassifierUtils.scoreOf(eval, false);
				
				results.put(classifierName, accuracy);
			}
			
		} catch (Exception e) {
			return null;
		}

		return results;
	}

	/**
	 * Returns the name with the highest weighted mean. The comparison is strict, so ties keep the
	 * earliest name; for example, C45 and JRip both at 0.9 give C45. Because max starts at 0, a
	 * name is returned only if some score is above 0, and otherwise the result is null.
	 */
	private static String bestClassifier(String []classifiers, Map<String, Accumulator> results) {
		double max = 0;
		String classifierName = null;
		
		for (String candidate: classifiers) {
			double accuracy = results.get(candidate).weightedMean;
			
			if (accuracy > max) {
				max = accuracy;
				classifierName = candidate;
			}
		}
		
		return classifierName;
	}

	/**
	 * Same selection over plain scores; every name must be in the map because the Double is
	 * unboxed.
	 */
	private static String bestScoredClassifier(String []classifiers, Map<String, Double> results) {
		double max = 0;
		String classifierName = null;
		
		for (String candidate: classifiers) {
			double accuracy = results.get(candidate);
			
			if (accuracy > max) {
				max = accuracy;
				classifierName = candidate;
			}
		}
		
		return classifierName;
	}

	private static void printAccuracy(String classifierName, double weightedMean, double stdDev) {
		String text = "classifier="+classifierName+",accuracy="+DiscoveryUtils.formatMeanPlusMinus(weightedMean, stdDev);
		System.out.println(text);
	}
	
	/**
	 * Column order comes from the first result's methods, and the header is each name preceded by
	 * a tab, so its first cell is empty. Results that have history get one row per entry, labelled
	 * "zoo", "zoo (1)", "zoo (2)" and so on. All other results get two rows: the primary row under
	 * the bare name and the secondary row with " (F)" appended.
	 */
	private static void writeResultsTable(ArrayList<MethodResults> all, String path) {
		if (all == null || all.size() == 0) {
			return;
		}
		
		ArrayList<String> lines = new ArrayList<String>();
		
		String []classifiers = all.get(0).methods;
		
		StringBuilder builder = new StringBuilder();
		
		for (String name: classifiers) {
			builder.append("\t");
			builder.append(name);
		}
		
		lines.add(builder.toString());
		
		for (MethodResults results: all) {
			
			if (results.history.size() > 0) {
	    		for (int i = 0; i < results.history.size(); i++) {
	    			Map<String, Accumulator> entry = results.history.get(i);
	    			String suffix = "";
	    			
	    			if (i > 0) {
	    				suffix = " ("+i+")"; 
	    			}
	    			
	    			builder.setLength(0);
	    			builder.append(results.name+suffix);
	    			
	    			for (String classifierName: classifiers) {
	    				Accumulator accuracy = entry.get(classifierName);
	    				
	    				builder.append("\t");
	    				builder.append(DiscoveryUtils.formatMeanPlusMinus(accuracy.weightedMean, accuracy.stdDev));
	    			}
	    			
	    			lines.add(builder.toString());
	    		}
	    		
	    		continue;
			}
			
			builder.setLength(0);
			builder.append(results.name);
			
			for (String classifierName: classifiers) {
				Accumulator accuracy = results.primaryResults.get(classifierName);
				
				builder.append("\t");
				builder.append(DiscoveryUtils.formatMeanPlusMinus(accuracy.weightedMean, accuracy.stdDev));
			}
			
			lines.add(builder.toString());

			builder.setLength(0);
			builder.append(results.name+" (F)");
			
			for (String classifierName: classifiers) {
				Accumulator accuracy = results.secondaryResults.get(classifierName);
				
				builder.append("\t");
				builder.append(DiscoveryUtils.formatMeanPlusMinus(accuracy.weightedMean, accuracy.stdDev));
			}
			
			lines.add(builder.toString());
			
    	}
		
    	DiscoveryUtils.writeLines(lines, path);
	}
	
	/**
	 * Column count is taken from the first line; rows with fewer cells keep null in the remaining
	 * slots, and extra cells beyond that width would not fit.
	 */
	private static String[][] readTable(String path) {
		
		String text = DiscoveryUtils.readFile(path);
		
		String []rows = text.split("\n");
		String []columns = rows[0].split("\t");
		
		String [][]table = new String [rows.length][columns.length];
		
    	for (int i = 0; i < rows.length; i++) {
    		String []cells = rows[i].split("\t");
    		
    		for (int j = 0; j < cells.length; j++) {
    			table[i][j] = cells[j];
    		}
    	}
    	
    	return table;
	}

	/**
	 * Width comes from row 0; null cells are written as "-", and every cell, including the last,
	 * is followed by a tab.
	 */
	private static void writeTable(String path, String[][] dstTable) {
		
		StringBuilder results = new StringBuilder();
    	
    	int rows = dstTable.length;
    	int columns = dstTable[0].length;
    	
    	for (int i = 0; i < rows; i++) {
    		for (int j = 0; j < columns; j++) {
    			String value = dstTable[i][j];
    			
    			if (value == null) {
    				value = "-";
    			}
    			
    			results.append(value);
    			results.append("\t");
    		}
    		results.append("\n");
    	}
    	
    	DiscoveryUtils.writeFile(path, results.toString());
	}

	/**
	 * Copies cell references into a new array of row 0's width, so edits to the copy leave the
	 * source table unchanged.
	 */
	private static String[][] copyTable(String[][] srcTable) {
    	int rows = srcTable.length;
    	int columns = srcTable[0].length;
    	
    	String[][] dstTable = new String[rows][columns];

    	for (int i = 0; i < rows; i++) {
    		for (int j = 0; j < columns; j++) {    			
    			dstTable[i][j] = srcTable[i][j];
    		}
    	}

    	return dstTable;
	}

	/**
	 * Reads the number before the "±" sign; for example, "0.95±0.02" gives 0.95, and text appended
	 * after the sign does not affect the result.
	 */
	private static double parseMeanValue(String value) {
    	int index = value.indexOf("±");
    	String meanText = value.substring(0, index);
    	double meanValue = Double.parseDouble(meanText);
    	
    	return meanValue;
	}
	
	/**
	 * Merges tables in the two-rows-per-dataset layout of writeResultsTable. Row 0 is the header,
	 * odd rows hold the primary scores and even rows the "(F)" scores. Each "(F)" cell starts as
	 * the primary cell above it from the first table and is replaced by any table's "(F)" value
	 * whose mean is strictly higher, tagged with that table's item name.
	 */
	private static void packResults(Map<String, String> options) {
    	ArrayList<String[][]> tables = new ArrayList<String[][]>();
    	
    	String outputFile = options.get("pack.file.output");
    			
		// Each item names a table through the option "pack.file." plus the item, and its name is
		// also the tag added to winning cells.
		String []items = options.get("pack.items").split(",");
		
		for (String key: items) {
			String filePath = options.get("pack.file."+key);
			
			tables.add(readTable(filePath));
		}		
		
		String[][] dstTable = copyTable(tables.get(0));
		
    	int rows = dstTable.length;
    	int columns = dstTable[0].length;
    	
    	// Starting at 2 and stepping by 2 visits only the "(F)" rows; column 0 holds the row label
    	// and is left as copied.
    	for (int i = 2; i < rows; i+=2) {
    		for (int j = 1; j < columns; j++) {

    			dstTable[i][j] = dstTable[i-1][j]; // max by default
    			
    			for (int k = 0; k < tables.size(); k++) {
        			String[][] srcTable = tables.get(k);
    				
        			double value = parseMeanValue(srcTable[i][j]);
        			
        			// The current cell may already carry an item tag, but that text follows the
        			// "±" sign, so parseMeanValue still reads the mean. For example, a 0.90
        			// baseline, item a at 0.92 and item b at 0.91 leave "0.92… (a)".
        			if (value > parseMeanValue(dstTable[i][j])) {
            			dstTable[i][j] = srcTable[i][j] + " ("+items[k]+")";
        			}
    			}
    		}
    	}
    	
    	writeTable(outputFile, dstTable);
	}	

	/**
	 * Finds the minimum and maximum of the whole array, then replaces each of the first
	 * ceil(length × percent / 100) values with the extreme farther from it. For example, with
	 * values 2 and 0 leading a 10-element array whose minimum is 0 and maximum is 10, a percent of
	 * 20 clamps two values and both become 10. The array is changed in place.
	 */
	private static void clampOutliers(double []data, int clamp_percent) {
		double min = data[0];
		
		for (double v: data) {
			if (v < min) {
				min = v;
			}
		}
		
		double max = data[0];
		
		for (double v: data) {
			if (v > max) {
				max = v;
			}
		}
		
		// A percent above 100 would give a count larger than the array, so the count is capped at
		// its length.
		int clamp_length = (int)Math.ceil(data.length * (clamp_percent / 100.0));
		
		if (clamp_length > data.length) {
			clamp_length = data.length;
		}
		
		for (int i = 0; i < clamp_length; i++) {
			double v = data[i];
			
			double vMin = (v - min);
			double vMax = (max - v);
			
			data[i] = (vMin > vMax) ? min: max;
		}
	}

	/**
	 * Inserts the named attribute just before the last attribute in both sets and fills it at
	 * index numAttributes()-2. The value arrays must have at least as many entries as their sets
	 * have instances.
	 */
	private static void addFeature(Instances trainInstances, Instances testInstances, String featureName, double []trainPredict, double []testPredict) {
    	trainInstances.insertAttributeAt(new Attribute(featureName), trainInstances.numAttributes()-1);
    	testInstances.insertAttributeAt(new Attribute(featureName), testInstances.numAttributes()-1);

    	for (int k = 0; k < trainInstances.numInstances(); k++) {
    		trainInstances.instance(k).setValue(trainInstances.numAttributes()-2, trainPredict[k]);
    	}
    	
    	for (int k = 0; k < testInstances.numInstances(); k++) {
    		testInstances.instance(k).setValue(testInstances.numAttributes()-2, testPredict[k]);
    	}
	}
	
	/**
	 * keepNames is a comma-separated list of name prefixes; every attribute whose name starts with
	 * none of them is deleted from both sets.
	 */
	private static void removeFeatures(Instances trainInstances, Instances testInstances, String keepNames) {
		ArrayList<String> remove = new ArrayList<String>();
		
		String []nameArray = keepNames.split(",");

		for (int i = 0; i < trainInstances.numAttributes(); i++) {
			boolean unmatched = true;
			
			String attributeName = trainInstances.attribute(i).name();
			
			for (String name: nameArray) {
				if (attributeName.startsWith(name)) {
					unmatched = false;
					break;
				}
			}
			
			if (unmatched) {
				remove.add(attributeName);
			}
		}
		
		// Names are collected first and each index is looked up again before deleting, because
		// every deletion shifts the indexes that follow. The same index is removed from the test
		// set, which relies on both sets having the same attribute layout.
		for (String name: remove) {
			int index = trainInstances.attribute(name).index();
			
			trainInstances.deleteAttributeAt(index);
			testInstances.deleteAttributeAt(index);
		}		
	}

	/**
	 * A score equal to the threshold counts as reaching it; only a strictly lower score returns
	 * false.
	 */
	private static boolean allAboveThreshold(String []classifiers, Map<String, Accumulator> entry, double threshold) {
		for (String classifier: classifiers) {
			double v = entry.get(classifier).weightedMean;
			
			if (v < threshold) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns an array of the given length with every element set to zero.
	 */
	private static double[] zeros(int length, int fill) {
		double[] result = new double[length];
		
		for (int i = 0; i < length; i++) {
			result[i] = 0;
		}

		return result;
	}

	/**
	 * Adds b into a element by element, changing a in place; b must be at least as long as a.
	 */
	private static void addInto(double []a, double b[]) {
		for (int i = 0; i < a.length; i++) {
			a[i] += b[i];
		}
	}
	
	/**
	 * column is the fold index. The method lays out each instance's predictions across the kept
	 * rounds and returns, per instance, the value predicted most often; it needs at least one
	 * round.
	 */
	private static double[] majorityVote(ArrayList<Object[]> predicts, int column) {

		int resultLength = predicts.size();
		
		double []firstRound = (double[]) predicts.get(0)[column];
		
		// matrix[instance][voterId]
		double[][] matrix = new double[firstRound.length][resultLength];
		
		for (int i = 0; i < predicts.size(); i++) {
			Object []round = predicts.get(i);
			
			double []votes = (double[]) round[column];
			
			for (int j = 0; j < votes.length; j++) {
				matrix[j][i] = votes[j];
			}
		}
		
		double[] result = new double[firstRound.length];
		
		for (int i = 0; i < matrix.length; i++) {
			double []values = matrix[i];

            HashMap<Double, Integer> voteCounts = new HashMap<Double, Integer>();

            // Because maxCount starts at 0, the first vote always sets a winner. A later value
            // wins only by strictly exceeding the count, so in a tie the value that first reached
            // the count is kept. For example, votes 1, 2, 2, 1 give 2.
            double maxCount = 0;
            int winner = -1;
            
			for (int j = 0; j < values.length; j++) {
				Integer c = voteCounts.get(values[j]);

				if (c == null) {
					c = 0;
				}

				voteCounts.put(values[j], c+1);

				if (c+1 > maxCount) {
					maxCount = c+1;
					winner = j;
				}
			}
			
			result[i] = values[winner];
		}

		return result;
	}
}
