// Stand-in for Xamarin.Forms' Java peer WebViewRenderer (Xamarin.Forms is not in this repository):
// a renderer view, with the constructors its subclasses call.
package crc643f46942d9dd1fff9;

public class WebViewRenderer
	extends ViewRenderer_2
{
	public WebViewRenderer (android.content.Context context)
	{
		super (context);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
