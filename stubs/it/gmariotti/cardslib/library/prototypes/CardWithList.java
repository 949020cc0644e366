/*
 * Stand-in for cardslib's CardWithList, which no registry serves: a card with a header and one row
 * per list object. init() builds the header (initCardHeader()), sets the card up (initCard()) and
 * builds the list (initChildren()); each row is inflated from getChildLayoutId() and bound through
 * setupChildView(ListObject, View), and a tap on a row calls its object's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> items;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject object, View view);

    public abstract int getChildLayoutId();

    public void init() {
        header = initCardHeader();
        initCard();
        items = initChildren();
    }

    @Override
    public void addViews(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        parent.setElevation(shadow ? 4 * parent.getResources().getDisplayMetrics().density : 0);
        if (header != null) {
            View view = inflater.inflate(header.innerLayout, parent, false);
            header.setupInnerViewElements(view);
            parent.addView(view);
        }
        for (final ListObject item : items) {
            View row = setupChildView(item, inflater.inflate(getChildLayoutId(), parent, false));
            final OnItemClickListener listener = item instanceof DefaultListObject ? ((DefaultListObject) item).listener : null;
            if (listener != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(item);
                    }
                });
            }
            parent.addView(row);
        }
    }

    public interface ListObject {
    }

    public interface OnItemClickListener {
        /**
         * Gets only the row's object here, whereas cardslib's listener also gets the list view,
         * the row view and the row's position.
         */
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * The parent card is ignored here, unlike cardslib, which keeps it as the object's parent
         * card.
         */
        public DefaultListObject(Card parent) {
        }

        /** Sets what a tap on the row does. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
