/*
 * After each page finishes loading, injects a script that on every touch start walks up from the
 * touched element to the first horizontally scrollable ancestor and reports its scroll offset and
 * maximum to window.scrollableNode, or reports that none was found.
 */
package com.evdarix.mlks.module.feed.article

import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebViewClient: WebViewClient() {

    fun injectTouchHandler( webView: WebView?) {
        // scrollLeftMax is scrollWidth minus clientWidth, e.g. 900 - 300 = 600; the listener is
        // added in the capture phase.
        webView?.evaluateJavascript("""function onTouchStart (event) {
  if (event.targetTouches.length >= 1) { 
    var touch = event.targetTouches[0];
    if (touch.target) {
      var node = touch.target;
      while (node) {
        var scrollLeftMax = node.scrollWidth - node.clientWidth;
        if (scrollLeftMax > 0) {
          window.scrollableNode.onScrollableNodeTouched(node.scrollLeft, scrollLeftMax);
          break;
        }
        node = node.parentNode;
      }
      if (!node) {
        window.scrollableNode.onNotScrollableNodeTouched();
      }
    }
  }
}
window.addEventListener('touchstart', onTouchStart, true);""", null)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        injectTouchHandler(view)
    }
}
