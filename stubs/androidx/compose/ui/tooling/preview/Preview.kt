// Stand-in for androidx.compose.ui:ui-tooling-preview (not served on Maven Central): the marker
// that shows a composable in the IDE's preview pane. It has no effect at run time.
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
annotation class Preview(
    val showBackground: Boolean = false,
    val widthDp: Int = -1,
)
