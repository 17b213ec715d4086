// Stand-in for Realm's android-adapters (io.realm.RealmRecyclerViewAdapter): a RecyclerView adapter
// over a RealmResults or RealmList; with autoUpdate it redraws after each change of RealmResults
// data while attached to a RecyclerView.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final boolean autoUpdate;
    private OrderedRealmCollection<T> adapterData;
    private boolean attached;
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached = false;
        listen(adapterData, false);
    }

    @SuppressWarnings("unchecked")
    private void listen(OrderedRealmCollection<T> data, boolean add) {
        if (autoUpdate && data instanceof RealmResults && data.isValid()) {
            if (add) {
                ((RealmResults<T>) data).addChangeListener(listener);
            } else {
                ((RealmResults<T>) data).removeChangeListener(listener);
            }
        }
    }

    @Override
    public int getItemCount() {
        return adapterData != null && adapterData.isValid() ? adapterData.size() : 0;
    }

    /** Rows shown before the adapter data; redraws here cover every row, so none are shifted. */
    public int dataOffset() {
        return 0;
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (attached) {
            listen(adapterData, false);
            listen(data, true);
        }
        adapterData = data;
        notifyDataSetChanged();
    }
}
