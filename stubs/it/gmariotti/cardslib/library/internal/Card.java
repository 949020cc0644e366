/*
 * Stand-in for cardslib's Card, which no registry serves: only the members that the forum screens
 * call. A card knows its context and whether it casts a shadow, and adds its views to the
 * CardViewNative that shows it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public class Card {
    /** The context that the card was made with. */
    protected Context mContext;
    protected boolean shadow = true;

    public Card(Context context) {
        mContext = context;
    }

    /** Sets whether the card casts a shadow. */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    /** Adds the card's views to the view that shows it. */
    public void addViews(ViewGroup parent) {
    }
}
