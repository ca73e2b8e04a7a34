/*
 * Maps the six arithmetic operation names to their infix symbol characters, stored boxed.
 */
package discovery;

import java.util.HashMap;

final class OperatorSymbols extends HashMap
{
	{
		this.put("add", '+');
		this.put("sub", '-');
		this.put("mul", '*');
		this.put("div", '/');
		this.put("mod", '%');
		this.put("pow", '^');
	}
}
