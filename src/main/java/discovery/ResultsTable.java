/*
 * Holds evaluation results per test part and per test set, and writes them as tables through
 * DiscoveryUtils.writeTable. The 2D score arrays are indexed [test part][test set]. writeActuals
 * places the flattened actual values beside each part's flattened predicted and target values.
 * writeResults writes either the extended layout, with first- and second-level CC and MAE plus
 * precomputed averages and spreads, or the basic layout, whose summary row is computed from
 * correlations and meanAbsErrors.
 */
package discovery;

public final class ResultsTable
{
  public ExperimentConfig options;
  public double[][]      correlations;
  public double[][]      meanAbsErrors;
  public int[]           testIndices;
  public int[]           instanceCounts;
  /**
   * Each element is a double[] holding one test set's values, which flattenArrays joins in order;
   * predictedValues and targetValues hold one such array per test part.
   */
  public Object[]        actualValues;
  public Object[][]      predictedValues;
  public Object[][]      targetValues;
  public Object[][]      rawValues;
  public Object[][]      rawValuesAlt;
  public boolean         extendedFormat = false;
  
  // first-level data from the runs
  public double[][] ccFirst;
  public double[][] maeFirst;
  
  // second-level data from the runs
  public double[][] ccSecond;
  public double[][] maeSecond;
  
  // summary statistics
  public double[]   ccAverage;
  public double[]   maeAverage;
  
  public double[]   ccSpread;
  public double[]   maeSpread;
  
  public final void writeActuals(final String outputFileName)
  {
    // There is one header row plus one row per flattened actual value, and an Actual column plus a
    // predicted/target pair for each test part; two parts give five columns.
    final String[][] predData = new String[flattenArrays(this.actualValues).length + 1][1 + 2 * this.options.testParts.length];
    
    int colIdx = 1;

    predData[0][0] = "Actual";

    for (final String pv : this.options.testParts)
    {
      predData[0][colIdx] = pv;
      predData[0][colIdx + 1] = this.options.approach + "[" + pv + "]";
      colIdx += 2;
    }

    final double[] actuals = flattenArrays(this.actualValues);
    for (int rowIdx = 0; rowIdx < actuals.length; rowIdx++)
    {
      predData[rowIdx + 1][0] = String.valueOf(actuals[rowIdx]);
    }

    for (int modelIdx = 0; modelIdx < this.options.testParts.length; modelIdx++)
    {
      // Each part's flattened series must be no longer than the actuals; a shorter series leaves
      // the rest of its two columns null.
      final double[] predModelData = flattenArrays(this.predictedValues[modelIdx]);
      final double[] predTargetData = flattenArrays(this.targetValues[modelIdx]);
      
      for (int rowIdx = 0; rowIdx < predModelData.length; rowIdx++)
      {
        // modelIdx << 1 is 2 * modelIdx, so part 1 writes predictions to column 3 and targets to
        // column 4.
        predData[rowIdx + 1][(modelIdx << 1) + 1] = String.valueOf(predModelData[rowIdx]);
      }

      for (int rowIdx = 0; rowIdx < predTargetData.length; rowIdx++)
      {
        predData[rowIdx + 1][(modelIdx << 1) + 2] = String.valueOf(predTargetData[rowIdx]);
      }
    }

    DiscoveryUtils.writeTable(predData, outputFileName);
    
  }
  
  public final void writeResults(final String outputFileName)
  {
    if (this.extendedFormat)
    {
      // The rows are two header rows, one row per test set, a spacer and a summary row; the
      // columns are Test#, Instances and four per part. For example, 3 sets and 2 parts give 7
      // rows and 10 columns, with row 5 left null and the summary in row 6.
      final String[][] data2 = new String[this.ccFirst[0].length + 4][2 + 4*this.ccFirst.length]; 
      int colIdx = 2;

      data2[0][0] = "Test#";
      data2[0][1] = "Instances";      

      for (final String pv : this.options.testParts)
      {
        data2[0][colIdx] = pv;
        data2[0][colIdx + 2] = this.options.approach + "[" + pv + "]";
        
        data2[1][colIdx] = "CC";
        data2[1][colIdx + 1] = "MAE";
        data2[1][colIdx + 2] = "CC";
        data2[1][colIdx + 3] = "MAE";
        
        colIdx += 4;
      }

      for (int i = 0; i < this.ccFirst[0].length; i++)
      {
        colIdx = 2;
        data2[i + 2][0] = String.valueOf(i + 1);
        data2[i + 2][1] = String.valueOf(this.instanceCounts[i]);

        for (int j = 0; j < this.ccFirst.length; j++)
        {
          data2[i + 2][colIdx] = String.valueOf(this.ccFirst[j][i]);
          data2[i + 2][colIdx + 1] = String.valueOf(this.maeFirst[j][i]);
          data2[i + 2][colIdx + 2] = String.valueOf(this.ccSecond[j][i]);
          data2[i + 2][colIdx + 3] = String.valueOf(this.maeSecond[j][i]);
          
          colIdx +=4;
        }
      }

      colIdx = 2;
      for (int i = 0; i < this.ccFirst.length; i++)
      {
        // The summary row holds mean CC, mean MAE, CC spread and MAE spread, in that order, all
        // read from the precomputed arrays.
        final double ccWeightedMean = this.ccAverage[i];
        final double ccStdDev = this.ccSpread[i];
        final double maeWeightedMean = this.maeAverage[i];
        final double maeStdDev = this.maeSpread[i];

        data2[this.ccFirst[0].length + 3][colIdx] = String.format("%2.4f", ccWeightedMean);
        data2[this.ccFirst[0].length + 3][colIdx + 1] = String.format("%8.4f", maeWeightedMean);
        data2[this.ccFirst[0].length + 3][colIdx + 2] = String.format("%2.4f", ccStdDev);
        data2[this.ccFirst[0].length + 3][colIdx + 3] = String.format("%8.4f", maeStdDev);
  
        colIdx += 4;
      }

      DiscoveryUtils.writeTable(data2, outputFileName);
    }
    else
    {
      this.writeBasicResults(outputFileName);
    }
  }
  
  private void writeBasicResults(final String outputFileName)
  {
    // This layout has no sub-header row: 4 test sets give 7 rows, with the tests in rows 1 to 4,
    // row 5 left null and the summary in row 6.
    final String[][] data = new String[this.correlations[0].length + 3][2 + 2*this.correlations.length]; 
    int colIdx = 2;

    data[0][0] = "Test#";
    data[0][1] = "Instances";

    for (final String pv : this.options.testParts)
    {
      data[0][colIdx] = pv;
      data[0][colIdx + 1] = this.options.approach + "[" + pv + "]";
      colIdx += 2;
    }

    for (int i = 0; i < this.correlations[0].length; i++)
    {
      colIdx = 2;
      data[i + 1][0] = String.valueOf(i + 1);
      data[i + 1][1] = String.valueOf(this.instanceCounts[i]);

      for (int j = 0; j < this.correlations.length; j++)
      {
        data[i + 1][colIdx] = String.valueOf(this.correlations[j][i]);
        data[i + 1][colIdx + 1] = String.valueOf(this.meanAbsErrors[j][i]);
        colIdx += 2;
      }
    }

    colIdx = 2;
    for (int i = 0; i < this.correlations.length; i++)
    {
      // Means are weighted by each set's instance count, while stdDevOf only sees the scores, so
      // the spread is unweighted.
      final double ccWeightedMean = DiscoveryUtils.weightedMean(this.correlations[i], this.instanceCounts);
      final double ccStdDev = DiscoveryUtils.stdDevOf(this.correlations[i]);
      final double maeWeightedMean = DiscoveryUtils.weightedMean(this.meanAbsErrors[i], this.instanceCounts);
      final double maeStdDev = DiscoveryUtils.stdDevOf(this.meanAbsErrors[i]);

      data[this.correlations[0].length + 2][colIdx] = DiscoveryUtils.formatMeanPlusMinus(ccWeightedMean, ccStdDev);
      data[this.correlations[0].length + 2][colIdx + 1] = DiscoveryUtils.formatMeanPlusMinus(maeWeightedMean, maeStdDev);

      colIdx += 2;
    }

    DiscoveryUtils.writeTable(data, outputFileName);
  }
  
  /** Flattens packed actual and predicted vector values
   * @param inputData a packed (one vector per block, in same order) series of vector values
   * @return a flattened double array of data values
   */
  public static double[] flattenArrays(final Object[] inputData)
  {
    // The first pass sums the block lengths so the result is allocated once; {[1,2],[3]} gives
    // length 3 and then [1,2,3]. An empty input gives an empty array, and an element that is not a
    // double[] throws ClassCastException.
    int totalSize = 0;
    
    for (final Object o : inputData)
    {
      totalSize += ((double[]) o).length;
    }
    
    final double[] result = new double[totalSize];
    int idx = 0;
    
    for (final Object o : inputData)
    {
      final double[] d = (double[]) o;
      for (final double dd : d)
      {
        result[idx] = dd;
        idx++;
      }
    }
    
    return result;
  }
  
}
