package evdarix.onereader;

import androidx.annotation.NonNull;

import com.evdarix.onereader.data.DisplayMode;

/**
 * A row of the reader's lists (summary articles, rubrics, article pages): every row is drawn in
 * the display mode it carries.
 */
public abstract class ListItem {

    @NonNull
    private DisplayMode displayMode = DisplayMode.AUTO;

    @NonNull
    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(@NonNull DisplayMode displayMode) {
        this.displayMode = displayMode;
    }
}
