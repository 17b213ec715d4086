/*
 * Binds the articles_page_web layout: a FrameLayout root holding the OrWebView with id webView.
 * inflate builds the layout and passes its root to bind, which casts the root and looks up the web
 * view once.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;
import com.evdarix.onereader.feature.base.view.OrWebView;

/**
 * Holds the views of articles_page_web: a web article page.
 */
public final class ArticlesPageWebBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final OrWebView webView;

    private ArticlesPageWebBinding(@NonNull FrameLayout rootView, @NonNull OrWebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArticlesPageWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that bind gets the layout root. The parent gives layout params,
        // and it must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.articles_page_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArticlesPageWebBinding bind(@NonNull View rootView) {
        return new ArticlesPageWebBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.webView));
    }
}
