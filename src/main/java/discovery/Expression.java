/*
 * Parses a bracketed expression string into a tree of nodes and evaluates that tree over arrays of
 * doubles. The constructor calls split on its text. A single item becomes a constant or a variable
 * leaf; otherwise the first item names an operator or function and each remaining item is built
 * recursively as a child. Building registers variable, constant and function names in lists held
 * by the shared parser. evaluate reads variable arrays from the parser's valuesByName, which
 * setVariable fills, so values must be stored before evaluation. render walks the same tree to
 * rebuild the text.
 */
package discovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math.complex.Complex;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.transform.FastFourierTransformer;

public class Expression {
    /**
     * Shared by every node of one tree: construction appends to its name lists, and evaluation and
     * setVariable use its valuesByName map.
     */
    private DiscoveryParser parser;
    // discriminated union for 4 possible semantics
    private Expression parent;
    /**
     * Selects which of the fields below are set: constant for CONSTANT, varName for VARIABLE, and
     * funcName, operation and children for OPERATOR and FUNCTION, with operator also set for
     * OPERATOR.
     */
    private TokenType kind;
    /**
     * Raw text as passed in, untrimmed; render compares a parent's trimmed text against a child's
     * parenthesized form.
     */
    private String text;
    public Expression() { }
    /**
     * Example: "add(x,2)" splits into ["add","x","2"], giving a FUNCTION node with a variable
     * child x and a constant child 2.
     */
    public Expression (DiscoveryParser parser, Expression parent, String text) {
        this.parser = parser; this.parent = parent; this.text = text;
        final String[] items = split(text);
        if (items.length == 1) {
            // A null result from parseValues is what marks the item as a variable name rather than
            // a number.
            final double[] constants = DiscoveryParser.parseValues(items[0]);
            if (constants == null) { // variable
                kind = TokenType.VARIABLE; varName = items[0];
                // The contains check keeps variableNames free of duplicates, whereas constantNames
                // at the constant branch gets an entry for every occurrence.
                if (!parser.variableNames.contains (varName))
                    parser.variableNames.add (varName);
            }
            else { // constant value(s)
                kind = TokenType.CONSTANT; parser.constantNames.add (items[0]);
                constant = constants;
            }
            return;
        }
        // Membership in operatorSymbols decides operator versus function. Its value must be a
        // Character for the cast below.
        Object symbol = DiscoveryParser.operatorSymbols.get(items[0]);
        if (symbol == null) {
            kind = TokenType.FUNCTION;
        }
        else {
            kind = TokenType.OPERATOR;
            // operator is a single character
            operator = (Character)symbol;
        }
        // Set for both operators and functions; for an infix form such as "(x+1)" it is the name
        // split substituted for the symbol.
        funcName = items[0];
        // Null when funcName is not in operations. evaluate and combine then pass the first
        // operand through unchanged.
        operation = (Operation) DiscoveryParser.operations.get(funcName);
        if (!parser.functionNames.contains (funcName))
            parser.functionNames.add (funcName);
        // all functions have at least one child, some have more
        children = new Expression[items.length-1];
        for (int i = 1; i < items.length; i++) {
            children[i-1] = new Expression (parser, this, items[i]);
        }
    }
    private char operator; private String funcName; private Operation operation;
    private Expression[] children;
    private String varName; private double[] constant;
    /**
     * Operators always print as "(left op right)" with both children; functions print with one to
     * three comma-separated arguments, and any other child count falls through to "?".
     */
    public final String render() {
        switch (kind) {
            case CONSTANT: 
                // Arrays of several values use the bracketed form, so they read back as one
                // argument even where commas appear.
                if (constant.length > 1) {
                    return DiscoveryParser.formatBracketed(constant);
                }
                else {
                    final String transformed = DiscoveryParser.formatSemicolon(constant);
                    final String parenthesized = "("+transformed+")";
                    // Only a single negative value below a parent is wrapped, and only when the
                    // parent's own trimmed text is not already exactly that parenthesized form;
                    // the root, with a null parent, is never wrapped.
                    if (constant[0] < 0 && parent != null && !parent.text.trim().equals(parenthesized))
                        // negative numbers must be parenthesized elsewhere
                        return parenthesized;
                    return transformed;
                }
            case VARIABLE:
                return varName;
        }
        switch (kind) {
            case OPERATOR:
                return ("("+children[0].render()+operator+children[1].render()+")");
            case FUNCTION:
                if (children.length == 1) return (funcName+"(" + children[0].render() + ")");
                if (children.length == 2) return (funcName+"(" + children[0].render() + "," + children[1].render() + ")");
                if (children.length == 3) return (funcName+"(" + children[0].render() + "," + children[1].render() + "," + children[2].render() + ")");
        }
        return "?";
    }
    /**
     * Evaluates bottom-up by evaluating children first. Constants and variables return their
     * stored array itself, and pass-through cases return a child's array unchanged, so callers
     * should not modify the result.
     */
    public final double[] evaluate() {
        switch (kind) {
            case CONSTANT:
                return constant;
            case VARIABLE:
                return (double[]) parser.valuesByName.get(varName);
            case OPERATOR:
                // Operator nodes are combined exactly like two-argument functions, so an infix
                // symbol and its named function give the same result.
                return combine (children[0].evaluate(), children[1].evaluate());
            case FUNCTION:
                if (children.length == 1) {
                    // calls a method with one parameter
                    final double[] values = children[0].evaluate();
                    // A null operation, or one not listed here, leaves the child's values
                    // unchanged at the return below the switch.
                    if (operation != null) switch (operation) {
                        case abs:
                            return apply(values, v -> Math.abs(v));
                        case sqrt:
                            return apply(values, v -> Math.sqrt(v));
                        case log:
                            return apply(values, v -> Math.log10(v));
                        case ln:
                            return apply(values, v -> Math.log(v));
                        case sin:
                            return apply(values, v -> Math.sin(v));
                        case cos:
                            return apply(values, v -> Math.cos(v));
                        case tan:
                            return apply(values, v -> Math.tan(v));
                        case exp:
                            return apply(values, v -> Math.exp(v));
                        case sign:
                            return apply(values, v -> sign(v));
                        case round:
                            // Math.round returns a long, which is widened back to double.
                            return apply(values, v -> Math.round(v));
                        case floor:
                            return apply(values, v -> Math.floor(v));
                        case ceil:
                            return apply(values, v -> Math.ceil(v));
                        case trunc:
                            // The int cast truncates toward zero, so 2.7 becomes 2 and -2.7
                            // becomes -2.
                            return apply(values, v -> ((int)v));
                        case sum:
                            return sum(values);
                        case lower:
                            // Reductions such as lower and higher produce a one-element array.
                            return new double[]{reduce(values, (a, b) -> Math.min(a, b))};
                        case higher:
                            return new double[]{reduce(values, (a, b) -> Math.max(a, b))};
                        case mean:
                            DescriptiveStatistics descriptive = new DescriptiveStatistics();
                            forEach (values, v -> descriptive.addValue(v));
                            return new double[]{descriptive.getMean()};
                        case std:
                            return standardDeviation(values);
                        case variance:
                            return variance(values);
                        case ser1:
                            return absoluteSum(values);
                        case ser2:
                            return weightedSum(values);
                        case ser3:
                            return squaredWeightedSum(values);
                        case ser4:
                            return rootWeightedSum(values);
                        case interval:
                            return difference(values);
                        case smooth:
                            return smooth(values);
                        case shift:
                            return shiftLeft(values);
                        case index:
                            return sequence(values);
                        case steady:
                            return steady(values);
                        case increase:
                            return increase(values);
                        case decrease:
                            return decrease(values);
                        case inverse:
                            return inverse(values);
                        case popular:
                            return popular(values);
                        case fft:
                            return fft(values);
                        case norm:
                            return normalize(values);
                    }
                    return values;
                }
                // Every two-argument function is routed through combine; the function name only
                // matters through its operation.
                if (children.length == 2) {
                    final double[] first = children[0].evaluate(), second = children[1].evaluate();
                    return combine (first, second);
                }
                if (children.length == 3) {
                    final double[] first = children[0].evaluate(), second = children[1].evaluate(), third = children[2].evaluate();
                    // calls a method with 3 parameters
                    if (operation != null) switch (operation) {
                        case window:
                            return window(first,second,third);
                    }
                    return  first;
                }
        }
        // Reached, for example, by a function node with more than three children.
        return null;
    }
    /**
     * The parsed array is stored in the parser's shared map, so it is visible to every node of
     * every tree using that parser.
     */
    public final void setVariable (String name, String values) {
        parser.valuesByName.put(name, DiscoveryParser.parseValues(values));
    }
    /**
     * Elementwise cases use the two-array apply, which pads the shorter input. Example: x=[1,2,3],
     * y=[10] under add gives [11,12,13]. The remaining cases read only y[0] as a scalar parameter.
     */
    private double[] combine (double[] x, double[] y) {
        if (operation == null)
            return x;
        switch (operation) {
            case add:
                return apply(x,y,(v1,v2)->(v1+v2));
            case sub:
                return apply(x,y,(v1,v2)->(v1-v2));
            case mul:
                return apply(x,y,(v1,v2)->(v1*v2));
            case div:
                return apply(x,y,(v1,v2)->(v1/v2));
            case mod:
                return apply(x,y,(v1,v2)->(v1%v2));
            case pow:
                return apply(x,y,(v1,v2)->(Math.pow(v1,v2)));
            case min:
                return apply(x,y,(v1,v2)->Math.min(v1,v2));
            case max:
                return apply(x,y,(v1,v2)->Math.max(v1,v2));
            case equal:
                // Exact double comparison; results are whatever booleanToDouble maps true and
                // false to.
                return apply(x,y,(v1,v2)->(DiscoveryParser.booleanToDouble(v1==v2)));
            case bigger:
                return apply(x,y,(v1,v2)->DiscoveryParser.booleanToDouble(v1>v2));
            case smaller:
                return apply(x,y,(v1,v2)->DiscoveryParser.booleanToDouble(v1<v2));
            // Shifts x left by m places and leaves zeros at the tail. Example: x=[1,2,3,4], y=[1]
            // gives m=1 and z=[2,3,4,0].
            case delay: {
                final double[] time = y;
                // The delay is truncated to int and clamped into 1..n-1, so the shift never
                // empties or preserves the whole array.
                final int n = x.length, m = clampInt((int)time[0],1,n-1);
                double[] z = new double[n];
                for (int i = 0; i < m; i++)
                    z[i+n-m] = 0;
                for (int i = m; i < n; i++)
                    z[i-m] = x[i];
                return z;
            }
            // Counts elements of x exactly equal to y[0]; any further elements of y are ignored.
            case count: {
                final double v = y[0];
                double count = 0;
                for (int i = 0; i < x.length; i++)
                    if (x[i] == v)
                        count++;
                return new double[]{count};
            }
            case item: {
                final int n = x.length;
                // The index is clamped into range: y=[10] on four elements reads x[3], and a
                // negative index reads x[0].
                final int loc = clampInt((int)y[0],0,n-1);
                return new double[]{x[loc]};
            }
            // Each k[i] is the change in x over the change in y between neighbours, and k[0] is 0.
            // A zero change in y is replaced by 1E-5, so x=[0,2], y=[0,0] gives k[1]=200000. The
            // output length is the shorter input's length.
            case gradient: {
                final int n = Math.min(x.length,y.length);
                final double[] k = new double[n]; k[0] = 0;
                for (int i = 1; i < n; i++) {
                    double dx = x[i] - x[i-1], dy = y[i] - y[i-1], ratio = dx / (dy == 0 ? 1E-5 : dy);
                    k[i] = ratio;
                }
                return k;
            }
            case last: {
                final int n = x.length;
                // Keeps the last newN elements: x=[1,2,3,4,5], y=[2] gives [4,5]. A count at or
                // above n returns x itself.
                final int newN = Math.min(clampInt((int)y[0],1,n), n);
                if (newN == n || newN <= 0) return x;
                final double[] a = new double[newN];
                for (int i = 0; i < newN; i++)
                    a[i] = x[n-newN+i];
                return a;
            }
        }
        return x;
    }

    private interface BiDoubleOperator { double apply(double v1, double v2); }

    /**
     * Returns the name followed by the top-level arguments of the first parenthesized group, or
     * the whole string as one item if there is no parenthesis. Spaces and tabs inside the scanned
     * part are dropped, and text after the matching close parenthesis is ignored.
     */
    private static String[] split(String s) {
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> items = new ArrayList<>();
        final char[] chars = s.toCharArray();
        // depth2 keeps commas and operator symbols inside square-bracketed value lists from being
        // treated as separators.
        int depth = 0, depth2 = 0; // for brackets (depth) and square brackets (depth2)
        loop:
        for (char ch : chars) {
            if (ch == ' ' || ch == '\t')
                continue;
            // Only the outermost open parenthesis is consumed; nested ones are appended to the
            // current argument and parsed again when that child is built.
            if (ch == '(') {
                depth++;
                if (depth == 1) {
                    items.add(sb.toString());
                    sb.setLength(0);
                    continue;
                }
            }
            else if (ch == ')') {
                depth--;
                if (depth == 0) {
                    items.add(sb.toString());
                    break loop;
                }
            }
            else if (ch == ',' && depth == 1 && depth2 == 0) {
                items.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            else if (depth == 1 && depth2 == 0 && items.size() == 1 && items.get(0).length() == 0 && sb.length() > 0 && (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '^')) {
                items.add(sb.toString()); sb.setLength(0);
                // infix binary operator found at top level, the empty name becomes the operator's function name
                items.set(0, (String) DiscoveryParser.operatorNames.get(ch));
                continue;
            }
            else if (ch == '[') {
                depth2++;
            }
            else if (ch == ']') {
                depth2--;
            }
            sb.append(ch);
        }
        // No open parenthesis was seen, so the original string, whitespace included, is the single
        // item.
        if (items.size() == 0)
            items.add(s);
        return items.toArray(new String[0]);
    }

    /**
     * The lower bound is checked first, so the result is from whenever v is below it.
     */
    public static int clampInt(int v, int from, int to) {
        if (v < from) return from;
        if (v > to) return to;
        return v;
    }
    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    public static double clamp(double v, double from, double to) {
        if (v < from) return from;
        if (v > to) return to;
        return v;
    }
    /**
     * The result has the longer input's length; once the shorter array runs out, its last value is
     * reused for the remaining positions. An empty input contributes 0.0 throughout.
     */
    private static double[] apply(double[] x, double[] y, BiDoubleOperator f) {
        final int n = Math.max (x.length, y.length);
        final double[] r = new double[n];
        double v1 = 0.0, v2 = 0.0;
        for (int i = 0; i < n; i++) {
            if (i < x.length) v1 = x[i];
            if (i < y.length) v2 = y[i];
            r [i] = f.apply(v1,v2);
        }
        return r;
    }
    private static double[] apply(double[] vals, DoubleUnaryOperator f) {
        final double[] r = new double[vals.length];
        for (int i = 0; i < vals.length; i++) r[i] = f.applyAsDouble(vals[i]);
        return r;
    }
    /**
     * Starts from vals[0], so the array must have at least one element.
     */
    private static double reduce (double[] vals, BiDoubleOperator f) {
        double r = vals[0];
        for (int i = 1; i < vals.length; i++) r = f.apply(r, vals[i]);
        return r;
    }
    private static void forEach (double[] values, DoubleConsumer x) { for (int i = 0; i < values.length; i++) x.accept(values[i]); }
    /**
     * NaN fails both tests and maps to 0.0, as does -0.0.
     */
    public static double sign (double value) {
        if (value > 0) return 1.0;
        else if (value < 0) return -1.0;
        else return 0.0;
    }
    /**
     * An empty array gives [0.0].
     */
    public static double[] sum (double[] values) {
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) sum = sum + values[i];
        return new double[]{sum};
    }
    /**
     * Uses DescriptiveStatistics, whose standard deviation is bias-corrected, dividing by n-1.
     */
    private static double[] standardDeviation (double[] values) {
        final DescriptiveStatistics descriptive = new DescriptiveStatistics();
        forEach (values, v -> descriptive.addValue(v));
        return new double[]{descriptive.getStandardDeviation()};
    }
    private static double[] variance (double[] values) {
        final DescriptiveStatistics descriptive = new DescriptiveStatistics();
        forEach (values, v -> descriptive.addValue(v));
        return new double[]{descriptive.getVariance()};
    }
    /**
     * sign(v)*v equals the absolute value, so this is the sum of magnitudes.
     */
    private static double[] absoluteSum (double[] values) {
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) sum = sum + sign(values[i]) * values[i];
        return new double[]{sum};
    }
    /**
     * Weights run 1..n by position: [5,5] gives 5+10=15.
     */
    private static double[] weightedSum (double[] values) {
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) sum = sum + (i+1) * values[i];
        return new double[]{sum};
    }
    /**
     * Weights are squared positions: [5,5] gives 5+20=25.
     */
    private static double[] squaredWeightedSum (double[] values) {
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) sum = sum + (i+1) * (i+1) * values[i];
        return new double[]{sum};
    }
    /**
     * Each value is raised to (i+1)/n, so the last exponent is 1: [4,9] gives 2+9=11. A negative
     * value under a fractional exponent gives NaN.
     */
    private static double[] rootWeightedSum (double[] values) {
        double sum = 0.0;
        final double n = values.length;
        for (int i = 0; i < values.length; i++) sum = sum + Math.pow(values[i], (i+1)/n);
        return new double[]{sum};
    }
    /**
     * Moves each value one place left and puts 0.0 at the end: [1,2,3] gives [2,3,0]. The array
     * needs at least one element.
     */
    private static double[] shiftLeft (double[] values) {
        final int n = values.length;
        final double[] k = new double[n];
        k[n-1] = 0.0;
        for (int i = 1; i < n; i++)
            k[i-1] = values[i];
        return k;
    }
    /**
     * Produces 1-based positions [1..n]; only the length of the input is used.
     */
    private static double[] sequence (double[] values) {
        final double[] k = new double[values.length];
        for (int i = 0; i < values.length; i++)
            k[i] = i+1;
        return k;
    }
    /**
     * Averages each value with its predecessor, and the first slot is 0: [2,4,8] gives [0,3,6].
     */
    private static double[] smooth (double[] values) {
        final double[] k = new double[values.length];
        k[0] = 0.0;
        for (int i = 1; i < values.length; i++)
            k[i] = (values[i] + values[i-1]) / 2.0;
        return k;
    }
    /**
     * Differences from the predecessor, with 0 first: [2,4,8] gives [0,2,4].
     */
    private static double[] difference (double[] values) {
        final double[] k = new double[values.length];
        k[0] = 0.0;
        for (int i = 1; i < values.length; i++)
            k[i] = values[i] - values[i-1];
        return k;
    }
    /**
     * The start is clamped into 0..n-1 and the length capped at n. If start+len runs past the end,
     * start is pulled back so the window still fits: n=5, start 4, len 3 becomes start 2 and
     * returns x[2..4]. A non-positive length returns x itself.
     */
    private static double[] window (double[] x, double[] y, double[] z) {
        final int n = x.length;
        int start = clampInt((int) y[0], 0, n-1);
        int len = Math.min((int) z[0], n);
        if (start+len > n) start = n-len;
        if (start < 0 || len <= 0) return x;
        final double[] a = new double[len];
        for (int i = 0; i < len; i++)
            a[i] = x[start+i];
        return a;
    }
    /**
     * Flags each element that equals its predecessor; the first flag is always 0. The increase and
     * decrease methods below follow the same pattern with > and <.
     */
    private static double[] steady (double[] values) {
        final double[] k = new double[values.length];
        k[0] = 0.0;
        for (int i = 1; i < values.length; i++)
            k[i] = DiscoveryParser.booleanToDouble(values[i] == values[i-1]);
        return k;
    }
    private static double[] increase (double[] values) {
        final double[] k = new double[values.length];
        k[0] = 0.0;
        for (int i = 1; i < values.length; i++)
            k[i] = DiscoveryParser.booleanToDouble(values[i] > values[i-1]);
        return k;
    }
    private static double[] decrease (double[] values) {
        final double[] k = new double[values.length];
        k[0] = 0.0;
        for (int i = 1; i < values.length; i++)
            k[i] = DiscoveryParser.booleanToDouble(values[i] < values[i-1]);
        return k;
    }
    /**
     * Each element is booleanToDouble of whether that value equals 0.0.
     */
    private static double[] inverse (double[] values) {
        final double[] k = new double[values.length];
        for (int i = 0; i < values.length; i++)
            k[i] = DiscoveryParser.booleanToDouble(values[i] == 0.0);
        return k;
    }
    /**
     * Finds the mode by counting runs in a sorted copy, leaving the input untouched. Because a run
     * must strictly exceed the best count, ties go to the smallest value: [3,1,3,1] gives 1. An
     * empty array gives 0.0.
     */
    private static double[] popular (double[] values) {
        final double[] sorted = values.clone(); Arrays.sort(sorted);
        double mode = 0.0; double mode_count = 0.0;
        double current = 0.0; double current_count = 0.0;
        for (int i = 0; i < sorted.length; i++) {
            if (current_count == 0.0 || sorted[i] == current) {
                current = sorted[i]; current_count++;
            }
            else {
                if (current_count > mode_count) {
                    mode = current; mode_count = current_count;
                }
                current = sorted[i]; current_count = 1.0;
            }
        }
        // The last run is never closed inside the loop, so it is compared here.
        if (current_count > mode_count) {
            mode = current;
        }
        final double[] k = new double[1];
        k[0] = mode;
        return k;
    }
    private static double[] fft (double[] values) {
        // Zero-pads the input to the next power of two, as this transformer requires: five values
        // become eight, and a single value stays at one. Each output is the magnitude of a complex
        // coefficient.
        final Complex[] result = new FastFourierTransformer().transform (Arrays.copyOf (values, (int) Math.pow(2.0, Math.ceil(Math.log(values.length) / Math.log(2.0)))));
        final double[] k = new double[result.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = result[i].abs();
        }
        return k;
    }
    /**
     * Rescales linearly so the smallest value maps to 0 and the largest to 1: [2,4,6] gives
     * [0,0.5,1].
     */
    private static double[] normalize (double[] x) {
        double lo = Double.POSITIVE_INFINITY; double hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < x.length; i++) {
            lo = Math.min (lo, x[i]);
            hi = Math.max (hi, x[i]);
        }
        final double min = 0.0; final double max = 1.0;
        // Equal values have no range; they all map to min.
        final double scaleDiv = hi > lo ? 1.0 / (hi-lo) : 0.0;
        final double scaleMul = (max-min);
        final double[] k = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            k[i] = min + ((x[i]-lo) * scaleDiv) * scaleMul;
        }
        return k;
    }
}
