/*
 * Keeps one ImageView in a static field, set and read through static methods that ignore their
 * Context argument.
 */
package hk.obvotix.grandproperty;

import android.content.Context;
import android.widget.ImageView;

public class PropListImage {
	private static ImageView imageview;
	
	public static ImageView getImageView(Context context) {
		return imageview;
	}	
	
	public static void setImageView(Context context, ImageView imageview) {
		PropListImage.imageview = imageview;
	}	
}
