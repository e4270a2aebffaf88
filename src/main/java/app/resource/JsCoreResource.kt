package app.resource

/**
 * A script resource bundled under a raw resource id whose current text is fetched from the server.
 */
interface JsCoreResource {

    fun getResourceId(): Int

    /**
     * Fetches the current text; the reply goes to resourceCallback.onResourceLoaded.
     */
    fun fetchResource(resourceCallback: ResourceCallback?)
}
