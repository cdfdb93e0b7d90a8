// Stand-in for Xamarin.Forms' Java peer ViewRenderer_2 (Xamarin.Forms is not in this repository):
// the view group that a Forms renderer puts on screen, with the constructors its subclasses call.
package crc643f46942d9dd1fff9;

public class ViewRenderer_2
	extends android.widget.FrameLayout
{
	public ViewRenderer_2 (android.content.Context context)
	{
		super (context);
	}

	public ViewRenderer_2 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ViewRenderer_2 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
