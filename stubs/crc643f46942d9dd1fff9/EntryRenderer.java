// Stand-in for Xamarin.Forms' Java peer EntryRenderer (Xamarin.Forms is not in this repository):
// a renderer view, with the constructors its subclasses call.
package crc643f46942d9dd1fff9;

public class EntryRenderer
	extends ViewRenderer_2
{
	public EntryRenderer (android.content.Context context)
	{
		super (context);
	}

	public EntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public EntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
