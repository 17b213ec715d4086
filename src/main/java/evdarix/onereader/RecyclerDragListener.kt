package evdarix.onereader

/**
 * The drag listener of a zoomable view inside a RecyclerView (the slideshow's images, the article
 * pager's adverts): the page cell's [PageSwipeHandler], which lets the list page only when the
 * zoomed image is at its edge.
 */
internal typealias RecyclerDragListener = PageSwipeHandler
