// Stand-in for the Mono for Android runtime's TypeManager (the managed runtime is not in this repository):
// Activate records each Java peer that asks for its managed peer, with the managed type, the signature
// of the managed constructor and the arguments, instead of creating a managed object.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager
{
	/** One Activate call. */
	public static final class Activation
	{
		public final String managedType;
		public final String signature;
		public final Object instance;
		public final Object[] arguments;

		Activation (String managedType, String signature, Object instance, Object[] arguments)
		{
			this.managedType = managedType;
			this.signature = signature;
			this.instance = instance;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> sActivations = new ArrayList<> ();

	public static synchronized void Activate (String managedType, String signature, Object instance, Object[] arguments)
	{
		sActivations.add (new Activation (managedType, signature, instance, arguments));
	}

	/** The newest activation of the given peer object, or null. */
	public static synchronized Activation find (Object instance)
	{
		for (int i = sActivations.size () - 1; i >= 0; i--)
			if (sActivations.get (i).instance == instance)
				return sActivations.get (i);
		return null;
	}
}
