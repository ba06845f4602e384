/*
 * Categories that previewKind assigns to a file to choose its preview.
 */
package jp.pelveno.caramel.preview

enum class PreviewKind { TEXT, IMAGE, PDF, VIDEO, AUDIO, HTML, SVG, UNSUPPORTED }
