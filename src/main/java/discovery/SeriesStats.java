package discovery;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Only the standard deviation is kept from the computed statistics.
 */
public class SeriesStats {

	/** Standard deviation of this series. */
	public double stdDev;

	/** Default constructor. */
	public SeriesStats() {
	}

	/** Returns true for the numbered equality operations (eq1, eq2, ...), but not for "equal". */
	static boolean isEqualityOp(String s) {
		try {
			// "equal" is excluded explicitly because it also starts with "eq". A null argument
			// lands in the catch and gives false.
			if (s.startsWith("eq") && (!s.equals("equal"))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Initializes series statistics from a sequence of values. */
	public SeriesStats(double[] x) {
		DescriptiveStatistics stats = new DescriptiveStatistics();
		for (int i = 0; i < x.length; i++) {
			stats.addValue(x[i]);
		}
		stats.getMean();
		stdDev = stats.getStandardDeviation();
		stats.getPercentile(50.0);
		stats.getVariance();

	}

}
