package discovery;

import java.util.Arrays;

import weka.core.Instances;

/** 
 * Reads and stores record indexes
 */
public final class RecordIndexReader
{
  public int[] recordIndexes;
  public int[] recordOrder;
  
  private boolean sortResults = true;
  
  /** 
   * reader class that pulls out record indexes in a sequence range dataset
   * @param data the dataset holding the "_DATASET_RECORD_INDEX_" attribute
   * @return the record indexes of all instances (sorted)
   */
  public final int[] readRecordIndexes(final Instances data)
  {
    final int instanceCount = data.numInstances();    
    // The dataset must contain this attribute. Its values are read as whole numbers.
    final int recIdx = data.attribute("_DATASET_RECORD_INDEX_").index();
    final int[] result = new int[instanceCount];
    
    for (int i = 0; i < instanceCount; i++)
    {
      // The cast truncates toward zero, so 4.9 becomes 4.
      result[i] = (int) data.instance(i).value(recIdx);
    }
    
    if (this.sortResults)
    {
      // After sorting, position i no longer corresponds to instance i.
      Arrays.sort(result);
    }
    return result;
  }
}
