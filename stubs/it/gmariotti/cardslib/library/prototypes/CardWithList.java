/*
 * Stand-in for cardslib's CardWithList, which no registry serves: a card with a header and one row
 * per list object. w() builds the header (a()), sets the card up (b()) and builds the list (c());
 * each row is inflated from d() and bound through a(ListObject, View), and a tap on a row calls its
 * object's listener.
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

    protected abstract CardHeader a();

    protected abstract void b();

    protected abstract List<ListObject> c();

    public abstract View a(ListObject object, View view);

    public abstract int d();

    public void w() {
        header = a();
        b();
        items = c();
    }

    @Override
    public void addViews(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        parent.setElevation(shadow ? 4 * parent.getResources().getDisplayMetrics().density : 0);
        if (header != null) {
            View view = inflater.inflate(header.innerLayout, parent, false);
            header.a(view);
            parent.addView(view);
        }
        for (final ListObject item : items) {
            View row = a(item, inflater.inflate(d(), parent, false));
            final OnItemClickListener listener = item instanceof DefaultListObject ? ((DefaultListObject) item).listener : null;
            if (listener != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.a(item);
                    }
                });
            }
            parent.addView(row);
        }
    }

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void a(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card parent) {
        }

        /** Sets what a tap on the row does. */
        public void a(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
