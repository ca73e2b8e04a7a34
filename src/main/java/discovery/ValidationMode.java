package discovery;

/**
 * Possible validation modes of a model.
 */
public enum ValidationMode {
	/**
	 * Constant names double as name() and valueOf() text, so renaming one changes that text.
	 */
	cvFull,
	cvLoop,
	cvHoldout,
	cvINcv,
	FEADIS,
	self,
	selfHypothesis,
}
