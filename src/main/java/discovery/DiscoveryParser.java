/*
 * Parses expression strings and converts between numbers and text. parseExpression empties the
 * parser's four shared containers and then builds an Expression from the raw input, so nothing
 * from an earlier parse is left in them. parseValues reads numbers separated by commas or
 * semicolons, with or without brackets. formatBracketed and formatSemicolon write numbers back out
 * as text. main parses sample expressions, sets variables as strings and prints the rendered form
 * next to the evaluated result.
 */
package discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Expression parser and evaluator.
 * Parses function-call and infix expressions over variables, constants and
 * value lists into an expression tree that can be rendered back to string
 * form and evaluated with variable substitution.
 */
public class DiscoveryParser {

    /**
     * All parser instances share these three static maps, and the Map type leaves them open to
     * modification.
     */
    public static final Map operatorNames = new OperatorNames();
    public static final Map operatorSymbols = new OperatorSymbols();
    public static final Map operations = new FunctionTable();

    /**
     * An instance holds only the four containers, which start empty and are cleared again by each
     * parseExpression call.
     */
    public DiscoveryParser() {
        valuesByName = new HashMap();
        variableNames = new ArrayList();
        functionNames = new ArrayList();
        constantNames = new ArrayList();
    }

    /**
     * Each case sets variables as a single value, a semicolon list or a bracketed list before
     * evaluating; T5 sets no variables and only renders.
     */
    public static void main(String args[]) {
        DiscoveryParser parser = new DiscoveryParser();
        Expression e = parser.parseExpression("mul(add(5,A),sub(10,B))");
        System.out.println("T1: variables=" + joinList(parser.variableNames, ","));
        System.out.println("T1: functions=" + joinList(parser.functionNames, ","));
        System.out.println("T1: consts=" + joinList(parser.constantNames, ","));
        e.setVariable("A", "5");
        e.setVariable("B", "6");
        double y1[] = e.evaluate();
        System.out.println("T1: y=" + e.render() + " =" + formatSemicolon(y1));

        e = parser.parseExpression("add(5;2;4,A)");
        e.setVariable("A", "1;2;3");
        double y2[] = e.evaluate();
        System.out.println("T2: y=" + e.render() + " =" + formatSemicolon(y2));

        e = parser.parseExpression("add( sign([5,-2,4]), A )");
        e.setVariable("A", "[2,4,6]");
        double y3[] = e.evaluate();
        System.out.println("T3: y=" + e.render() + " =" + formatBracketed(y3));

        e = parser.parseExpression("add( -4, 3 )");
        double y4[] = e.evaluate();
        System.out.println("T4: y=" + e.render() + " =" + formatSemicolon(y4));

        e = parser.parseExpression("div(mod(a,3),6)");
        System.out.println("T5: y=" + e.render());

        e = parser.parseExpression("(((A+B)^2)/C)");
        e.setVariable("A", "2");
        e.setVariable("B", "3");
        e.setVariable("C", "5");
        double y6[] = e.evaluate();
        System.out.println("T6: y=" + e.render() + " =" + formatSemicolon(y6));

        e = parser.parseExpression("(((-3+6)^2)/-9)");
        double y7[] = e.evaluate();
        System.out.println("T7: y=" + e.render() + " =" + formatSemicolon(y7));

        e = parser.parseExpression("((((-3)+6)^2)/(-9))");
        double y8[] = e.evaluate();
        System.out.println("T8: y=" + e.render() + " =" + formatSemicolon(y8));
    }

    /**
     * Scans one character at a time: digits, '.' and '-' extend the current token, ',' or ';' ends
     * it, and brackets are skipped. Any other character, a space included, makes the call return
     * null, so "[5,-2,4]" gives {5,-2,4} while "5; 2" gives null. A token such as 5-2 reaches
     * Double.parseDouble and throws NumberFormatException.
     */
    public static double[] parseValues(String str) {
        char chars[] = str.toCharArray();
        ArrayList parts = new ArrayList();
        StringBuilder current = new StringBuilder();
        for (char c : chars) {
            boolean isDigit = (c >= '0' && c <= '9') || c == '.' || c == '-';
            boolean isSep = c == ',' || c == ';';
            boolean isBracket = c == '[' || c == ']';
            if (!isDigit && !isSep && !isBracket) {
                return null;
            }
            if (isDigit) {
                current.append(c);
            } else if (isSep && current.length() > 0) {
                parts.add(current.toString());
                current.setLength(0);
            }
        }
        // Flushes the last token, which has no separator after it.
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        double result[] = new double[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = Double.parseDouble((String) parts.get(i));
        }
        return result;
    }

    public static String formatBracketed(double values[]) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (double v : values) {
            // sb already holds '[', so a length above 1 means a value has been written and a comma
            // is due.
            if (sb.length() > 1) {
                sb.append(",");
            }
            // Whole numbers print without a fraction, so 4.0 prints as 4 and 2.5 stays 2.5. Values
            // outside int range fail the test, because the cast clamps them, and print in double
            // form.
            if (v - (int) v == 0.0) {
                sb.append((int) v);
            } else {
                sb.append(v);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Uses the same number formatting, joined by ';' with no brackets, so {1,2.5} becomes "1;2.5".
     */
    public static String formatSemicolon(double values[]) {
        StringBuilder sb = new StringBuilder();
        for (double v : values) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            if (v - (int) v == 0.0) {
                sb.append((int) v);
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    /**
     * Clearing first ensures the containers hold nothing from an earlier parse when the new
     * Expression is constructed.
     */
    public final Expression parseExpression(String input) {
        valuesByName.clear();
        variableNames.clear();
        functionNames.clear();
        constantNames.clear();
        return new Expression(this, null, input);
    }

    /**
     * Each element is cast to String while iterating, so a non-String element throws
     * ClassCastException.
     */
    private static String joinList(ArrayList list, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String s : (ArrayList<String>) list) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    static double booleanToDouble(boolean value) {
        if (value) {
            return 1.0;
        }
        return 0.0;
    }

    /**
     * These fields are public and mutable; parseExpression empties all four at the start of each
     * parse.
     */
    public Map valuesByName;
    public ArrayList variableNames;
    public ArrayList functionNames;
    public ArrayList constantNames;
}
