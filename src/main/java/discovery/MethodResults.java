package discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Level of hierarchical results in statistical comparisons.
 */
public final class MethodResults {

	/** Name of these results. */
	public String name = null;
	/** Array of names of methods to be collected and compared. */
	public String[] methods = null;
	/** Map of method names to accumulators with the current results of each method. */
	public Map<String, Accumulator> primaryResults = null;
	/** Map of method names to accumulators with secondary results of each method. */
	public Map<String, Accumulator> secondaryResults = null;
	/** History of result sets, one map of method names to accumulators per entry. */
	public ArrayList<Map<String, Accumulator>> history = null;

	/** Creates the results for the given name and methods, initializing all components. */
	public MethodResults(String name, String[] methods) {
		initialize(name, methods);
	}

	private void initialize(String name, String[] methods) {
		this.name = name;
		// The clone keeps later changes to the caller's array out of this instance.
		this.methods = methods.clone();
		primaryResults = new HashMap<String, Accumulator>();
		secondaryResults = new HashMap<String, Accumulator>();
		history = new ArrayList<Map<String, Accumulator>>();
		// Each map gets its own Accumulator per method name. A duplicated name ends up with a
		// single entry.
		for (String method : this.methods) {
			primaryResults.put(method, new Accumulator());
			secondaryResults.put(method, new Accumulator());
		}
	}

	/**
	 * Adds a new set of results to the current history (and returns it too), for all methods of the same group. The current results are not erased.
	 */
	public final Map<String, Accumulator> newHistoryEntry() {
		Map<String, Accumulator> entry = new HashMap<String, Accumulator>();
		// The entry is added to history before it is filled, and the returned map is that same
		// object, so updates through it show in history.
		history.add(entry);
		for (String method : methods) {
			entry.put(method, new Accumulator());
		}
		return entry;
	}

}
