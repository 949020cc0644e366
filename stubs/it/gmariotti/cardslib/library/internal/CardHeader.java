/*
 * Stand-in for cardslib's CardHeader, which no registry serves: a title and the layout that the
 * header is drawn from; setupInnerViewElements(View) binds the inflated layout.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    /** The header's title. */
    public String mTitle;
    public final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        // Drops the context, unlike cardslib's CardHeader, which keeps it.
        this.innerLayout = innerLayout;
    }

    /** Binds the inflated header layout. */
    public void setupInnerViewElements(View view) {
    }
}
