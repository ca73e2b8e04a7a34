/*
 * Names the four kinds of token: constant, operator, function and variable.
 */
package discovery;

public enum TokenType
{
	CONSTANT, OPERATOR, FUNCTION, VARIABLE;
}
