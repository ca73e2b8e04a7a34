/*
 * Reads an ARFF-style text into string rows plus per-attribute metadata, storing each declared
 * attribute under a positional name (_F<k>_, or _C_ for the class), and builds and scores derived
 * features written as formulas over those attributes. Generated formulas are appended to names.
 * buildDataset evaluates every name per row through evaluateFeature and writes a scalar primary
 * ARFF and a vector-keeping secondary ARFF, which Weka cross-validation scores through
 * EvaluationSummary. Batches of new features are tracked in newenabled by group id, so a rejected
 * batch can be removed again. Each search method first calls reset, which restores names from the
 * snapshot taken at the end of construction.
 */
package discovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;

// ============================================================
// FeatureSpace
// ============================================================

public final class FeatureSpace
{
    private String relationname;
    /**
     * Compared case-insensitively against each declared attribute name; the matching declaration
     * becomes _C_.
     */
    private String classname;
    int ccount = 0;
    /*
     * 0-based class index
     */
    private int classidx;
    /**
     * One String[] per data line, split on commas after quotes are stripped; the constructor then
     * replaces each value with its toIndexValues form. Column k of a row belongs to names.get(k)
     * only for declared attributes.
     */
    public ArrayList rows = new ArrayList();
    /**
     * Keyed by positional name and filled only for declared attributes. Generated features get no
     * entry, which buildDataset reads as a real-typed column and printNominalValues skips.
     */
    Map attrinfo = new HashMap();
    /**
     * Ordered column list: declared attributes first in file order, then generated feature
     * expressions, and during crossValidate a trailing _DATASET_RECORD_INDEX_ marker. A name's
     * position decides both its row column and its _F<k>_ header.
     */
    public ArrayList names = new ArrayList();
    /**
     * Maps a group id such as TEMP, GEN-FEATURES or Diminution to the feature lines last added
     * under it. Adding under the same id again replaces the list; setScore and removeNamedFeatures
     * work from it.
     */
    private Map newenabled = new HashMap();
    /**
     * Names that candidate formulas may not reuse: generateCandidates skips any formula already
     * here or in names. It is filled with the declared positional names and with every name that
     * addAttribute adds.
     */
    private ArrayList extenabled = new ArrayList();
    /**
     * Snapshots of names and extenabled taken once the constructor finishes; reset copies them
     * back.
     */
    private ArrayList names0 = new ArrayList();
    private ArrayList extenabled0 = new ArrayList();

    /*
     * attribute configuration/metadata
     */
    public Map cfgs = new HashMap();
    /**
     * Filled only in plain mode, with one equal(attribute,value) line per nominal value, each
     * flagged F (not visible).
     */
    private ArrayList equalities = new ArrayList();
    /**
     * Maps a feature name to the score difference credited when its batch was accepted;
     * prefixWithScores reads it and reset clears it.
     */
    public Map scores = new HashMap();
    /**
     * One parser for the whole instance. evaluateFeature reads dp.variableNames right after
     * parseExpression, so no other parse may come between the two.
     */
    private DiscoveryParser dp = new DiscoveryParser();

    /*
     * constructor
     */
    public FeatureSpace(String gid, String arff, String classname)
    {
        // Plain reading: no numeric forcing and no equality lines.
        this(gid, arff, classname, false, false);
    }

    /*
     * constructor
     */
    public FeatureSpace(String relationname, String text, String classname, boolean numericonly,
            boolean plain)
    {
        // Trimmed so surrounding spaces do not reach the @relation header.
        this.relationname = relationname.trim();
        this.classname = classname;
        // Stays false for header lines and turns true on @data; every later non-comment line is a
        // record.
        boolean loadingdata = false;
        for (String line : text.split("\n"))
        {
            line = line.trim();
            // Blank lines and lines starting with % are skipped entirely.
            if (line.length() > 0 && line.charAt(0) != '%')
            {
                try
                {
                    // Single quotes are removed before splitting, so 'a b' becomes a b. If
                    // replaceText throws, the line is used as it was.
                    line = DiscoveryUtils.replaceText(line, "'", "");
                }
                catch (Exception e)
                {
                }
                // Tested before the @data check, so the @data line itself is never stored as a
                // row.
                if (loadingdata)
                {
                    // Values are split on plain commas, so a comma inside a value splits it into
                    // two columns.
                    String[] values = line.split(",");
                    rows.add(values);
                }
                if (line.toLowerCase().equals("@data"))
                {
                    loadingdata = true;
                }
                // Attribute lines after @data are not treated as declarations.
                if (!loadingdata && line.toLowerCase().startsWith("@attribute"))
                {
                    ccount++; // 1-based
                    AttributeDeclaration a = new AttributeDeclaration(line);
                    String attribute;
                    TextConfig c = new TextConfig();
                    // The match is case-insensitive, so a class name CLASS matches a declaration
                    // named class. The class config is locked, so numericonly and plain leave it
                    // alone.
                    if (a.attributeName.toLowerCase().equals(this.classname.toLowerCase()))
                    {
                        attribute = "_C_";
                        classidx = ccount - 1; // 0-based
                        c.locked = true;
                    }
                    else
                    {
                        // Non-class attributes are named by position: the third declaration
                        // becomes _F3_. The class keeps its position but is named _C_.
                        attribute = attributename(ccount);
                    }
                    names.add(attribute);
                    extenabled.add(attribute);
                    attrinfo.put(attribute, a);
                    c.text = attribute;
                    c.label = a.attributeName;
                    // Numeric attributes start enabled and vector attributes start visible;
                    // filterNames and the candidate collectors select on these two flags.
                    c.enabled = a.isNumeric;
                    c.visible = a.isVector;
                    cfgs.put(attribute, c);
                }
            }
        }

        // Rewrites every value through its attribute's toIndexValues. Each row must hold at least
        // as many values as there are declarations, since row[idx] is read for each one.
        for (int ridx = 0; ridx < rows.size(); ridx++)
        {
            String[] row = (String[]) rows.get(ridx);
            for (int idx = 0; idx < names.size(); idx++)
            {
                row[idx] = ((AttributeDeclaration) attrinfo.get(names.get(idx))).toIndexValues(row[idx]);
            }
            rows.set(ridx, row);
        }

        // Forces every non-class attribute to enabled and numeric, so buildDataset declares it
        // real instead of writing its index spec.
        if (numericonly)
        {
            for (Object named : names)
            {
                String attribute = (String) named;
                AttributeDeclaration a = (AttributeDeclaration) attrinfo.get(attribute);
                TextConfig c = (TextConfig) cfgs.get(attribute);
                if (!c.locked)
                {
                    c.enabled = true;
                    a.isNumeric = c.enabled;
                }
            }
        }

        // For nominal, non-vector, non-class attributes with at least one value, records one
        // equality line per value. numericonly runs first, so with both flags set no attribute
        // qualifies.
        if (plain)
        {
            for (Object named : names)
            {
                String attribute = (String) named;
                AttributeDeclaration a = (AttributeDeclaration) attrinfo.get(attribute);
                TextConfig c = (TextConfig) cfgs.get(attribute);
                if (!c.locked && !a.isNumeric && !a.isVector
                        && a.nominalValues != null && a.nominalValues.length > 0)
                {
                    for (int idx = 0; idx < a.nominalValues.length; idx++)
                    {
                        equalities.add(new String("equal("//
                                + attribute + ","//
                                + a.nominalValues[idx] + ")"//
                                + "\tF"));
                    }
                }
            }
        }

        // Taken after both optional passes, so reset returns to the declared attributes with these
        // settings.
        names0 = DiscoveryUtils.copyList(names);
        extenabled0 = DiscoveryUtils.copyList(extenabled);
    }

    /*
     * returns class attribute values or
     * <code>null</code> if class attribute is numeric
     */
    public final String[] getClassValues()
    {
        // Position classidx in names must still be the class, which holds while names starts with
        // the declared attributes. A numeric class yields null; a nominal one yields its declared
        // values.
        String attribute = (String) names.get(classidx);
        AttributeDeclaration a = (AttributeDeclaration) attrinfo.get(attribute);
        return a.isNumeric ? null : a.nominalValues;
    }

    /*
     * returns attribute names/text mapper
     */
    public final RuleRewriter summary()
    {
        // Built from the live cfgs on each call, so it reflects features added or removed since
        // the last call.
        return summarize(cfgs);
    }

    private RuleRewriter summarize(Map _cfgs)
    {
        // Declared attributes (positions below ccount) go to secondMappings as positional name to
        // original label. Generated features go to firstMappings as expression to the rendered
        // parse of their label, plus their c.text positional name to the same text unless that key
        // is already taken. Names without a config are left out.
        RuleRewriter p = new RuleRewriter();
        for (int idx = 0; idx < names.size(); idx++)
        {
            String attribute = (String) names.get(idx);
            TextConfig c = (TextConfig) _cfgs.get(attribute);
            if (c != null)
            {
                if (idx < ccount)
                {
                    p.secondMappings.put(attribute, c.label);
                }
                else
                {
                    // A generated feature's label is its expression, so parsing and rendering it
                    // gives the display text for both keys.
                    String text = dp.parseExpression(c.label).render();
                    p.firstMappings.put(attribute, text);
                    if (!p.firstMappings.containsKey(c.text))
                    {
                        p.firstMappings.put(c.text, text);
                    }
                }
            }
        }
        p.firstKeys = DiscoveryUtils.sortByLength(p.firstMappings, false, true);
        p.secondKeys = DiscoveryUtils.sortByLength(p.secondMappings, false, true);
        return p;
    }

    /*
     * translates rule
     */
    public final String classifierSummary(Classifier classifier)
    {
        // Rewrites the classifier's printed model, so positional names read as original labels and
        // generated names as rendered expressions.
        RuleRewriter p = summary();
        return p.rewriteRule(classifier.toString());
    }

    /*
     * converts to Instances
     */
    public final Instances toInstances(int[] idx)
    {
        // idx picks rows by position and in that order; null means all rows in stored order.
        return loadInstances(buildDataset(idx, null));
    }

    /*
     * loads Instances
     */
    public final Instances loadInstances(LogBuffer arffs)
    {
        // Only the primary log is loaded, with _C_ as the class. Any failure is swallowed and null
        // is returned, so callers must cope with null.
        Instances insts = null;
        try
        {
            insts = ClassifierUtils.loadInstances(arffs.primaryLog.toString(), "_C_");
        }
        catch (Exception e)
        {
        }
        return insts;
    }

    /*
     * tells whether class attribute is numeric
     */
    public final boolean isNumericClass()
    {
        // Looks up _C_ directly, so it requires that the constructor matched the class name;
        // otherwise there is no entry to read.
        AttributeDeclaration a = (AttributeDeclaration) attrinfo.get("_C_");
        return a.isNumeric;
    }

    private static void println(StringBuilder b, String t)
    {
        b.append(t);
        b.append("\n");
    }

    /*
     * writes instances to ARFF
     */
    public final void writeTo(String fname)
    {
        // Writes only the primary, scalar form of all rows; the secondary form is not written.
        LogBuffer lb = buildDataset(null, null);
        DiscoveryUtils.writeFile(fname, lb.primaryLog.toString());
    }

    /*
     * return records in ARFF format
     */
    public final LogBuffer toDataset()
    {
        // Both forms, covering all rows in stored order.
        return buildDataset(null, null);
    }

    public final int[] generateIndices(int folds)
    {
        // Starts from the identity order 0..n-1; for a nominal class interleaveIndices returns it
        // unchanged.
        int[] idx = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++)
        {
            idx[i] = i;
        }
        return interleaveIndices(idx, folds);
    }

    /*
     * for a numeric class, sorts records by class value
     * and distributes them round-robin over the folds
     */
    private int[] interleaveIndices(int[] idx, int folds)
    {
        // Numeric class only. Rows are ordered by class value, dealt round-robin into folds, each
        // fold is re-sorted by record index, and the folds are concatenated. Example: rows 0..4
        // have class values 5,1,4,2,3, sorted to 1,3,4,2,0, with folds=2. Fold one gets 1,4,0 and
        // fold two gets 3,2. Re-sorting gives 0,1,4 and 2,3, so the result is 0,1,4,2,3. Earlier
        // folds take the extra rows when the count does not divide evenly.
        if (isNumericClass())
        {
            double[] c = new double[idx.length];
            for (int i = 0; i < idx.length; i++)
            {
                String value = ((String[]) rows.get(idx[i]))[classidx];
                // A class value that does not parse is sorted as 0.
                c[i] = DiscoveryUtils.parseDoubleOr(value, 0);
            }

            int[] sorted = idx.clone();
            DiscoveryUtils.shellSortPaired(sorted, c);

            ArrayList coll = new ArrayList();
            // folds must be at least 1, since the first fold list is fetched for the first row
            // without a check.
            for (int i = 1; i <= folds; i++)
            {
                ArrayList llist = new ArrayList();
                coll.add(llist);
            }
            int i = 0;
            int[] index = sorted.clone();
            for (int part = 0; part < index.length; part++)
            {
                ArrayList batch = (ArrayList) coll.get(i);
                batch.add(Integer.valueOf(index[part]));
                // Wraps to the first fold after the last one, which gives the round-robin deal.
                i++;
                if (i == coll.size())
                {
                    i = 0;
                }
            }
            for (i = 0; i < coll.size(); i++)
            {
                ArrayList batch = (ArrayList) coll.get(i);
                int[] arr = DiscoveryUtils.toIntArray(batch);
                Arrays.sort(arr);
                batch = DiscoveryUtils.toIntList(arr);
                coll.set(i, batch);
            }
            ArrayList combined = new ArrayList();
            for (i = 0; i < folds; i++)
            {
                ArrayList batch = (ArrayList) coll.get(i);
                combined.addAll(batch);
            }
            // The result holds exactly the input indexes, reordered fold by fold.
            idx = DiscoveryUtils.toIntArray(combined);
        }
        return idx;
    }

    /*
     * returns loaded instances as ARFF subset
     */
    public final LogBuffer subsetDataset(int[] idx)
    {
        // idx may repeat or skip rows; null writes all rows.
        return buildDataset(idx, null);
    }

    private LogBuffer buildDataset(int[] idx, ArrayList files)
    {
        // Writes two parallel ARFF texts. Column i is headed _C_ for the class and _F<i>_
        // otherwise, generated features included, so a header reflects the current position rather
        // than the expression. Types are real by default and for generated features, and the index
        // spec for nominal attributes. Vectors are real in the primary log but take the type plus
        // -vector in the secondary.
        LogBuffer lb = new LogBuffer();
        lb.appendLine("@relation " + relationname);
        for (int i = 1; i <= names.size(); i++)
        {
            String attribute;
            if (i - 1 == classidx)
            {
                attribute = "_C_";
            }
            else
            {
                attribute = attributename(i);
            }
            AttributeDeclaration a = (AttributeDeclaration) attrinfo.get(attribute);
            String primaryType = "real";
            String secondaryType = "real";
            if (a != null)
            {
                if (a.isNumeric)
                {
                }
                else
                {
                    primaryType = a.formatIndexSpec();
                    secondaryType = primaryType;
                }
                if (a.isVector)
                {
                    primaryType = "real";
                    secondaryType += "-vector";
                }
            }
            // The record-index marker keeps its literal name, so readers can find the column after
            // the rows are shuffled.
            boolean reindex = ((String) names.get(i - 1)).equals("_DATASET_RECORD_INDEX_");
            if (reindex)
            {
                attribute = "_DATASET_RECORD_INDEX_";
            }
            println(lb.primaryLog, "@attribute " + attribute + " " + primaryType);
            println(lb.secondaryLog, "@attribute " + attribute + " " + secondaryType);
        }
        lb.appendLine("@data");
        // With idx, output row i is stored row idx[i]; without it, rows follow stored order.
        int limit = rows.size();
        int[] index = null;
        if (idx != null)
        {
            limit = idx.length;
            index = idx.clone();
        }
        for (int i = 0; i < limit; i++)
        {
            String[] row;
            if (index == null)
            {
                row = (String[]) rows.get(i);
            }
            else
            {
                row = (String[]) rows.get(index[i]);
            }
            StringBuilder v = new StringBuilder();
            StringBuilder v2 = new StringBuilder();
            // Columns follow names, so header and value order agree; tokens[0] goes to the primary
            // log and tokens[1] to the secondary.
            for (Object name : names)
            {
                String attribute = (String) name;
                String[] tokens;
                if (attribute.equals("_DATASET_RECORD_INDEX_"))
                {
                    // The record-index column holds the row index, so folds cut from an idx
                    // order still name the rows they hold.
                    String record = String.valueOf(index == null ? i : index[i]);
                    tokens = new String[]
                    { record, record };
                }
                else
                {
                    // Returns the stored value for a declared attribute and computes a generated
                    // expression from this row.
                    tokens = evaluateFeature(attribute, row);
                }
                if (v.length() > 0)
                {
                    v.append(",");
                }
                if (v2.length() > 0)
                {
                    v2.append(",");
                }
                v.append(tokens[0]);
                v2.append(tokens[1]);
            }
            println(lb.primaryLog, v.toString());
            println(lb.secondaryLog, v2.toString());
        }
        return lb;
    }

    private void addAttribute(String attribute, boolean enabled, boolean visible)
    {
        // A name already present is ignored, so adding the same expression twice keeps the first
        // config. c.text records the positional name the feature has when added, e.g. _F9_ as the
        // ninth name; later removals shift positions but do not change c.text. No attrinfo entry
        // is created.
        if (!names.contains(attribute))
        {
            names.add(attribute);
            extenabled.add(attribute);
            TextConfig c = new TextConfig();
            c.text = attributename(names.size());
            c.enabled = enabled;
            c.visible = visible;
            c.label = attribute;
            cfgs.put(attribute, c);
        }
    }

    /*
     * resets feature space
     */
    public final void reset()
    {
        // Restores names and extenabled and clears scores and batch groups. cfgs keeps the configs
        // of generated features that were not removed; they go unused while their names are
        // absent.
        names = DiscoveryUtils.copyList(names0);
        extenabled = DiscoveryUtils.copyList(extenabled0);
        scores.clear();
        newenabled.clear();
    }

    /*
     * adds features in given configuration
     */
    public final void addFeatureGroup(String groupid, ArrayList lines, Map _cfgs)
    {
        // Lines here are bare attribute names, and each must have a config in _cfgs. The group's
        // lines are recorded in newenabled before they are added.
        newenabled.put(groupid, lines);
        for (Object line : lines)
        {
            String attribute = (String) line;
            TextConfig c = (TextConfig) _cfgs.get(attribute);
            addAttribute(attribute, c.enabled, c.visible);
        }
    }

    private void addNamedFeatures(String groupid, ArrayList lines)
    {
        // Registering the group first records every line of the batch for setScore and
        // removeNamedFeatures, whether or not addAttribute actually added it.
        newenabled.put(groupid, lines);
        for (Object line : lines)
        {
            String txt = (String) line;
            addFeatureSpec(txt);
        }
    }

    private void addFeatureSpec(String line)
    {
        // The spec format is a name, optionally followed by a tab and T or F. Only T makes the
        // feature visible, and every spec is enabled. Example: mul(_F1_,_F2_)<tab>T adds a visible
        // feature.
        String[] args = line.split("\t");
        String attribute = args[0];
        boolean enabled = true;
        boolean visible = args.length > 1 ? args[1].equals("T") : false;
        addAttribute(attribute, enabled, visible);
    }

    private ArrayList selectNames(boolean recordvectors, boolean featurevectors,
            boolean notgenerated, boolean generated)
    {
        // Considers only declared, non-class attributes. recordvectors selects those not visible
        // and featurevectors those visible. notgenerated adds the disabled matches and generated
        // then appends the enabled ones, so disabled matches come first.
        CollectOptions opts = new CollectOptions();
        opts.includeBase = true;
        opts.includeFeatures = false;
        opts.includeHidden = recordvectors;
        opts.includeVisible = featurevectors;
        opts.includeClass = false;

        ArrayList coll = new ArrayList();
        if (notgenerated)
        {
            opts.includeDisabled = true;
            opts.includeEnabled = false;
            ArrayList r1 = filterNames(opts);
            coll.addAll(r1);
        }
        if (generated)
        {
            opts.includeDisabled = false;
            opts.includeEnabled = true;
            ArrayList r2 = filterNames(opts);
            coll.addAll(r2);
        }
        return coll;
    }

    private ArrayList collectCandidates(boolean notgenerated, boolean generated)
    {
        // Picks declared attributes not marked visible, which for declared attributes are the
        // non-vector ones.
        boolean recordvectors = true;
        boolean featurevectors = false;
        return selectNames(recordvectors, featurevectors, notgenerated, true);
    }

    private ArrayList collectFunctionCandidates(boolean notgenerated, boolean generated)
    {
        // Picks declared attributes marked visible, which for declared attributes are the vectors.
        boolean recordvectors = false;
        boolean featurevectors = true;
        return selectNames(recordvectors, featurevectors, notgenerated, true);
    }

    private ArrayList filterNames(CollectOptions opts)
    {
        ArrayList coll = new ArrayList();
        int limit = names.size();
        // The scan runs from 0 or from ccount, up to the last declared attribute or the last name.
        // Example with ccount 4 and 7 names: base plus features scans 0..6, base only scans 0..3,
        // features only scans 4..6.
        int idx1 = opts.includeBase ? 0 : ccount;
        int idx2 = opts.includeFeatures ? names.size() - 1 : ccount - 1;
        for (int i = idx1; i <= idx2; i++)
        {
            // The class position is always skipped.
            if (i != classidx)
            {
                String attribute = (String) names.get(i);
                TextConfig c = (TextConfig) cfgs.get(attribute);
                if (c != null)
                {
                    // A name passes when it matches one of the chosen enabled states and also one
                    // of the chosen visibility states.
                    boolean enabled = opts.includeDisabled && !c.enabled
                            || opts.includeEnabled && c.enabled;
                    boolean visible = opts.includeHidden && !c.visible
                            || opts.includeVisible && c.visible;
                    if (enabled && visible)
                    {
                        coll.add(attribute);
                    }
                }
            }
        }
        return coll;
    }

    /*
     * returns attribute definitions
     */
    public final ArrayList getFeatureSpecs()
    {
        ArrayList lines = new ArrayList();
        // Covers generated features only, skips disabled ones, and writes each in the name<tab>T/F
        // form that addFeatureSpec reads back.
        for (int idx = this.ccount; idx < names.size(); idx++)
        {
            String attribute = (String) names.get(idx);
            TextConfig c = (TextConfig) cfgs.get(attribute);
            if (c.enabled)
            {
                String line = attribute + "\t";
                line += c.visible ? "T" : "F";
                lines.add(line);
            }
        }
        return lines;
    }

    /*
     * splits the data into cross-validation folds
     */
    public final RecordIndexReader[] crossValidate(int folds, boolean stratify, boolean shuffle)
    {
        // A temporary record-index column lets each Weka instance carry its stored row number
        // through deleteWithMissingClass, randomize and stratification; it is removed before
        // returning.
        if (!names.contains("_DATASET_RECORD_INDEX_"))
        {
            names.add("_DATASET_RECORD_INDEX_");
        }
        Instances insts;
        // With a numeric class and stratify set, rows are first interleaved by class value;
        // otherwise all rows go in stored order.
        if (isNumericClass() && stratify)
        {
            int[] idx = generateIndices(folds);
            insts = toInstances(idx);
        }
        else
        {
            insts = toInstances(null);
        }
        insts.deleteWithMissingClass();
        if (shuffle)
        {
            // Fixed seed 1, so the same data and settings always give the same shuffle.
            Random r = new Random(1);
            insts.randomize(r);
        }
        if (stratify)
        {
            // Applied for any class type when stratify is set.
            ClassifierUtils.stratifyNominal(insts, folds);
        }
        RecordIndexReader[] cvruns = new RecordIndexReader[folds];
        for (int i = 0; i < folds; i++)
        {
            // The training instances of fold i give recordIndexes, and its test instances give
            // recordOrder.
            Instances traininsts = insts.trainCV(folds, i);
            Instances testinsts = insts.testCV(folds, i);
            cvruns[i] = new RecordIndexReader();
            cvruns[i].recordIndexes = cvruns[i].readRecordIndexes(traininsts);
            cvruns[i].recordOrder = cvruns[i].readRecordIndexes(testinsts);
        }
        if (names.contains("_DATASET_RECORD_INDEX_"))
        {
            names.remove("_DATASET_RECORD_INDEX_");
        }
        return cvruns;
    }

    /*
     * sets score of included features
     */
    private void setScore(String groupid, double score)
    {
        // Every line in the group gets the same score, keyed by the text before the first tab; an
        // unknown group changes nothing.
        if (newenabled.containsKey(groupid))
        {
            ArrayList lines = (ArrayList) newenabled.get(groupid);
            for (Object item : lines)
            {
                String line = (String) item;
                String[] args = line.split("\t");
                String attribute = args[0];
                scores.put(attribute, score);
            }
        }
    }

    private void removeNamedFeatures(String groupid)
    {
        // The group must exist in newenabled; the callers here check containsKey first.
        ArrayList lines = (ArrayList) newenabled.get(groupid);
        removeFeatures(lines);
        newenabled.remove(groupid);
    }

    private void removeFeatures(ArrayList lines)
    {
        for (Object item : lines)
        {
            String line = (String) item;
            String[] args = line.split("\t");
            String attribute = args[0];
            removeFeature(attribute);
        }
    }

    private void removeFeature(String attribute)
    {
        // Only names and cfgs are changed. extenabled keeps the name, so a removed generated
        // feature still stops generateCandidates from proposing it again until reset.
        names.remove(attribute);
        cfgs.remove(attribute);
    }

    private ArrayList describeFeatures(Map _cfgs1, Map _cfgs2)
    {
        // Produces one line per name position as positional-name=text, with the name rewritten
        // through the first mapping and then, if given, the second. A generated name at position 6
        // gives _F6_= followed by its rewritten text.
        RuleRewriter map1 = summarize(_cfgs1);
        RuleRewriter map2 = null;
        if (_cfgs2 != null)
        {
            map2 = summarize(_cfgs2);
        }
        ArrayList lines = new ArrayList();
        for (int idx = 1; idx <= names.size(); idx++)
        {
            String attribute;
            if (idx - 1 == classidx)
            {
                attribute = "_C_";
            }
            else
            {
                attribute = attributename(idx);
            }
            String text = map1.rewriteRule((String) names.get(idx - 1));
            if (map2 != null)
            {
                text = map2.rewriteRule(text);
            }
            lines.add(attribute + "=" + text);
        }
        return lines;
    }

    public final void printSummary()
    {
        // Prints every name, declared and generated, through the current mapping.
        RuleRewriter p = summarize(cfgs);
        for (Object name : names)
        {
            String attribute = (String) name;
            MainDiscovery.print(p.rewriteRule(attribute));
        }
    }

    private static String attributename(int k)
    {
        // Example: 3 gives _F3_.
        return "_F" + k + "_";
    }

    /*
     * calculates primary and secondary feature values for a record
     */
    private String[] evaluateFeature(//
            String attribute, String[] row)
    {
        // The case is chosen by position: a name whose index falls inside the row is a stored
        // column, and anything beyond is a generated expression computed from that row.
        String[] tokens = new String[2];
        int idx = names.indexOf(attribute);
        if (idx < row.length)
        {
            String value = row[idx];
            tokens[0] = value;
            tokens[1] = value;
            // A semicolon marks a vector value. The secondary form keeps the text, and the primary
            // gets the first element of Expression.sum over the parsed values, clamped to plus or
            // minus 1E9.
            if (value.contains(";"))
            {
                double[] c = DiscoveryParser.parseValues(value);
                double[] total = Expression.sum(c);
                double score = Expression.clamp(total[0], -1E09, 1E09);
                tokens[0] = String.valueOf(score);
            }
            return tokens;
        }

        try
        {
            // Each variable of the expression is bound to the row value at that variable's
            // position in names, so the variables must be declared attributes.
            Expression p = dp.parseExpression(attribute);
            for (Object var : dp.variableNames)
            {
                String name = (String) var;
                idx = names.indexOf(name);
                p.setVariable(name, row[idx]);
            }
            double[] c = p.evaluate();
            double[] c1 = c.clone();
            double[] c2 = new double[c.length];
            for (int i = 0; i < c2.length; i++)
            {
                // Every component is clamped to plus or minus 1E9 before formatting.
                c2[i] = Expression.clamp(c1[i], -1E09, 1E09);
            }
            String value = DiscoveryParser.formatSemicolon(c2);
            tokens[1] = value;
            double total = 0;
            for (double d : c2)
            {
                total += d;
            }
            // Whole sums print without a fraction: components 1.0 and 2.0 give 3, while 0.5 and
            // 1.0 give 1.5. A sum beyond int range casts to the int limit, so the delta is nonzero
            // and the double text such as 3.0E9 is used.
            int num = (int) total;
            double delta = total - num;
            value = delta != 0.0 ? String.valueOf(total) : String.valueOf(num);
            tokens[0] = value;
        }
        catch (Exception e)
        {
            // Any failure, including a variable not in names, yields the ARFF missing value ? in
            // both forms.
            tokens[0] = "?";
            tokens[1] = "?";
        }
        return tokens;
    }

    /*
     * generates extension
     */
    private boolean generateStep(ExperimentConfig config, boolean genall)
    {
        // Without genall, only the basic operator and aggregate sets are drawn from. Depth 0
        // places no nesting limit.
        String[] opsnames = DiscoveryUtils.basicOps;
        String[] funcnames = DiscoveryUtils.basicAggregates;
        if (genall)
        {
            opsnames = DiscoveryUtils.allOps;
            funcnames = DiscoveryUtils.allAggregates;
        }
        boolean generated = generateCandidates(config, opsnames, funcnames, genall, 0);
        return generated;
    }

    private boolean generateCandidates(ExperimentConfig config, String[] opsnames,
            String[] funcnames, boolean genall, int depth)
    {
        // Draws random pairs of attributes and combines them through buildFormula until
        // config.dFeatures new, distinct formulas are found or 1000 attempts pass. The batch is
        // added under TEMP, and the return is true only if the loop ended before 1000 attempts.
        int desired = config.dFeatures;
        int attempts = 0;
        ArrayList origvectors;
        ArrayList origscalars;
        // With gnom, disabled declared attributes are candidates as well as enabled ones.
        if (config.gnom)
        {
            origvectors = collectCandidates(true, true);
            origscalars = collectFunctionCandidates(true, true);
        }
        else
        {
            origvectors = collectCandidates(false, true);
            origscalars = collectFunctionCandidates(false, true);
        }
        CollectOptions opts = new CollectOptions();
        opts.includeBase = false;
        opts.includeFeatures = true;
        opts.includeDisabled = false;
        opts.includeEnabled = true;
        opts.includeHidden = true;
        opts.includeVisible = false;
        opts.includeClass = false;
        // Generated, enabled features that are not marked visible, and then below, those that are.
        ArrayList enabledvectors = filterNames(opts);
        opts.includeBase = false;
        opts.includeFeatures = true;
        opts.includeDisabled = false;
        opts.includeEnabled = true;
        opts.includeHidden = false;
        opts.includeVisible = true;
        opts.includeClass = false;
        ArrayList enabledscalars = filterNames(opts);
        // Order matters: the first available entries are the declared attributes, so without
        // genall random picks come only from them. With genall, enabled generated features are
        // eligible too.
        ArrayList candidates = new ArrayList();
        candidates.addAll(origvectors);
        candidates.addAll(origscalars);
        candidates.addAll(enabledvectors);
        candidates.addAll(enabledscalars);
        ArrayList liftOnly = new ArrayList();
        liftOnly.addAll(origvectors);
        liftOnly.addAll(enabledvectors);
        // With no declared candidate nothing can be built, and no TEMP batch is added.
        int available = origvectors.size() + origscalars.size();
        if (available == 0)
        {
            return false;
        }
        ArrayList basetext = new ArrayList();
        int minlabelled = 0;
        String shared = null;
        int sharedcnt = 0;
        if (genall)
        {
            available = candidates.size();
        }
        while (basetext.size() < desired && attempts < 1000)
        {
            int idx1 = DiscoveryUtils.randomInt(0, available - 1);
            int idx2 = DiscoveryUtils.randomInt(0, available - 1);
            String attr1 = (String) candidates.get(idx1);
            String attr2 = (String) candidates.get(idx2);
            // With depth above 1, a pick whose text already holds depth or more opening
            // parentheses is rejected. Depth 3 rejects add(a,mul(b,min(c))) but accepts
            // mul(a,min(b)).
            if (depth > 1)
            {
                if (DiscoveryUtils.countOccurrences(attr1, "(") >= depth
                        || DiscoveryUtils.countOccurrences(attr2, "(") >= depth)
                {
                    attempts++;
                    continue;
                }
            }
            // Picks not in liftOnly, i.e. the visible ones, get an aggregate function; the rest
            // get an operator.
            boolean vec1 = !liftOnly.contains(attr1);
            boolean vec2 = !liftOnly.contains(attr2);
            // After a drawn formula turns out to exist already, the next draw uses that formula as
            // its first argument and builds on it; minlabelled is 0, so one repeat is enough. The
            // function or operator kind still follows the original pick.
            if (shared != null && sharedcnt > minlabelled)
            {
                attr1 = shared;
            }
            String op1;
            if (vec1)
            {
                op1 = funcnames[DiscoveryUtils.randomInt(0, funcnames.length - 1)];
            }
            else
            {
                op1 = opsnames[DiscoveryUtils.randomInt(0, opsnames.length - 1)];
            }
            String op2;
            if (vec2)
            {
                op2 = funcnames[DiscoveryUtils.randomInt(0, funcnames.length - 1)];
            }
            else
            {
                op2 = opsnames[DiscoveryUtils.randomInt(0, opsnames.length - 1)];
            }
            String line = DiscoveryUtils.buildFormula(op1, op2, attr1, attr2, vec1, vec2);
            String attr = null;
            shared = null;
            // A null formula, or one already in this batch, just costs an attempt.
            if (line != null && !basetext.contains(line))
            {
                attr = line.split("\t")[0];
                // Only formulas new to both names and extenabled enter the batch; the name is the
                // text before the first tab.
                if (!names.contains(attr) && !extenabled.contains(attr))
                {
                    basetext.add(line);
                    sharedcnt = 0;
                }
                else
                {
                    shared = attr;
                    sharedcnt++;
                }
            }
            attempts++;
        }

        // Added even when the quota was missed, so a partial batch is what gets evaluated next.
        addNamedFeatures("TEMP", basetext);
        return attempts < 1000;
    }

    /*
     * iteratively generates features and keeps those that improve
     * cross-validation results
     */
    public final double searchWithFolds(ExperimentConfig config, int[] idx, boolean genall,
            long seed)
    {
        // Each pass cross-validates the current feature set, which after the first pass includes
        // the TEMP batch from the previous generation step. The batch is kept if the result beats
        // the best so far and removed otherwise; then a new batch is generated. Returns
        // correlation times 100 for a numeric class or accuracy otherwise, and -1 if setup fails.
        double score = -1;
        try
        {
            reset();
            EvaluationSummary bestevaluation = new EvaluationSummary(this);
            EvaluationSummary evaluation = new EvaluationSummary(this);
            Classifier classifier = ClassifierUtils.createClassifier(config.train);

            /*
             * terminate if
             * a new generation
             * did not bring up improvement
             */
            int ds = 0;

            // Seeding before any generation makes the random formula choices repeatable for a
            // given seed.
            DiscoveryUtils.setSeed(seed);

            boolean numeric = isNumericClass();

            for (int i = 1; i <= config.iterations; i++)
            {
                try
                {
                    Instances insts = null;
                    // A numeric class gets its rows interleaved by class value, while a nominal
                    // class is stratified instead; idx, when given, restricts which rows are used.
                    if (numeric)
                    {
                        int[] index;
                        if (idx == null)
                        {
                            index = generateIndices(config.evalFolds);
                        }
                        else
                        {
                            index = interleaveIndices(idx, config.evalFolds);
                        }
                        insts = toInstances(index);
                    }
                    else
                    {
                        if (idx == null)
                        {
                            insts = toInstances(null);
                        }
                        else
                        {
                            insts = toInstances(idx);
                        }
                        ClassifierUtils.stratifyNominal(insts, config.evalFolds);
                    }

                    Evaluation eval = ClassifierUtils.crossValidateFolds(classifier, insts,
                            config.evalFolds);

                    bestevaluation.isNumericTask = numeric;
                    evaluation.loadEvaluation(eval, numeric);

                    /*
                     * evaluate new features
                     */
                    ds = ds + 1;
                    // ds counts passes since the last improvement; an accepted pass resets it.
                    boolean approved = evaluation.isBetterThan(bestevaluation);
                    if (approved)
                    {
                        /*
                         * reset the counter
                         */
                        ds = 0;
                        double dscore = evaluation.scoreDifference(bestevaluation);
                        // Until the best summary has been updated once, the accepted pass is
                        // credited 0.
                        if (!bestevaluation.updated)
                        {
                            dscore = 0;
                        }
                        setScore("TEMP", dscore);
                        bestevaluation.copyFrom(evaluation);
                        // Dropping TEMP from newenabled keeps the accepted features from being
                        // removed by a later rejection or by the final cleanup.
                        newenabled.remove("TEMP");
                        String details = ">> " + bestevaluation.describeScore() + //
                                ", features=" + names.size() + //
                                ", i=" + i + //
                                ", ds=" + String.format("%3.4f", dscore);
                        MainDiscovery.printIfFull(config, details);
                    }
                    else
                    {
                        if (newenabled.containsKey("TEMP"))
                        {
                            removeNamedFeatures("TEMP");
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failed pass counts as one without improvement, and its batch is removed.
                    ds = ds + 1;
                    if (newenabled.containsKey("TEMP"))
                    {
                        removeNamedFeatures("TEMP");
                    }
                }

                // A perfect best result ends the search at once.
                boolean stop = bestevaluation.isPerfect();
                if (stop)
                {
                    break;
                }

                // The search stops after more than istop passes in a row without improvement; with
                // istop 2, the third consecutive rejection ends it.
                stop = ds > config.istop;
                if (stop)
                {
                    break;
                }

                // A false return, meaning the candidate quota was not met, ends the search; its
                // partial batch is removed by the cleanup after the loop.
                if (!generateStep(config, genall))
                {
                    break;
                }
            }
            if (newenabled.containsKey("TEMP"))
            {
                removeNamedFeatures("TEMP");
            }
            if (bestevaluation.isNumericTask)
            {
                score = bestevaluation.correlation * 100;
            }
            else
            {
                score = bestevaluation.accuracy;
            }
        }
        catch (Exception e)
        {
            score = -1;
            MainDiscovery.printIfVerbose(DiscoveryUtils.stackTraceToString(e));
        }
        return score;
    }

    /*
     * evaluates feature hierarchy by adding features in given order
     */
    public final double evaluateFeatureList(ExperimentConfig config, ArrayList lines)
    {
        // Replays a fixed list. Pass 0 scores the declared attributes; each pass then adds one
        // line as TEMP, and the next pass keeps it only if the score improves. The loop runs
        // lines.size()+1 times so the last line is judged too, and nothing is added on the final
        // pass.
        double score = -1;
        try
        {
            reset();
            EvaluationSummary bestevaluation = new EvaluationSummary(this);
            EvaluationSummary evaluation = new EvaluationSummary(this);
            Classifier classifier = ClassifierUtils.createClassifier(config.train);
            int imax = lines.size();
            for (int i = 0; i <= imax; i++)
            {
                Instances insts = toInstances(null);
                // Stratified for any class type; the class type is read from the built instances.
                ClassifierUtils.stratifyNominal(insts, config.evalFolds);
                boolean numeric = ClassifierUtils.isNumericClass(insts);
                Evaluation eval = ClassifierUtils.crossValidateFolds(classifier, insts,
                        config.evalFolds);

                bestevaluation.isNumericTask = numeric;
                evaluation.loadEvaluation(eval, numeric);

                /*
                 * evaluate new features
                 */
                boolean approved = evaluation.isBetterThan(bestevaluation);
                if (approved)
                {
                    double dscore = evaluation.scoreDifference(bestevaluation);
                    if (!bestevaluation.updated)
                    {
                        dscore = 0;
                    }
                    setScore("TEMP", dscore);
                    bestevaluation.copyFrom(evaluation);
                    newenabled.remove("TEMP");
                    String details = ">> " + bestevaluation.describeScore() + //
                            ", features=" + names.size() + //
                            ", i=" + i + //
                            ", ds=" + String.format("%3.4f", dscore);
                    MainDiscovery.printIfFull(config, details);
                }
                else
                {
                    if (newenabled.containsKey("TEMP"))
                    {
                        removeNamedFeatures("TEMP");
                    }
                }

                boolean stop = bestevaluation.isPerfect();
                if (stop)
                {
                    break;
                }

                if (i < imax)
                {
                    String line = (String) lines.get(i);
                    ArrayList args = new ArrayList();
                    args.add(line);
                    addNamedFeatures("TEMP", args);
                }
            }
            if (newenabled.containsKey("TEMP"))
            {
                removeNamedFeatures("TEMP");
            }
            if (bestevaluation.isNumericTask)
            {
                score = bestevaluation.correlation * 100;
            }
            else
            {
                score = bestevaluation.accuracy;
            }
        }
        catch (Exception e)
        {
            score = -1;
            MainDiscovery.printIfVerbose(DiscoveryUtils.stackTraceToString(e));
        }
        return score;
    }

    private EvaluationSummary evaluateClassifier(//
            Classifier classifier, ExperimentConfig config, int[] idx, boolean numeric,
            boolean tolerant) throws Exception
    {
        // Builds the same data as a searchWithFolds pass and returns a fresh summary of one
        // cross-validation.
        EvaluationSummary summary = new EvaluationSummary(this);
        Instances insts = null;
        if (numeric)
        {
            int[] index;
            if (idx == null)
            {
                index = generateIndices(config.evalFolds);
            }
            else
            {
                index = interleaveIndices(idx, config.evalFolds);
            }
            insts = toInstances(index);
        }
        else
        {
            if (idx == null)
            {
                insts = toInstances(null);
            }
            else
            {
                insts = toInstances(idx);
            }
            ClassifierUtils.stratifyNominal(insts, config.evalFolds);
        }
        Evaluation eval = ClassifierUtils.crossValidateFolds(classifier, insts, config.evalFolds);
        summary.loadEvaluation(eval, numeric);
        return summary;
    }

    private double runGenerationSearch(ExperimentConfig config, int[] idx, long seed)
    {
        // In this search a new batch may replace the previously accepted generated batch. Each
        // pass generates a TEMP batch, removes the last accepted batch, and scores the new batch
        // alone; if that loses, the old batch is restored and scored together with the new one.
        // Returns correlation times 100 or accuracy, or -1 on setup failure.
        double score = -1;
        try
        {
            reset();
            Classifier classifier = ClassifierUtils.createClassifier(config.train);
            int ds = 0;

            DiscoveryUtils.setSeed(seed);

            boolean numeric = isNumericClass();

            String[] opnames1 = DiscoveryUtils.basicOps;
            String[] aggrgs1 = DiscoveryUtils.basicAggregates;
            String[] opnames2 = DiscoveryUtils.allOps;
            String[] aggrgs2 = DiscoveryUtils.allAggregates;
            String[] funcs2 = DiscoveryUtils.allFunctions;
            ArrayList lastenabled = new ArrayList();
            ArrayList prevbase = new ArrayList();
            EvaluationSummary bestevaluation;
            EvaluationSummary evaluation;

            // The baseline is the declared attributes alone.
            bestevaluation = evaluateClassifier(classifier, config, null, numeric, true);
            String details = ">> " + bestevaluation.describeScore() + //
                    ", features=" + names.size();
            MainDiscovery.printIfFull(config, details);

            // Each prevbase entry gets one pass with i at or below 0, replaying it as a
            // single-feature TEMP batch before generation. With prevbase empty, generation starts
            // at i = 1.
            int idxmin = 1 - prevbase.size();
            int idxmax = config.iterations;
            for (int i = idxmin; i <= idxmax; i++)
            {
                if (i <= 0)
                {
                    ArrayList args = new ArrayList();
                    args.add(prevbase.get(i - idxmin));
                    addNamedFeatures("TEMP", args);
                    /*
                     * reset the counter
                     */
                    ds = 0;
                }
                else
                {
                    // Generation uses all operators, allFunctions as the function set, genall, and
                    // a nesting limit of 3.
                    boolean generated = generateCandidates(config, opnames2, funcs2, true, 3);
                    if (!generated)
                    {
                        break;
                    }
                }
                try
                {
                    boolean replacement;
                    removeFeatures(lastenabled);

                    evaluation = evaluateClassifier(classifier, config, null, numeric, true);
                    // The comparison is always against the best so far, not against the previous
                    // pass.
                    replacement = evaluation.isBetterThan(bestevaluation);

                    if (replacement)
                    {
                        // The new batch alone beats the best, so the old batch stays removed and
                        // is forgotten.
                        lastenabled.clear();
                    }
                    else
                    {
                        // Restores the old batch under its own group id, so TEMP still names only
                        // the new lines.
                        addNamedFeatures("GEN-FEATURES", lastenabled);
                        evaluation = evaluateClassifier(classifier, config, null, numeric, true);
                        replacement = evaluation.isBetterThan(bestevaluation);
                    }
                    if (replacement)
                    {
                        /*
                         * reset the counter
                         */
                        ds = 0;
                        double dscore = evaluation.scoreDifference(bestevaluation);
                        if (!bestevaluation.updated)
                        {
                            dscore = 0;
                        }
                        setScore("TEMP", dscore);
                        bestevaluation.copyFrom(evaluation);
                        // lastenabled becomes the accepted generation: the new lines alone after a
                        // replacement, or old plus new after a joint win.
                        lastenabled.addAll((Collection) newenabled.get("TEMP"));
                        newenabled.remove("TEMP");
                        if (i <= 0)
                        {
                            details = ">> " + bestevaluation.describeScore() //
                                    + ", features=" + names.size() //
                                    + ", ds=" + String.format("%3.4f", dscore);
                        }
                        else
                        {
                            details = ">> " + bestevaluation.describeScore() //
                                    + ", features=" + names.size() //
                                    + ", i=" + i //
                                    + ", ds=" + String.format("%3.4f", dscore);
                        }
                        MainDiscovery.printIfFull(config, details);
                    }
                    else
                    {
                        if (newenabled.containsKey("TEMP"))
                        {
                            removeNamedFeatures("TEMP");
                            // Only a rejected batch that exists counts toward the stop limit; the
                            // restored old batch stays in place.
                            ds = ds + 1;
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failed evaluation counts as a pass without improvement.
                    ds = ds + 1;
                }
                boolean stop2 = bestevaluation.isPerfect();
                if (stop2)
                {
                    break;
                }

                boolean stop3 = ds > config.istop;
                if (stop3)
                {
                    break;
                }
            }
            if (newenabled.containsKey("TEMP"))
            {
                removeNamedFeatures("TEMP");
            }
            if (bestevaluation.isNumericTask)
            {
                score = bestevaluation.correlation * 100;
            }
            else
            {
                score = bestevaluation.accuracy;
            }
        }
        catch (Exception e)
        {
            score = -1;
            MainDiscovery.printIfVerbose(DiscoveryUtils.stackTraceToString(e));
        }
        return score;
    }

    /*
     * disables/removes features presented in order
     */
    public final double eliminateFeatures(ExperimentConfig config, ArrayList lines)
    {
        // Backward elimination. All lines are added under Diminution and scored, then each line in
        // the given order is removed and the set rescored. A removal stands when the score is at
        // least the best, so ties favour fewer features; otherwise the line is re-added through
        // addFeatureSpec, which appends it after the remaining names. Returns the final best
        // scoreOf value, or -1 on failure.
        double score = -1;
        try
        {
            reset();
            Classifier classifier = ClassifierUtils.createClassifier(config.train);
            addNamedFeatures("Diminution", lines);
            Instances insts = toInstances(null);
            ClassifierUtils.stratifyNominal(insts, config.evalFolds);
            boolean numeric = ClassifierUtils.isNumericClass(insts);
            Evaluation eval = ClassifierUtils.crossValidateFolds(classifier, insts,
                    config.evalFolds);
            double bestscore = ClassifierUtils.scoreOf(eval, numeric);
            for (int i = 0; i < lines.size(); i++)
            {
                String line = (String) lines.get(i);
                // Only the name before the tab identifies the feature to drop.
                String attribute = line.split("\t")[0];
                removeFeature(attribute);
                // Each trial rebuilds and restratifies the data from the current names.
                Instances insts1 = toInstances(null);
                ClassifierUtils.stratifyNominal(insts1, config.evalFolds);
                Evaluation eval1 = ClassifierUtils.crossValidateFolds(classifier, insts1,
                        config.evalFolds);
                double score1 = ClassifierUtils.scoreOf(eval1, numeric);
                if (score1 >= bestscore)
                {
                    bestscore = score1;
                    String details = ">> " + MainDiscovery.formatPercent(bestscore, numeric) //
                            + ", features=" + names.size() //
                            + ", i=" + i;
                    MainDiscovery.printIfFull(config, details);
                }
                else
                {
                    addFeatureSpec(line);
                }
            }
            score = bestscore;
        }
        catch (Exception e)
        {
            score = -1;
            MainDiscovery.printIfVerbose(DiscoveryUtils.stackTraceToString(e));
        }
        return score;
    }

    /*
     * generates features
     */
    public static FeatureSpace generateFeatures(ExperimentConfig config, LogBuffer logs)
    {
        // FEAGEN runs searchWithFolds on a space read from the secondary log, which keeps vector
        // values, with _C_ as the class, the full operator sets and the first seed. Any approach
        // other than the three handled here returns null.
        if (config.approach.equals("FEAGEN"))
        {
            MainDiscovery.printIfFull(config, "----- feature generation -----");
            FeatureSpace resultfs = new FeatureSpace("internal"//
                    , logs.secondaryLog.toString(), "_C_", config.n2n, config.mbnom);
            resultfs.searchWithFolds(config, null, true, DiscoveryUtils.seeds[0]);
            MainDiscovery.printIfFull(config, "............................");
            MainDiscovery.printIfFull(config, ">> features=" + resultfs.names.size());
            return resultfs;
        }
        if (config.approach.equals("FEADIS"))
        {
            MainDiscovery.printIfFull(config, "----- feature generation -----");
            MainDiscovery.printIfFull(config, "[operators]");
            // FEADIS runs the operator search first and returns its result at a score of 99.9 or
            // more without running the others.
            SearchRun run1 = new SearchRun(config, logs, false);
            double subsetscore1 = run1.currentScore;
            SearchRun run2 = null;
            double subsetscore2 = -1;
            SearchRun run3 = null;
            double subsetscore3 = -1;

            FeatureSpace resultfs = null;
            String subset = "";
            if (run1.currentScore >= 99.9)
            {
                subset = "operators";
                resultfs = run1.bestCandidate;
            }
            else
            {
                /*
                 * functions
                 */
                MainDiscovery.printIfFull(config, "[functions]");
                run2 = new SearchRun(config, logs, true);
                subsetscore2 = run2.currentScore;

                if (run2.currentScore >= 99.9)
                {
                    subset = "functions";
                    resultfs = run2.bestCandidate;
                }
                else
                {
                    MainDiscovery.printIfFull(config, "[combined]");
                    ArrayList lines = new ArrayList();
                    // The combined run starts from the enabled features of both runs, the better
                    // run's first. On equal scores, the run with no more names goes first.
                    if (run1.currentScore > run2.currentScore
                            || run1.currentScore == run2.currentScore //
                                    && run1.bestCandidate.names.size() <= run2.bestCandidate.names
                                            .size())
                    {
                        /*
                         * prefer operators
                         */
                        lines.addAll(run1.bestCandidate.getFeatureSpecs());
                        lines.addAll(run2.bestCandidate.getFeatureSpecs());
                    }
                    else
                    {
                        lines.addAll(run2.bestCandidate.getFeatureSpecs());
                        lines.addAll(run1.bestCandidate.getFeatureSpecs());
                    }
                    run3 = new SearchRun(config, logs, lines);
                    subsetscore3 = run3.currentScore;

                    /*
                     * get the maximum
                     */
                    double maxscore = Math.max(Math.max(subsetscore1, subsetscore2), subsetscore3);
                    // Ties are settled in order: operators, then functions, then combined. A
                    // single run wins when it holds the maximum and either beats the combined
                    // score or has no more names than the combined result. Example: scores 80, 85
                    // and 85, with 12 names for functions and 14 for combined, choose functions.
                    if (subsetscore1 == maxscore //
                            && (subsetscore1 > subsetscore3 //
                                    || run1.bestCandidate.names.size() <= run3.bestCandidate.names
                                            .size()))
                    {
                        /*
                         * operators
                         */
                        subset = "operators";
                        resultfs = run1.bestCandidate;
                    }
                    else if (subsetscore2 == maxscore //
                            && (subsetscore2 > subsetscore3 //
                                    || run2.bestCandidate.names.size() <= run3.bestCandidate.names
                                            .size()))
                    {
                        /*
                         * functions
                         */
                        subset = "functions";
                        resultfs = run2.bestCandidate;
                    }
                    else
                    {
                        subset = "combined";
                        resultfs = run3.bestCandidate;
                    }
                }
            }
            MainDiscovery.printIfFull(config, "............................");
            MainDiscovery.printIfFull(config,
                    ">> chosen: [" + subset + "], features=" + resultfs.names.size());
            return resultfs;
        }
        if (config.approach.equals("VECDIS"))
        {
            MainDiscovery.printIfFull(config, "----- feature generation -----");
            // VECDIS builds the same space as FEAGEN but searches with runGenerationSearch.
            FeatureSpace resultfs = new FeatureSpace("internal"//
                    , logs.secondaryLog.toString(), "_C_", config.n2n, config.mbnom);
            resultfs.runGenerationSearch(config, null, DiscoveryUtils.seeds[0]);
            MainDiscovery.printIfFull(config, "............................");
            MainDiscovery.printIfFull(config, ">> features=" + resultfs.names.size());
            return resultfs;
        }
        return null;
    }

    /*
     * prefixes each feature line with its score shifted by 1000
     */
    static ArrayList prefixWithScores(ArrayList lines, Map _scores)
    {
        // Each line's name, the text before the first tab, must have a score, since a missing
        // entry fails when unboxed. The score is shifted by 1000 and written with four decimals:
        // -0.25 becomes 999.7500, giving 999.7500<tab>line.
        ArrayList prefixed = new ArrayList();
        for (Object item : lines)
        {
            String line = (String) item;
            double score = (Double) _scores.get(line.split("\t")[0]);
            String prefix = String.format("%3.4f", Double.valueOf(score + 1000.0));
            prefixed.add(prefix + "\t" + line);
        }
        return prefixed;
    }

    /*
     * removes the score prefix from each feature line
     */
    static ArrayList stripScorePrefix(ArrayList lines)
    {
        // Drops everything up to and including the first tab; a line without a tab is kept whole,
        // since indexOf returns -1.
        ArrayList stripped = new ArrayList();
        for (Object item : lines)
        {
            String line = (String) item;
            stripped.add(line.substring(line.indexOf("\t") + 1));
        }
        return stripped;
    }

    static ArrayList describeFeaturesOf(FeatureSpace fs, Map _cfgs1, Map _cfgs2)
    {
        // Gives static callers access to describeFeatures with two mappings.
        return fs.describeFeatures(_cfgs1, _cfgs2);
    }

    /*
     * prints the generated features
     */
    static void printGeneratedFeatures(FeatureSpace fs, Map _cfgs)
    {
        // Prints only generated features, from position ccount on, rewritten through the given
        // configs.
        RuleRewriter p = fs.summarize(_cfgs);
        for (int idx = fs.ccount; idx < fs.names.size(); idx++)
        {
            MainDiscovery.print(p.rewriteRule((String) fs.names.get(idx)));
        }
    }

    /*
     * prints the values of nominal attributes
     */
    static void printNominalValues(FeatureSpace fs)
    {
        // Only names with a declaration and nominal values are printed, i.e. declared nominal
        // attributes, shown under their original names.
        for (Object name : fs.names)
        {
            String attribute = (String) name;
            AttributeDeclaration a = (AttributeDeclaration) fs.attrinfo.get(attribute);
            if (a != null && a.nominalValues != null)
            {
                MainDiscovery.print(a.attributeName + ": {" + a.describeIndexes(",") + "}");
            }
        }
    }

    static ArrayList describeAllFeatures(FeatureSpace fs)
    {
        // Uses the instance's own configs and no second mapping.
        return fs.describeFeatures(fs.cfgs, null);
    }
}
