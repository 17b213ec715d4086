package evdarix.onereader;

/**
 * The log tag of the reader's list rows, read as a field or through {@link #tag()}.
 */
public final class LogTags {

    public static final String tag = "OneReader";

    private LogTags() {
    }

    public static String tag() {
        return tag;
    }
}
