package discovery;

import weka.classifiers.Classifier;

/** Holder of a single classifier object. */
public final class ClassifierHolder {

	/** Name of the classifier. */
	private String classifierName;

	/** Classification algorithm, used for classification tasks. */
	Classifier classifier;

	/** Creates the classifier with the given name; it stays null if creation fails. */
	public ClassifierHolder(String clName) {
		classifier = null;
		this.classifierName = clName;

		try {
			// Any exception leaves classifier null, so users must check it before calling.
			classifier = ClassifierUtils.createClassifier(classifierName);
		}

		catch (Exception e) {
			System.out.println("Cannot create classifier " + clName + ": " + e);
		}

	}

}
