/*
 * Builds a name-to-operation lookup. Each time the map is constructed, the instance initializer
 * registers every Operation constant under its own lowercase name, so looking up a text name gives
 * the matching enum value and an unknown name gives null. The map is a raw HashMap, so values come
 * back as Object and callers must cast them to Operation.
 */
package discovery;

import java.util.HashMap;

final class FunctionTable extends HashMap
{
	{
		// Keys are spelled exactly like the Operation constant names. An enum constant added
		// without a put here has no name that resolves to it.
		this.put("add", Operation.add);
		this.put("sub", Operation.sub);
		this.put("mul", Operation.mul);
		this.put("div", Operation.div);
		this.put("mod", Operation.mod);
		this.put("pow", Operation.pow);
		this.put("abs", Operation.abs);
		this.put("sqrt", Operation.sqrt);
		this.put("log", Operation.log);
		this.put("ln", Operation.ln);
		this.put("sin", Operation.sin);
		this.put("cos", Operation.cos);
		this.put("tan", Operation.tan);
		this.put("exp", Operation.exp);
		this.put("sign", Operation.sign);
		this.put("round", Operation.round);
		this.put("floor", Operation.floor);
		this.put("ceil", Operation.ceil);
		this.put("trunc", Operation.trunc);
		this.put("min", Operation.min);
		this.put("max", Operation.max);
		this.put("sum", Operation.sum);
		this.put("mean", Operation.mean);
		this.put("std", Operation.std);
		this.put("variance", Operation.variance);
		this.put("delay", Operation.delay);
		this.put("count", Operation.count);
		this.put("index", Operation.index);
		this.put("item", Operation.item);
		this.put("last", Operation.last);
		this.put("interval", Operation.interval);
		this.put("gradient", Operation.gradient);
		this.put("smooth", Operation.smooth);
		this.put("window", Operation.window);
		this.put("equal", Operation.equal);
		this.put("bigger", Operation.bigger);
		this.put("smaller", Operation.smaller);
		this.put("inverse", Operation.inverse);
		this.put("ser1", Operation.ser1);
		this.put("ser2", Operation.ser2);
		this.put("ser3", Operation.ser3);
		this.put("ser4", Operation.ser4);
		this.put("shift", Operation.shift);
		this.put("steady", Operation.steady);
		this.put("increase", Operation.increase);
		this.put("decrease", Operation.decrease);
		this.put("lower", Operation.lower);
		this.put("higher", Operation.higher);
		this.put("popular", Operation.popular);
		this.put("fft", Operation.fft);
		this.put("norm", Operation.norm);
	}
}
