// Stand-in for Xamarin.Forms' Java peer FormsAppCompatActivity (Xamarin.Forms is not in this repository):
// an AppCompat activity with the constructors that the app's activities call.
package crc643f46942d9dd1fff9;

public class FormsAppCompatActivity
	extends androidx.appcompat.app.AppCompatActivity
{
	public FormsAppCompatActivity ()
	{
		super ();
	}

	public FormsAppCompatActivity (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
