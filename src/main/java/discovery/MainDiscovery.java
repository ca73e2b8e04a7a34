package discovery;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import weka.core.Instances;

public class MainDiscovery
{
    /**
     * Static and shared by every print helper. When true, it forces basic and full output
     * regardless of printMode.
     */
    static boolean verbose = false;

    /**
     * Non-null only while a run has save enabled. print() then keeps a copy of every line for the
     * results file.
     */
    private static ArrayList log = null;

    public static void main (String[] args)
    {
        // optional: run the experiments in macro mode
        if (args.length == 2 && args[0].equals("-run-macro"))
        {
            Tools.runMacro(args[1]);
            return;
        }

        // read the arguments array
        Map arguments = DiscoveryUtils.parseArgs(args);

        // run
        runApproach(arguments);
    }

    private static void printLines(ArrayList lines)
    {
        // The cast is unchecked. Entries are Strings because print and the progress line add only
        // Strings.
        for (String str : (ArrayList<String>)lines)
            print(str);
    }

    public static void print(String s)
    {
        System.out.println(s);

        if (log != null)
            log.add(s);
    }

    /**
     * Prints for "basic" or "full" but not for "progress", unless verbose is set.
     */
    private static void printIfBasic(ExperimentConfig options, String s)
    {
        if (options.printMode.equals("basic") ||
            options.printMode.equals("full") ||
            verbose ){

            print(s);
        }
    }

    public static void printIfFull(ExperimentConfig options, String s)
    {
        if (options.printMode.equals("full") || verbose)
            print(s);
    }

    private static void printWithDate(String s, Date d)
    {
        print (s + DiscoveryUtils.formatDateTime(d));
    }

    /**
     * Unlike print, this never adds to the log.
     */
    public static void printOut (String s)
    {
        System.out.println(s);
    }

    public static void printIfVerbose(String s)
    {
        if (verbose)
            print(s);
    }

    /**
     * With fractionUnits, 85.0 becomes "0.8500". Otherwise it becomes "85.000%".
     */
    public static String formatPercent(double value, boolean fractionUnits)
    {
        if (fractionUnits)
            return String.format("%2.4f", value / 100.0);

        return String.format("%3.3f", value) + "%";
    }

    private static void printHelp()
    {
        print("***********************************************************");
        print("****           Feature Discovery System                ****");
        print("****       Created by Alex Sample & Sam Example        ****");
        print("****          Example University, Exampleland          ****");
        print("***********************************************************");
        print("\n** You must have a working installation of JDK 1.6 before using this program. \n");

        print ("\nExample of use: java -jar discovery.jar -approach <approach-name> -file \"/home/dataset.arff\" -class target_attribute");


        print("\n");
        print("List of arguments");
        print("============");
        print("");
        print("must-defined");
        print("------------");
        print("-approach <approach-name>");
        print("-file \"dataset/diabetes.arff\"");
        print("-class y");

        print("\n");
        print("basic");
        print("-----");
        print("-iterations 10000 (def=10000; maximum iterations)");
        print("-istop 100 (def=50; stop if no improvement in the last <istop> iterations)");
        print("-train C45 (nominal:def=C45; numeric:def=LinearRegression; must include only one classifier)");
        print("-test \"C45,SMO,JRip,SimpleLogistic\" (def=<-train>; could have many classifiers)");

        print("\n");
        print("advance");
        print("-------");
        print("-folds 10 (def=10; overall CV folds)");
        print("-efolds 3 (def=5; growth [feature generation; feature selection] CV testing folds)");
        print("-print basic (def=progress; print results: progress | basic | full)");
        print("-save true|false (def=false; save results to file)");
        print("-pred true|false (def=false; save actual and prediction values to excel file)");
        print("-trace true|false (def=false; save arff files with discovered features: folds + exploratory)");
        print("-xls \"dataset/diabetes.xls/\" (create xls (excel) results file)");


        // Items are comma-separated and converted to one per line below, so an entry must
        // not contain a comma.
        String allAvailableClassifiers = "NaiveBayes,Logistic,SimpleLogistic,MultilayerPerceptron,RBFNetwork," +
                                        "SMO,VotedPerceptron,IB1,IBk,KStar,LWL,HyperPipes,VFI," +
                                        "ADTree,BFTree,DecisionStump,C45,LMT,NBTree,RandomForest,RandomTree,REPTree,SimpleCart," +
                                        "ConjunctiveRule,JRip,NNge,OneR,PART,Ridor,ZeroR," +
                                        "GaussianProcesses,SMOreg,LinearRegression,M5Rules," +
                                        "SVMnomPoly (SVM with polynomial kernel - nominal class),SVMnomRBF (SVM with RBF kernel - nominal class)," +
                                        "SVMnumPoly (SVM with polynomial kernel - numeric class),SVMnumRBF (SVM with RBF kernel - numeric class)," +
                                        "LibSVMLinear (LibSVM with linear kernel),LibSVMPoly (LibSVM with polynomial kernel)," +
                                        "LibSVMRBF (LibSVM with RBF kernel),LibSVMSigmoid (LibSVM with sigmoid kernel)";

        print("\n");
        print("List of available classifiers");
        print("============");
        print(DiscoveryUtils.replaceText(allAvailableClassifiers, ",", "\n"));

        print("-------------");
        print("AdaBoost-<Classifier> (e.g., AdaBoost-C45)");
        print("Bagging-<Classifier> (e.g., Bagging-C45)");
        print("=============");
    }

    public static ResultsTable runApproach (Map arguments)
    {
        // Cleared first, so help and error output of this call is never appended to an earlier
        // run's log. Logging starts again only when options.save is read below.
        log = null;

        // indication for help menu
        if (arguments.containsKey("help"))
        {
            printHelp();
            return null;
        }

        // use setup.config inlined arguments if no arguments supplied
        if (arguments.isEmpty() ||
            arguments.containsKey("path"))
        {
            String path = "dataset/";
            if (arguments.containsKey("path"))
                path = (String)arguments.get("path");

            String confFile = path + "setup.config";
            // A config file replaces the whole argument map, so any other command-line arguments
            // given next to -path are dropped.
            if ((arguments = DiscoveryUtils.readProperties(confFile)) == null)
            {
                print("Setup file not exists. \n");
                printHelp();
                return null;
            }

            // The readProperties map does not hold the path, so it is put back for
            // ExperimentConfig and the setup printout.
            arguments.put("path", path);
        }

        ResultsTable experiment = new ResultsTable();
        // The config is stored on the results object so its writers and the serializer use the
        // same settings as this run.
        ExperimentConfig options = (experiment.options = new ExperimentConfig(arguments));

        // make sure approach exists
        if (options.approach == null)
        {
            print("Missing approach parameter. \n");
            printHelp();
            return null;
        }

        // make sure dataset is defined
        if (options.file == null || options.className == null)
        {
            print("Missing file or target parameters. \n");
            printHelp();
            return null;
        }

        // load data from a dataset path
        String content = DiscoveryUtils.readFile(options.file);
        FeatureSpace dataset = new FeatureSpace(options.datasetName, content, options.className, options.n2n, options.mbnom);

        // determine if the target is numeric or nominal
        boolean isNumericTarget = dataset.isNumericClass();
        experiment.extendedFormat = isNumericTarget;

        // "?" marks an unset train or test classifier.
        if (options.train.equals("?"))
        {
            // default training classifier for nominal target, default training classifier for numeric target
            if (isNumericTarget)
                options.train = "LinearRegression";

            else
                options.train = "C45";
        }

        // default test classifier is the training classifier
        if (options.test.equals("?"))
        {
            options.test = options.train;
            // testParts must always match test. Any change to test needs this re-split, or the
            // classifier loops run over a stale list.
            options.testParts = options.test.split(",");
        }

        // prepare primary classifier for accuracy check
        ClassifierHolder trainHolder = new ClassifierHolder(options.train);

        // prepare log
        log = null;
        if (options.save)
            log = new ArrayList();

        // check verbose mode
        verbose = options.debug;

        // print initialization feature (starting date), retrieve the current date
        Date startedAsDate = new Date();
        printWithDate("Started at: ", startedAsDate);

        // list parameters
        print("==================== setup =========================");
        print("dataset=" + options.datasetName);
        print("train=" + options.train);
        print("test=" + options.test);
        print("--------------");
        print("instances=" + dataset.rows.size());
        print("features=" + dataset.names.size());
        if (!isNumericTarget)
            print("classes=" + dataset.getClassValues().length);

        print ("--------------");
        // arguments as string
        printLines(DiscoveryUtils.joinEntries(arguments, " : "));
        print ("--------------");

        //***************************************************
        //*** Classify
        //***************************************************

        if (options.classify)
        {
            print("\n\n\n");
            print("==================== classify =========================");

            // prepare experiment arrays
            experiment.correlations       = new double[options.testParts.length][options.folds];
            experiment.meanAbsErrors      = new double[options.testParts.length][options.folds];
            // testIndices gets each fold's training row count and instanceCounts its test row
            // count. instanceCounts is the weight array for every final mean.
            experiment.testIndices        = new int[options.folds];
            experiment.instanceCounts     = new int[options.folds];
            experiment.actualValues       = new Object[options.folds];
            experiment.rawValues          = new Object[options.testParts.length][options.folds];
            experiment.rawValuesAlt       = new Object[options.testParts.length][options.folds];
            experiment.predictedValues    = new Object[options.testParts.length][options.folds];
            experiment.targetValues       = new Object[options.testParts.length][options.folds];

            // prepare extended formats
            experiment.ccAverage          = new double[options.testParts.length];
            experiment.maeAverage         = new double[options.testParts.length];
            experiment.ccSpread           = new double[options.testParts.length];
            experiment.maeSpread          = new double[options.testParts.length];
            experiment.ccFirst            = new double[options.testParts.length][options.folds];
            experiment.maeFirst           = new double[options.testParts.length][options.folds];
            experiment.ccSecond           = new double[options.testParts.length][options.folds];
            experiment.maeSecond          = new double[options.testParts.length][options.folds];

            // shortcuts
            double[][] correlations     = experiment.correlations;
            double[][] meanAbsErrors    = experiment.meanAbsErrors;
            int[] trainCounts           = experiment.testIndices;
            int[] instanceCounts        = experiment.instanceCounts;
            Object[] actualValues       = experiment.actualValues;
            Object[][] rawValues        = experiment.rawValues;
            Object[][] rawValuesAlt     = experiment.rawValuesAlt;
            Object[][] predictedValues  = experiment.predictedValues;
            Object[][] targetValues     = experiment.targetValues;

            // prepare data folds from dataset
            RecordIndexReader[] folds = dataset.crossValidate(options.folds, !dataset.isNumericClass(), dataset.isNumericClass());

            // One try covers every fold: an exception in any fold is printed and ends the run, as
            // the final means would rest on the unfilled slots of the folds it skips.
            try
            {
                // for each fold
                for (int fold=0; fold<options.folds; fold++)
                {
                    print("");
                    if (options.debug)
                        printWithDate(">> ", new Date());

                    printIfBasic(options, "fold=" + (fold+1));
                    printIfBasic(options, "==================");

                    // print progress char
                    if (options.printMode.equals("progress") && !verbose)
                        System.out.print("\nfold:" + (fold+1) + "...");

                    // reset features set
                    dataset.reset();

                    // devide the data to training-set and test-set
                    LogBuffer trainSet = dataset.subsetDataset(folds[fold].recordIndexes);
                    LogBuffer testSet = dataset.subsetDataset(folds[fold].recordOrder);

                    // Convert to weka instances the training-set and test-set
                    Instances trainInstances = dataset.loadInstances(trainSet);
                    Instances testInstances = dataset.loadInstances(testSet);

                    // save test set target values
                    actualValues[fold] = ClassifierUtils.classValues(testInstances);

                    // classify fold with base training instances
                    for (int classifier=0; classifier<options.testParts.length; classifier++)
                    {
                        // run experiment on specific classifier
                        ClassifierRun experimentResult = ClassifierUtils.runExperiment(options.testParts[classifier], trainInstances, testInstances);

                        // Base-feature run. The extended-feature results go to the separate arrays
                        // filled once the generated features are added.
                        correlations[classifier][fold] = experimentResult.score;
                        rawValues[classifier][fold] = experimentResult.outputs;
                        predictedValues[classifier][fold] = experimentResult.targets;
                    }

                    // create extended instances set
                    FeatureSpace newFeatureSpace = FeatureSpace.generateFeatures(options, trainSet);

                    // Save attributes definitions for the new dataset
                    if (options.trace)
                    {
                        String fileName = DiscoveryUtils.replaceExtension(options.file, "_TRACE_FOLD" + (fold+1) + "_FEATURE_CODE.txt");
                        DiscoveryUtils.writeLines(FeatureSpace.describeFeaturesOf(newFeatureSpace, newFeatureSpace.cfgs, dataset.cfgs), fileName);

                        // save fold file
                        fileName = DiscoveryUtils.replaceExtension(options.file, "_TRACE_FOLD" + (fold+1) + ".arff");
                        newFeatureSpace.writeTo(fileName);
                    }

                    // add new extended attributes for the current fold
                    dataset.reset();
                    dataset.addFeatureGroup("TEMP", newFeatureSpace.names, newFeatureSpace.cfgs);

                    // Print all generated attributes if full print is enabled
                    if (options.printMode.equals("full"))
                    {
                        print("--- generated features ---");
                        FeatureSpace.printGeneratedFeatures(newFeatureSpace, dataset.cfgs);
                    }

                    // devide the data to trainSet-extended and testSet-extended
                    trainInstances = dataset.toInstances(folds[fold].recordIndexes);
                    testInstances = dataset.toInstances(folds[fold].recordOrder);

                    // save fold sizes
                    trainCounts[fold] = trainInstances.numInstances();
                    instanceCounts[fold] = testInstances.numInstances();

                    // classify fold with extended instances
                    for (int classifier=0; classifier<options.testParts.length; classifier++)
                    {
                        // run experiment on specific classifier
                        ClassifierRun experimentResult = ClassifierUtils.runExperiment(options.testParts[classifier], trainInstances, testInstances);

                        meanAbsErrors[classifier][fold] = experimentResult.score;
                        rawValuesAlt[classifier][fold] = experimentResult.outputs;
                        targetValues[classifier][fold] = experimentResult.targets;
                    }

                    //**************************************
                    // print all results for current fold
                    //**************************************

                    // print separator for full mode only
                    printIfFull(options, "-------------------------");

                    // print accuracies for current fold
                    for (int classifier=0; classifier<options.testParts.length; classifier++)
                    {
                        // print accuracy exclude first and extended results
                        if (isNumericTarget)
                        {
                            // These casts hold only for a numeric target, which is why this branch
                            // is guarded by isNumericTarget.
                            double[] actual = (double[])actualValues[fold];
                            double[] predictedTarget = (double[])predictedValues[classifier][fold];
                            double[] targetsTarget = (double[])targetValues[classifier][fold];

                            // first stage
                            double cc1 = DiscoveryUtils.correlation(actual, predictedTarget);
                            double mae1 = DiscoveryUtils.meanAbsoluteError(actual, predictedTarget);

                            // second stage
                            double cc2 = DiscoveryUtils.correlation(actual, targetsTarget);
                            double mae2 = DiscoveryUtils.meanAbsoluteError(actual, targetsTarget);

                            experiment.ccFirst[classifier][fold] = cc1;
                            experiment.maeFirst[classifier][fold] = mae1;

                            experiment.ccSecond[classifier][fold] = cc2;
                            experiment.maeSecond[classifier][fold] = mae2;

                            printIfBasic(options, options.testParts[classifier] + ": " + cc1 + "[" + mae1 + "] => " + cc2 + "[" + mae2 + "]");
                        }

                        // nominal target
                        else
                        {
                            // For a nominal target the stored scores are printed with a percent
                            // sign, base => extended.
                            printIfBasic(options, options.testParts[classifier] + ": " + correlations[classifier][fold] + "% => " + meanAbsErrors[classifier][fold] + "%");
                        }
                    }

                    // print progress char
                    if (options.printMode.equals("progress") && !verbose)
                    {
                        System.out.print(" done.\n");
                        // Mirrors the progress output in the log, because System.out.print does
                        // not add to it.
                        if (log != null) log.add("fold:" + (fold+1) + "... done.");
                    }
                }

            }

            catch (Exception e)
            {
                print(DiscoveryUtils.stackTraceToString(e));
                return null;
            }


            print("\n");
            print("************************************");
            print("--- FINAL accuracies ---");
            if (isNumericTarget)
                print ("used classifier: classifier-CC[MAE] => " + options.approach + "-CC[MAE]");
            else
                print ("used classifier: classifier-SCORE[STD] => " + options.approach + "-SCORE[STD]");

            print("------------------------");

            for (int classifier=0; classifier<options.testParts.length; classifier++)
            {
                // numeric output
                if (isNumericTarget)
                {
                    // use the meta arrays
                    double[] actual = ResultsTable.flattenArrays(actualValues);
                    double[] predictedTarget = ResultsTable.flattenArrays(predictedValues[classifier]);
                    double[] targetsTarget = ResultsTable.flattenArrays(targetValues[classifier]);

                    // first stage
                    experiment.ccAverage[classifier] = DiscoveryUtils.correlation(actual, predictedTarget);
                    experiment.maeAverage[classifier] = DiscoveryUtils.meanAbsoluteError(actual, predictedTarget);

                    // second stage
                    experiment.ccSpread[classifier] = DiscoveryUtils.correlation(actual, targetsTarget);
                    experiment.maeSpread[classifier] = DiscoveryUtils.meanAbsoluteError(actual, targetsTarget);

                    printIfVerbose(">> [grouping]: " + options.testParts[classifier] + ": " + experiment.ccAverage[classifier] + "[" + experiment.maeAverage[classifier] + "] => " + experiment.ccSpread[classifier] + "[" + experiment.maeSpread[classifier] + "]");

                    // print final weighted accuracy exclude first and extended results
                    // first stage
                    double ccMean = DiscoveryUtils.weightedMean(experiment.ccFirst[classifier], instanceCounts);
                    double maeMean = DiscoveryUtils.weightedMean(experiment.maeFirst[classifier], instanceCounts);

                    // second stage
                    double ccSpread = DiscoveryUtils.weightedMean(experiment.ccSecond[classifier], instanceCounts);
                    double maeSpread = DiscoveryUtils.weightedMean(experiment.maeSecond[classifier], instanceCounts);

                    print(options.testParts[classifier] + ": " + ccMean + "[" + maeMean + "] => " + ccSpread + "[" + maeSpread + "]");

                    // update final values
                    experiment.ccAverage[classifier] = ccMean;
                    experiment.maeAverage[classifier] = maeMean;
                    experiment.ccSpread[classifier] = ccSpread;
                    experiment.maeSpread[classifier] = maeSpread;
                }

                // nominal accuracy
                else
                {
                    // The mean is weighted by test size but the spread is not. With equal fold
                    // sizes the two are on the same footing.
                    double correlationMean = DiscoveryUtils.weightedMean(correlations[classifier], instanceCounts);
                    double correlationStandardDev = DiscoveryUtils.stdDevOf(correlations[classifier]);

                    // values after generation
                    double maeMean = DiscoveryUtils.weightedMean(meanAbsErrors[classifier], instanceCounts);
                    double maeStandardDev = DiscoveryUtils.stdDevOf(meanAbsErrors[classifier]);

                    print(options.testParts[classifier] + ": " + correlationMean + "% [" + correlationStandardDev + "] => " + maeMean + "% [" + maeStandardDev + "]");
                }
            }

            print ("************************************");


            //********************
            // XLS printing
            //********************
            if (options.xlsPath != null)
            {
                experiment.writeResults(options.xlsPath);
            }

            if (options.predictions)
            {
                // save to xls
                String fileName = DiscoveryUtils.replaceExtension(options.file, "_predictions.xls");
                experiment.writeActuals(fileName);
            }
        }


        //***************************************************
        //*** Exploratory Mode
        //***************************************************

        // learn discovery of new attributes for the whole data set. Accuracy is only accounted for the training set
        if (options.exploratory)
        {
            // reset original state of the dataset
            dataset.reset();

            print("\n\n\n");
            print("==================== exploratory =========================");

            // Generate new instances
            FeatureSpace newInstancesDefs = FeatureSpace.generateFeatures(options, dataset.toDataset());

            // go back to a clean state
            dataset.reset();
            // Same group name as in the folds, now built from the whole dataset.
            dataset.addFeatureGroup("TEMP", newInstancesDefs.names, newInstancesDefs.cfgs);

            // evaluate the training classifier on the augmented data
            try
            {
                // A null index array converts every record.
                Instances exampleInstances = dataset.toInstances(null);

                // run training classifier
                ClassifierUtils.stratifyDefault(exampleInstances);
                // Training on all rows before cross-validation leaves trainHolder.classifier as
                // the full-data model, which the hypothesis section prints.
                ClassifierUtils.trainClassifier(trainHolder.classifier, exampleInstances);

                // run classifier
                ClassifierUtils.crossValidate(trainHolder.classifier, exampleInstances);

                // The return value is not used.
                ClassifierUtils.isNumericClass(exampleInstances);
            }

            catch (Exception ex)
            {
                print(DiscoveryUtils.stackTraceToString(ex));
            }

            print("************** hypothesis ********************");
            // replace all variables with function definitions
            RuleRewriter rulesRewriter = dataset.summary();
            print (rulesRewriter.rewriteRule(trainHolder.classifier.toString()));

            print("************** features **********************");
            dataset.printSummary();

            print("************** feature values ****************");
            FeatureSpace.printNominalValues(dataset);

            if (options.trace)
            {
                // save definitions file
                String fileName = DiscoveryUtils.replaceExtension(options.file, "_TRACE_FDISCOVERY_FEATURE_CODE.txt");
                DiscoveryUtils.writeLines(FeatureSpace.describeAllFeatures(dataset), fileName);

                fileName = DiscoveryUtils.replaceExtension(options.file, "_TRACE_FDISCOVERY.arff");
                dataset.writeTo(fileName);
            }
        }


        // print termination feature (ending date)
        Date finishedAsDate = new Date();
        printWithDate("Ended at: ", finishedAsDate);

        // Calculate the time that the program run
        long msec = finishedAsDate.getTime() - startedAsDate.getTime();
        print("Total running time: " + DiscoveryUtils.formatMillis(msec));


        // save results
        if (options.save)
        {
            // save to output file next to the input file
            String fileName = DiscoveryUtils.replaceExtension(options.file, "_results_" + DiscoveryUtils.formatDateForFile(startedAsDate) + ".txt");
            // log is non-null here because options.save also created it before the setup
            // printout. It holds every print since then.
            DiscoveryUtils.writeLines(log, fileName);
        }

        // save results as XML in trace mode
        if (options.trace)
        {
            // save to output file next to the input file
            String fileName = DiscoveryUtils.replaceExtension(options.file, "_TRACE_DiscoveryResults.xml");

            // save results to XML file
            ResultsSerializer xmlfile = new ResultsSerializer(experiment);
            DiscoveryUtils.writeFile(fileName, xmlfile.toXml(experiment));
        }

        return experiment;
    }
}
