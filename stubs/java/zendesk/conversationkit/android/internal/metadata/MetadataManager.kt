/*
 * Stand-in for the Zendesk conversation kit's metadata manager (the SDK is not served): the
 * metadata that conversations should carry.
 */
package zendesk.conversationkit.android.internal.metadata

class MetadataManager(var metadata: Map<String, Any> = emptyMap()) {
  /** True when there is metadata and the conversation does not carry it yet. */
  fun shouldUpdateMetadata(current: Map<String, Any>?): Boolean = metadata.isNotEmpty() && metadata != current

  suspend fun getMetadata(): Map<String, Any> = metadata
}
