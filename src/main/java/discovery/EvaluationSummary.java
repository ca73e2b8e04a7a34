package discovery;

import weka.classifiers.Evaluation;
import weka.classifiers.evaluation.NominalPrediction;
import weka.classifiers.evaluation.NumericPrediction;
import weka.core.FastVector;

/** summarizes a cross-validated set of predictions and their evaluation */
public final class EvaluationSummary
{
  // regression summary data
  private double   meanAbsError = 1.0e9;    // mean absolute error
  /**
   * The ±1.0e9 starting values make an unloaded summary lose every comparison with a loaded one.
   */
  public double   correlation  = -1.0e9;

  //nominal summary data
  private double   errorRate    = 1.0e9;
  public double   accuracy     = -1.0e9;
  private double   errorDelta   = 1.0e9;

  public boolean  isNumericTask = false;

  public boolean  updated = false;

  private double[] actualValues   = null;
  private double[] predictedValues = null;

  private boolean flagged = false;
  private int     instanceCount = 0;

  /** constructs an evaluation summary based on a general dataset seed
   * @param seed the dataset used that defines learning task characteristics
   */
  public EvaluationSummary(final FeatureSpace seed)
  {
  }

  /** determines if this evaluation indicates a better fitness score than the one provided
   * @param other the alternate evaluation to check with
   * @return true iff this is better, false otherwise
   */
  public final boolean isBetterThan(final EvaluationSummary other)
  {
    boolean result = false;

    if (this.isNumericTask)
    {
      // A regression result is better only if both correlation rises and error falls. A mixed or
      // tied result is not better.
      if (this.correlation > other.correlation && this.meanAbsError < other.meanAbsError)
      {
        result = true;
      }
    }
    else
    {
      // Ties in error rate do not count as better.
      if (this.errorRate < other.errorRate)
      {
        result = true;
      }
    }

    return result;
  }

  /** represents the difference in scores between this evaluation and the one provided
   * @param other the alternative evaluation to compare with
   * @return the difference in scores
   */
  public final double scoreDifference(final EvaluationSummary other)
  {
    if (this.isNumericTask)
    {
      // The two branches differ in units: correlation differs by fractions (0.02), accuracy by
      // percentage points (2.0).
      return this.correlation - other.correlation;
    }
    else
    {
      return this.accuracy - other.accuracy;
    }
  }

  /** loads the state of this evaluation summary using a Weka {@link Evaluation} object
   * @param wekaEval the existing {@link Evaluation} to load from
   * @param isNumeric whether the learning task is numeric (regression)
   */
  public final void loadEvaluation(final Evaluation wekaEval, final boolean isNumeric)
  {
    this.isNumericTask = isNumeric;

    if (this.isNumericTask)
    {
      // If Weka cannot compute these, the previous values are kept, which start as the sentinels.
      try
      {
        this.correlation = wekaEval.correlationCoefficient();
        this.meanAbsError = wekaEval.meanAbsoluteError();
      }
      catch (Exception ex)
      {
        // keep the previous regression scores
      }
    }
    else
    {
      this.errorRate = wekaEval.errorRate();
      // The accuracy is a percentage. An error rate of 0.12 gives 88.0.
      this.accuracy = 100.0 * (1.0 - errorRate);
      this.errorDelta = 0.0;
    }

    // Weka reports a weighted count as a double, so the cast truncates it.
    this.instanceCount = (int) wekaEval.numInstances();

    final FastVector predictions = wekaEval.predictions();
    // When no predictions are stored, any previously held arrays are kept.
    if (predictions != null)
    {
      final Object[] pdata = predictions.toArray();
      this.actualValues = new double[pdata.length];
      this.predictedValues = new double[pdata.length];

      for (int i = 0; i < pdata.length; i++)
      {
        // The cast assumes the prediction type matches isNumeric. A mismatch throws
        // ClassCastException.
        if (this.isNumericTask)
        {
          final NumericPrediction np = (NumericPrediction) pdata[i];
          this.actualValues[i] = np.actual();
          this.predictedValues[i] = np.predicted();
        }
        else
        {
          final NominalPrediction np = (NominalPrediction) pdata[i];
          this.actualValues[i] = np.actual();
          this.predictedValues[i] = np.predicted();
        }
      }
    }

    this.updated = true;
  }

  /** determines if the underlying evaluation log has good match of predicted vs. actual values
   * @return true if the evaluation appears to have a nearly perfect prediction match
   */
  public final boolean isPerfect()
  {
    if (this.isNumericTask)
    {
      // Thresholds: correlation above 0.999, or an error rate below 0.1%.
      if (this.correlation > 0.999)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      if (this.errorRate < 0.001)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  /** Formats the appropriate score (e.g. "0.9895" or "38.800%" for regression or nominal tasks, respectively)
   * @return a score formatted as a String
   */
  public final String describeScore()
  {
    if (this.isNumericTask)
    {
      return String.format("%2.4f", this.correlation);
    }
    else
    {
      return String.format("%3.3f", this.accuracy) + "%";
    }
  }

  /** makes a perfect copy of the supplied evaluation into this one
   * @param other the evaluation to use for complete update of this evaluation's contents
   */
  public final void copyFrom(final EvaluationSummary other)
  {
    this.meanAbsError = other.meanAbsError;
    this.correlation  = other.correlation;

    this.errorRate    = other.errorRate;
    this.accuracy     = other.accuracy;
    this.errorDelta   = other.errorDelta;

    this.isNumericTask = other.isNumericTask;

    this.updated      = other.updated;
    this.instanceCount = other.instanceCount;

    // The arrays are cloned so the two summaries never share them. A null source array leaves this
    // one's array as it was, and flagged is not copied.
    if (other.actualValues != null)
    {
      this.actualValues    = other.actualValues.clone();
    }

    if (other.predictedValues != null)
    {
      this.predictedValues = other.predictedValues.clone();
    }
  }

}
