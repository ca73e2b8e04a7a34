/*
 * Lists every operation that FunctionTable can resolve a name to; only the six arithmetic ones
 * also have symbols in OperatorSymbols.
 */
package discovery;

public enum Operation
{
	add, sub, mul, div, mod, pow, abs, sqrt, log, ln, sin, cos, tan, exp, sign, round, floor, ceil, trunc, min, max, sum, mean, std, variance, delay, count, index, item, last, interval, gradient, smooth, window, equal, bigger, smaller, inverse, ser1, ser2, ser3, ser4, shift, steady, increase, decrease, popular, fft, norm, lower, higher;
}
