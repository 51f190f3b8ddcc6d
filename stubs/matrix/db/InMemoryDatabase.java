// Stand-in for the platform's database (no class of the platform): one in-memory store, empty at start, that the
// database stand-ins in stubs/ read (DomainObject, ExpandPrimitives, NavigationPrimitives, PPR context management,
// attribute access). A test or a run fills it with the plain calls below, and clear() empties it.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InMemoryDatabase {
	/** An instance: a link of a type from a parent reference to a child reference. */
	public static final class Instance {
		public final String id;
		public final String type;
		public final String from;
		public final String to;

		Instance(String id, String type, String from, String to) {
			this.id = id;
			this.type = type;
			this.from = from;
			this.to = to;
		}
	}

	private static final Map<String, String> TYPES = new HashMap<>();
	private static final Set<String> RESOURCES = new HashSet<>();
	private static final List<Instance> INSTANCES = new ArrayList<>();
	private static final Map<String, Map<String, String>> ATTRIBUTES = new HashMap<>();
	private static final Map<String, List<String>> ATTACHED_MBOMS = new HashMap<>();
	private static final Map<String, List<String>> ATTACHED_PROCESSES = new HashMap<>();
	private static final Map<List<String>, String> FILTERS = new HashMap<>();
	private static final Map<String, List<String>> SCOPES = new HashMap<>();

	private InMemoryDatabase() {
	}

	public static void clear() {
		TYPES.clear();
		RESOURCES.clear();
		INSTANCES.clear();
		ATTRIBUTES.clear();
		ATTACHED_MBOMS.clear();
		ATTACHED_PROCESSES.clear();
		FILTERS.clear();
		SCOPES.clear();
	}

	/** An object (a reference, a PPR context, a filter...) and whether it is a Resource. */
	public static void addObject(String id, String type, boolean resource) {
		TYPES.put(id, type);
		if (resource) {
			RESOURCES.add(id);
		}
	}

	public static void addInstance(String id, String type, String from, String to) {
		INSTANCES.add(new Instance(id, type, from, to));
	}

	public static void attachMBOM(String ppr, String root) {
		ATTACHED_MBOMS.computeIfAbsent(ppr, p -> new ArrayList<>()).add(root);
	}

	public static void attachProcess(String ppr, String root) {
		ATTACHED_PROCESSES.computeIfAbsent(ppr, p -> new ArrayList<>()).add(root);
	}

	/** The filter that a PPR context links to one of its roots. */
	public static void attachFilter(String ppr, String root, String filter) {
		FILTERS.put(List.of(ppr, root), filter);
	}

	public static void setAttribute(String id, String name, String value) {
		ATTRIBUTES.computeIfAbsent(id, i -> new HashMap<>()).put(name, value);
	}

	/** A scope link from a manufacturing item reference to a product root. */
	public static void addScope(String mfgItemRef, String productRoot) {
		SCOPES.computeIfAbsent(mfgItemRef, m -> new ArrayList<>()).add(productRoot);
	}

	public static String type(String id) {
		return TYPES.get(id);
	}

	public static boolean isResource(String id) {
		return RESOURCES.contains(id);
	}

	public static List<Instance> instances() {
		return INSTANCES;
	}

	public static String attribute(String id, String name) {
		return ATTRIBUTES.getOrDefault(id, Map.of()).get(name);
	}

	public static List<String> attachedMBOMs(String ppr) {
		return ATTACHED_MBOMS.getOrDefault(ppr, List.of());
	}

	public static List<String> attachedProcesses(String ppr) {
		return ATTACHED_PROCESSES.getOrDefault(ppr, List.of());
	}

	public static String filter(String ppr, String root) {
		return FILTERS.get(List.of(ppr, root));
	}

	public static List<String> scopes(String mfgItemRef) {
		return SCOPES.getOrDefault(mfgItemRef, List.of());
	}
}
