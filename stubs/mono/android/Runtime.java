// Stand-in for the Mono for Android runtime's Runtime (the managed runtime is not in this repository):
// register records each Java peer's managed type, its Java class and the list of methods that the
// managed side would bind, so that a run can show which peers came up.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Runtime
{
	/** One register call: the assembly-qualified managed type, the Java peer class and its method list. */
	public static final class Registration
	{
		public final String managedType;
		public final Class<?> javaClass;
		public final String methods;

		Registration (String managedType, Class<?> javaClass, String methods)
		{
			this.managedType = managedType;
			this.javaClass = javaClass;
			this.methods = methods;
		}
	}

	private static final List<Registration> sRegistrations = new ArrayList<> ();

	public static synchronized void register (String managedType, Class<?> javaClass, String methods)
	{
		sRegistrations.add (new Registration (managedType, javaClass, methods));
	}

	/** The registrations made so far, oldest first. */
	public static synchronized List<Registration> getRegistrations ()
	{
		return Collections.unmodifiableList (new ArrayList<> (sRegistrations));
	}

	/** The registration of the given managed type, or null. */
	public static synchronized Registration find (String managedType)
	{
		for (Registration r : sRegistrations)
			if (r.managedType.equals (managedType))
				return r;
		return null;
	}
}
