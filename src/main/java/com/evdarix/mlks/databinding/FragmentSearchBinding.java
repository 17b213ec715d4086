/*
 * Inflates or binds fragment_search, exposing its LinearLayout root, the search bar container with
 * its EditText, and the RecyclerView. inflate always passes through bind, which finds the three
 * views in order and stops at the first absent one.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.mlks.R;

/**
 * Holds the views of fragment_search: the search bar with its text field, and the list of titles.
 */
public final class FragmentSearchBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final FrameLayout searchConstraint;
    @NonNull
    public final EditText editText;
    @NonNull
    public final RecyclerView recyclerView;

    private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout searchConstraint, @NonNull EditText editText, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.searchConstraint = searchConstraint;
        this.editText = editText;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * There is no single-argument overload here, so every caller names the parent and whether to
     * attach.
     */
    @NonNull
    public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the inflater from attaching, so inflate returns the fragment_search root
        // itself and the manual addView decides attachment.
        View root = inflater.inflate(R.layout.fragment_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSearchBinding bind(@NonNull View rootView) {
        // Order matters for the error: searchConstraint is checked first, then editText, then
        // recyclerView, and id tracks whichever was tried last.
        int id = R.id.searchConstraint;
        FrameLayout searchConstraint = ViewBindings.findChildViewById(rootView, id);
        if (searchConstraint != null) {
            id = R.id.editText;
            EditText editText = ViewBindings.findChildViewById(rootView, id);
            if (editText != null) {
                id = R.id.recyclerView;
                RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    return new FragmentSearchBinding((LinearLayout) rootView, searchConstraint, editText, recyclerView);
                }
            }
        }
        // The name is resolved from the id that failed, for example the recyclerView id when the
        // first two views were found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
