/*
 * Inflates pop_in directly into a parent and binds its five views with the parent itself as the
 * root, because a merge layout has no root view of its own.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;

/**
 * Holds the views of pop_in, a merge layout inflated into its parent: image, title, message and two buttons.
 */
public final class PopInBinding implements ViewBinding {
    @NonNull
    private final ViewGroup rootView;
    @NonNull
    public final ImageView image;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView message;
    @NonNull
    public final Button primaryButton;
    @NonNull
    public final Button secondaryButton;

    private PopInBinding(@NonNull ViewGroup rootView, @NonNull ImageView image, @NonNull TextView title, @NonNull TextView message, @NonNull Button primaryButton, @NonNull Button secondaryButton) {
        this.rootView = rootView;
        this.image = image;
        this.title = title;
        this.message = message;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    @NonNull
    public ViewGroup getRoot() {
        return rootView;
    }

    /**
     * The two-argument inflate attaches to the parent, which a merge layout requires, so callers
     * get no attachToParent choice here.
     */
    @NonNull
    public static PopInBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        inflater.inflate(R.layout.pop_in, parent);
        // The views are looked up under the whole parent, including any children it already had.
        return bind(parent);
    }

    @NonNull
    public static PopInBinding bind(@NonNull View rootView) {
        // Unlike the other bindings, the root may be any ViewGroup, so there is no cast to a
        // specific layout class.
        return new PopInBinding((ViewGroup) rootView,
                rootView.findViewById(R.id.image),
                rootView.findViewById(R.id.title),
                rootView.findViewById(R.id.message),
                rootView.findViewById(R.id.primaryButton),
                rootView.findViewById(R.id.secondaryButton));
    }
}
