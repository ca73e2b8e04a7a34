package discovery;

import java.util.ArrayList;

/**
 * The public fields hold results only after compute() runs.
 */
public final class Accumulator {

	public double weightedMean = 0.0;
	public double stdDev = 0.0;
	private ArrayList values = new ArrayList();
	private ArrayList indices = new ArrayList();

	/** Adds the given value together with its integer weight. */
	public final void add(double value, int runNumber) {
		// The second argument of add is the weight that compute() uses for the mean.
		values.add(value);
		indices.add(runNumber);
	}

	/** Computes the weighted mean and the standard deviation of the added values. */
	public final void compute() {
		// With no values added, the mean is NaN.
		double[] typedValues = DiscoveryUtils.toDoubleArray(values);
		weightedMean = DiscoveryUtils.weightedMean(typedValues, DiscoveryUtils.toIntArray(indices));
		stdDev = DiscoveryUtils.stdDevOf(typedValues);
	}

}
