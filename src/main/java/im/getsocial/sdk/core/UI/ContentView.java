/*
 * A FrameLayout with only the Context constructor, so it cannot be inflated from layout XML.
 */
package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The base of the SDK's content views.
 */
public class ContentView extends FrameLayout {

    public ContentView(Context context) {
        super(context);
    }
}
