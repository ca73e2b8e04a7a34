package discovery;

import java.util.HashMap;

/**
 * Infix operator characters to function names, the reverse of OperatorSymbols. Keys are boxed
 * Characters, not Strings.
 */
final class OperatorNames extends HashMap
{
	{
		this.put('+', "add");
		this.put('-', "sub");
		this.put('*', "mul");
		this.put('/', "div");
		this.put('%', "mod");
		this.put('^', "pow");
	}
}
