/*
 * Stand-in for the Zendesk UI kit's renderer interface (the SDK is not served): a view that draws a
 * rendering, changed through an update of the current one.
 */
package zendesk.ui.android

interface Renderer<R> {
  fun render(renderingUpdate: (R) -> R)
}
