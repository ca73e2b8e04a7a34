/*
 * Runs an iterative feature search while the object is being constructed. Each generation builds
 * two FeatureSpace objects from the current secondary log text. It scores one as the candidate,
 * then scores a reordered, reduced or re-folded version of its feature list as the variant,
 * according to the configured strategy. The lower of the two scores counts for the generation, and
 * whenever it beats the best so far, the chosen object is kept in bestCandidate. Generations stop
 * after genTries, or as soon as the two scores differ by less than genDiff.
 */
package discovery;

import java.util.ArrayList;

/*
 * Runs repeated rounds of feature search, comparing each generated candidate with a variant
 */
public final class SearchRun
{ 
  /**
   * This stays null until some generation scores above the starting bestScore of -100.
   */
  public  FeatureSpace bestCandidate;
  private double           minScore;
  public  double           currentScore;
  /**
   * This holds the previous generation's score difference and is printed as dx at the start of the
   * next generation, so the first generation shows 0.
   */
  private double           scoreGap      = 0.0;
  private double           bestScore     = -100.0;

  private ExperimentConfig options        = null;
  private LogBuffer     context        = null;
  private boolean          withSeed       = false;
  private ArrayList           initialRules   = null;
  private SearchStrategy        strategy       = SearchStrategy.ReverseOrder;
  private boolean          useBest        = true;
  private int[]           initialIndices = null;
  
  private int unusedCounter = 0;

  /** a single discovery run
   * 
   * @param initialRules
   * @param options
   * @param context
   */
  SearchRun(final ExperimentConfig options, final LogBuffer context, final ArrayList initialRules)
  {
    this.options = options;
    this.context = context;
    this.initialRules = initialRules;
    // runSearch reads the strategy and useBest set here, so this order is required; results are
    // ready once construction returns, and each generation scores the given rules instead of
    // searching.
    this.loadStrategy();
    this.runSearch();
  }

  /** a multi-round discovery run
   * 
   * @param options
   * @param context
   * @param withSeed
   */
  public SearchRun(final ExperimentConfig options, final LogBuffer context, final boolean withSeed)
  {
    this.options = options;
    this.context = context;
    this.withSeed = withSeed;
    this.loadStrategy();
    this.runSearch();
  }
  
  private void loadStrategy()
  {
      SearchStrategy strategy = SearchStrategy.ReverseOrder;
      
      // Only "hill", "dim" and "fold" are recognised; null or any other value keeps ReverseOrder,
      // so None is never chosen here.
      final String gr = this.options.genReverseType;

      if (gr != null)
      {
        if (gr.equals("hill"))
        {
          strategy = SearchStrategy.HillClimbing;
        }
        else if (gr.equals("dim"))
        {
          strategy = SearchStrategy.Diminution;
        }
        else if (gr.equals("fold"))
        {
          strategy = SearchStrategy.FoldVariance;
        }
      }
      
      this.strategy = strategy;
      this.useBest = this.options.genUseBest;      
  }
  
  private void prepareCandidate(FeatureSpace candidate)
  {
      // probe the candidate; on failure drop the initial indices
      try
      {
          candidate.isNumericClass();
      }
      catch (Exception ex)
      {
          this.initialIndices = null;
      }
  }
  
  private void runSearch()
  {
    final int maxGenerations = this.options.genTries;
    final double minSpan = this.options.genDiff;

    for (int gen = 0; gen < maxGenerations; gen++)
    {
      // Generation n uses seeds[n], so genTries must not exceed the number of seeds.
      final long currentSeed = DiscoveryUtils.seeds[gen];
      // Both objects are built with identical arguments and differ only in how they are scored.
      final FeatureSpace candidate = new FeatureSpace("internal", this.context.secondaryLog.toString(), "_C_", this.options.n2n, this.options.mbnom);
      FeatureSpace variant = new FeatureSpace("internal", this.context.secondaryLog.toString(), "_C_", this.options.n2n, this.options.mbnom);
      
      if (this.initialIndices == null)
      {
        this.prepareCandidate(candidate);
      }

      double score1 = 0.0; // for any type
      double score2 = 0.0; // for any type

      // 1) score 1 of the best var
      MainDiscovery.printIfFull(this.options, ">> generate...(dx=" +  MainDiscovery.formatPercent(this.scoreGap, candidate.isNumericClass()) + ")");

      if (this.initialRules == null)
      {
        score1 = candidate.searchWithFolds(this.options, this.initialIndices, this.withSeed, currentSeed);  
      }
      else
      {
        score1 = candidate.evaluateFeatureList(this.options, this.initialRules);   
      }

      // 2) score 2 of the best var
      switch (this.strategy)
      {
        case HillClimbing:
          MainDiscovery.printIfFull(this.options, ">> hill-climbing...");

          ArrayList sortedSpecs = candidate.getFeatureSpecs();
          // Features are ordered by the candidate's scores, highest first, and are
          // evaluated in that order once the score prefix is stripped.
          sortedSpecs = FeatureSpace.prefixWithScores(sortedSpecs, candidate.scores);
          DiscoveryUtils.sortDescending(sortedSpecs, false);
          sortedSpecs = FeatureSpace.stripScorePrefix(sortedSpecs);
          score2 = variant.evaluateFeatureList(this.options, sortedSpecs);

          break;
        case Diminution:
          MainDiscovery.printIfFull(this.options, ">> diminution...");

          ArrayList specs = candidate.getFeatureSpecs();

          score2 = variant.eliminateFeatures(this.options, specs);
          break;
        case ReverseOrder:
          MainDiscovery.printIfFull(this.options, ">> reverse-order...");

          ArrayList original = candidate.getFeatureSpecs();
          ArrayList sortedReversed = DiscoveryUtils.reversedCopy(original);

          score2 = variant.evaluateFeatureList(this.options, sortedReversed);
          break;
        case FoldVariance:
          // The fold count in the shared options changes only for the variant: 3 becomes 5, 5
          // becomes 3, and any other count grows by 2, so 10 becomes 12. It is restored below so
          // that later scoring uses the configured count.
          final int currentFolds = this.options.evalFolds;
          if (this.options.evalFolds == 3)
          {
            this.options.evalFolds = 5;
          }
          else if (this.options.evalFolds == 5)
          {
            this.options.evalFolds = 3;
          }
          else
          {
            this.options.evalFolds += 2;
          }

          MainDiscovery.printIfFull(this.options, ">> fold-variance {f:" + this.options.evalFolds + "}...");

          ArrayList foldSpecs = candidate.getFeatureSpecs();
          score2 = variant.evaluateFeatureList(this.options, foldSpecs);

          this.options.evalFolds = currentFolds;
          break;
        case None:
        default:
          // Both scores now match, and because variant is the candidate itself, the tie-break
          // below compares the same name list.
          score2 = score1;

          // simplest way to synchronize the previous/new lists:
          variant = candidate;
          break;
      }

      // 3) apply selected variant and double check
      String setting = "";

      if (this.useBest)
      {
        setting = "use-best: ";
      }

      // The lower score counts: score1 0.80 and score2 0.82 give a currentScore of 0.80 and a
      // scoreGap of 0.02.
      this.minScore = Math.min(score1, score2);
      this.scoreGap = Math.abs(score1 - score2);
      MainDiscovery.printIfVerbose(">> " + setting + "score1=" + MainDiscovery.formatPercent(score1, candidate.isNumericClass()) + " ,score2=" +  MainDiscovery.formatPercent(score2, candidate.isNumericClass()));
      
      this.currentScore = this.minScore;

      if (this.currentScore > this.bestScore)
      {
        this.bestScore = this.currentScore;

        if (this.useBest)
        {
          // The variant wins when it scores higher, or when it ties with fewer feature names.
          if (score2 > score1 || score1 == score2 && variant.names.size() < candidate.names.size())
          {
            this.bestCandidate = variant;
          }
          else
          {
            this.bestCandidate = candidate;
          }
        }
        else
        {
          // Without use-best, the variant is kept even when it scored lower.
          this.bestCandidate = variant;
        }
      }
      
      // This is checked after the best is updated, so the converging generation can still be kept;
      // with genDiff 0.05, the example above stops here.
      if (this.scoreGap < minSpan)
      {
        break; // no improvement past this point
      }
    }
  }
}
