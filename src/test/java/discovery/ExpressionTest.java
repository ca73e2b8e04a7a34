/*
 * Checks DiscoveryParser's expression trees in two ways: by rendering them back to infix text, and
 * by evaluating them on constants and on ';'-separated vectors bound as variables. Every test
 * parses with the instance's parser and binds values through the eval helper. It then compares the
 * resulting double arrays, either exactly or within a small tolerance. Rendering, the parser's
 * collected name lists, elementwise vector arithmetic and the aggregate functions are covered in
 * turn.
 */
package discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The expression parser and evaluator that every generated feature goes through. */
public class ExpressionTest {

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a fresh
     * parser and fresh name lists.
     */
    private final DiscoveryParser parser = new DiscoveryParser();

    /**
     * Variables come as name/value pairs, so the count must be even; a value is text such as
     * "1;2;3" or "[1,2,3]", which setVariable interprets.
     */
    private double[] eval(String text, String... variables) {
        Expression e = parser.parseExpression(text);
        for (int i = 0; i < variables.length; i += 2) {
            e.setVariable(variables[i], variables[i + 1]);
        }
        // evaluate yields null when a variable was never set, and the asserts compare that null
        // directly.
        return e.evaluate();
    }

    @Test
    public void infixAndPrefixFormsParseToTheSameTree() {
        // The prefix names div, pow and add render as the infix operators '/', '^' and '+'.
        Expression prefix = parser.parseExpression("div(pow(add(A, B), 2), C)");
        assertEquals("(((A+B)^2)/C)", prefix.render());
        assertEquals("(((A+B)^2)/C)", parser.parseExpression("(((A+B)^2)/C)").render());
        // After both parses, each variable appears once, in first-seen order, and the functions
        // appear outermost first.
        assertEquals("[A, B, C]", parser.variableNames.toString());
        assertEquals("[div, pow, add]", parser.functionNames.toString());
        // With A=2, B=3 and C=5, the result is (2+3)^2/5 = 25/5 = 5.
        assertArrayEquals(new double[] { 5 }, eval("(((A+B)^2)/C)", "A", "2", "B", "3", "C", "5"), 0);
        assertArrayEquals(new double[] { 2 }, eval("(7%5)"), 0);
        // (6-8)*(1/2) = -2*0.5 = -1, so division here is floating point, not integer.
        assertArrayEquals(new double[] { -1 }, eval("((6-8)*(1/2))"), 0);
        // negative constants are parenthesized when rendered
        assertEquals("(a-(-3))", parser.parseExpression("sub(a,-3)").render());
        // Spaces inside the argument list do not survive rendering.
        assertEquals("abs(x)", parser.parseExpression("abs( x )").render());
        assertEquals("window(x,1,2)", parser.parseExpression("window(x,1,2)").render());
        // a variable that was never set evaluates to null
        assertNull(eval("y"));
        // an unknown function passes its first argument through
        assertArrayEquals(new double[] { 4 }, eval("nosuch(4,5)"), 0);
    }

    @Test
    public void vectorsCombineElementwiseRepeatingTheShorterLastValue() {
        // A scalar meets each element of the vector: 1+10, 2+10 and 3+10.
        assertArrayEquals(new double[] { 11, 12, 13 }, eval("add(x,10)", "x", "1;2;3"), 0);
        // Both an inline "5;2;4" constant and a bracketed "[1,2,3]" value act as vectors: 5+1, 2+2
        // and 4+3.
        assertArrayEquals(new double[] { 6, 4, 7 }, eval("add(5;2;4,x)", "x", "[1,2,3]"), 0);
        // y has only two values, so its last value 3 is reused for the third element: 1*4, 2*3,
        // 3*3.
        assertArrayEquals(new double[] { 4, 6, 9 }, eval("mul(x,y)", "x", "1;2;3", "y", "4;3"), 0);
        // Comparisons yield 1 or 0 per element: 5>4 holds, while 1>3 and 2>2 do not.
        assertArrayEquals(new double[] { 1, 0, 0 }, eval("bigger(x,y)", "x", "5;1;2", "y", "4;3;2"), 0);
        assertArrayEquals(new double[] { 0, 0, 1 }, eval("equal(x,y)", "x", "5;1;2", "y", "4;3;2"), 0);
        assertArrayEquals(new double[] { 1, -1, 0 }, eval("sign(x)", "x", "3;-2;0"), 0);
        // a value list with any other character is a variable name, not a constant
        assertNull(DiscoveryParser.parseValues("1; 2"));
    }

    @Test
    public void aggregatesReduceOrTransformAVector() {
        String[] x = { "x", "2;4;8;4" };
        assertArrayEquals(new double[] { 18 }, eval("sum(x)", x), 0);
        assertArrayEquals(new double[] { 4.5 }, eval("mean(x)", x), 0);
        // The mean is 4.5. The squared deviations 6.25+0.25+12.25+0.25 sum to 19, and dividing by
        // n-1=3 gives the sample variance 6.333.
        assertArrayEquals(new double[] { Math.sqrt(6.333333333333333) }, eval("std(x)", x), 1e-12);
        assertArrayEquals(new double[] { 2 }, eval("lower(x)", x), 0);
        assertArrayEquals(new double[] { 8 }, eval("higher(x)", x), 0);
        // Each value is weighted by its 1-based position, 1*2+2*4+3*8+4*4; ser3 weights by the
        // square of the position instead, 1*2+4*4+9*8+16*4.
        assertArrayEquals(new double[] { 2 + 8 + 24 + 16 }, eval("ser2(x)", x), 0);
        assertArrayEquals(new double[] { 2 + 16 + 72 + 64 }, eval("ser3(x)", x), 0);
        // Each value minus the one before it, with 0 in the first slot: 4-2, 8-4, 4-8.
        assertArrayEquals(new double[] { 0, 2, 4, -4 }, eval("interval(x)", x), 0);
        // 0 in the first slot, then the mean of each adjacent pair: (2+4)/2, (4+8)/2, (8+4)/2.
        assertArrayEquals(new double[] { 0, 3, 6, 6 }, eval("smooth(x)", x), 0);
        assertArrayEquals(new double[] { 4, 8, 4, 0 }, eval("shift(x)", x), 0);
        assertArrayEquals(new double[] { 0, 1, 1, 0 }, eval("increase(x)", x), 0);
        assertArrayEquals(new double[] { 4 }, eval("popular(x)", x), 0);
        // (x-min)/(max-min) with min 2 and max 8 gives 0, 2/6, 6/6, 2/6; a constant vector yields
        // zeros instead of dividing by zero.
        assertArrayEquals(new double[] { 0, 1 / 3.0, 1, 1 / 3.0 }, eval("norm(x)", x), 1e-12);
        assertArrayEquals(new double[] { 0, 0 }, eval("norm(x)", "x", "3;3"), 0);
        // These are the DFT magnitudes of 2,4,8,4: |18|, |-6|, |2| and |-6|.
        assertArrayEquals(new double[] { 18, 6, 2, 6 }, eval("fft(x)", x), 1e-9);
        assertArrayEquals(new double[] { 8, 4 }, eval("last(x,2)", x), 0);
        // Drops the first two values and pads the end with zeros, keeping the length at four.
        assertArrayEquals(new double[] { 8, 4, 0, 0 }, eval("delay(x,2)", x), 0);
        assertArrayEquals(new double[] { 2 }, eval("count(x,4)", x), 0);
        // An index beyond the end yields the last element; a window starting past the end likewise
        // yields the final two values.
        assertArrayEquals(new double[] { 4 }, eval("item(x,10)", x), 0);
        assertArrayEquals(new double[] { 4, 8 }, eval("window(x,1,2)", x), 0);
        assertArrayEquals(new double[] { 8, 4 }, eval("window(x,9,2)", x), 0);
    }
}
