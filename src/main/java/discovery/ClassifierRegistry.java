/*
 * Maps classifier names to ClassifierType constants, with every entry added in the constructor, so
 * each new instance holds the same table. Callers use the inherited HashMap methods, and a name
 * that is absent gives null from get. Two short names, SVMnomPoly and SVMnumPoly, are extra keys
 * for their numbered forms, so the map has more keys than distinct constants.
 */
package discovery;

import java.util.HashMap;

/**
 * Keys are plain case-sensitive strings, so "c45" finds nothing while "C45" finds the C45
 * constant.
 */
final class ClassifierRegistry extends HashMap<String, ClassifierType> {
    /**
     * Every key is put once, so the order of these calls never changes the result and nothing is
     * overwritten.
     */
    ClassifierRegistry() {
        put("NaiveBayes", ClassifierType.NaiveBayes);
        put("Logistic", ClassifierType.Logistic);
        put("SimpleLogistic", ClassifierType.SimpleLogistic);
        put("MultilayerPerceptron", ClassifierType.MultilayerPerceptron);
        put("RBFNetwork", ClassifierType.RBFNetwork);
        put("SMO", ClassifierType.SMO);
        put("IB1", ClassifierType.IB1);
        put("IBk", ClassifierType.IBk);
        put("KStar", ClassifierType.KStar);
        put("LWL", ClassifierType.LWL);
        put("FLR", ClassifierType.FLR);
        put("HyperPipes", ClassifierType.HyperPipes);
        put("VFI", ClassifierType.VFI);
        put("BFTree", ClassifierType.BFTree);
        put("DecisionStump", ClassifierType.DecisionStump);
        // Lookups match whole keys only, so "C45" gives C45 and never C45NP.
        put("C45", ClassifierType.C45);
        put("LMT", ClassifierType.LMT);
        put("NBTree", ClassifierType.NBTree);
        put("RandomForest", ClassifierType.RandomForest);
        put("RandomTree", ClassifierType.RandomTree);
        put("REPTree", ClassifierType.REPTree);
        put("SimpleCart", ClassifierType.SimpleCart);
        put("ConjunctiveRule", ClassifierType.ConjunctiveRule);
        put("JRip", ClassifierType.JRip);
        put("NNge", ClassifierType.NNge);
        put("OneR", ClassifierType.OneR);
        put("PART", ClassifierType.PART);
        put("Ridor", ClassifierType.Ridor);
        put("ZeroR", ClassifierType.ZeroR);
        put("VotedPerceptron", ClassifierType.VotedPerceptron);
        put("ADTree", ClassifierType.ADTree);
        put("GaussianProcesses", ClassifierType.GaussianProcesses);
        put("SMOreg", ClassifierType.SMOreg);
        put("SVMreg", ClassifierType.SVMreg);
        put("LinearRegression", ClassifierType.LinearRegression);
        put("M5Rules", ClassifierType.M5Rules);
        put("LibSVMLinear", ClassifierType.LibSVMLinear);
        put("LibSVMPoly", ClassifierType.LibSVMPoly);
        put("LibSVMRBF", ClassifierType.LibSVMRBF);
        put("LibSVMSigmoid", ClassifierType.LibSVMSigmoid);
        // A reverse lookup from the SVMnomPoly1 constant to a name is ambiguous, because two keys
        // hold it.
        put("SVMnomPoly", ClassifierType.SVMnomPoly1); // alias for SVMnomPoly1
        put("SVMnomPoly1", ClassifierType.SVMnomPoly1);
        put("SVMnomPoly2", ClassifierType.SVMnomPoly2);
        put("SVMnomPoly3", ClassifierType.SVMnomPoly3);
        put("SVMnomRBF", ClassifierType.SVMnomRBF);
        // Unnumbered names resolve to the degree-1 constant, so "SVMnumPoly" and "SVMnumPoly1"
        // behave the same.
        put("SVMnumPoly", ClassifierType.SVMnumPoly1); // alias for SVMnumPoly1
        put("SVMnumPoly1", ClassifierType.SVMnumPoly1);
        put("SVMnumPoly2", ClassifierType.SVMnumPoly2);
        put("SVMnumPoly3", ClassifierType.SVMnumPoly3);
        put("SVMnumRBF", ClassifierType.SVMnumRBF);
        put("C45NP", ClassifierType.C45NP);
        put("AdaBoost", ClassifierType.AdaBoost);
        put("Bagging", ClassifierType.Bagging);
    }
}
