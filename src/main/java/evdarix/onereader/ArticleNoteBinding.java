/*
 * Binds the views of the article_note layout: its LinearLayout root, which also serves as the note
 * layout, and the separator view found by id. inflate creates the layout and hands its root to
 * bind, which only casts and looks up views.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;

/**
 * Holds the views of article_note: a note with its side separator.
 */
public final class ArticleNoteBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout noteLayout;
    @NonNull
    public final View separator;

    private ArticleNoteBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout noteLayout, @NonNull View separator) {
        this.rootView = rootView;
        this.noteLayout = noteLayout;
        this.separator = separator;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArticleNoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that bind receives the layout's own root. The parent still
        // supplies layout params, and it must be non-null when attachToParent is true, for the
        // addView below.
        View root = inflater.inflate(R.layout.article_note, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArticleNoteBinding bind(@NonNull View rootView) {
        return new ArticleNoteBinding((LinearLayout) rootView,
                (LinearLayout) rootView,
                rootView.findViewById(R.id.separator));
    }
}
