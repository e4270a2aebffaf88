package app.resource

import android.content.Context
import java.io.File

/**
 * Loads script resources: asks the resource for its current text and keeps what arrives in the
 * app's files, under the bundled raw resource's name, where it stands for the bundled copy.
 */
class ResourceCallback private constructor() {

    companion object {
        val instance: ResourceCallback = ResourceCallback()
    }

    fun loadResource(context: Context, resource: JsCoreResource) {
        resource.fetchResource(this)
    }

    fun onResourceLoaded(context: Context, resource: JsCoreResource, content: String) {
        val name = context.resources.getResourceEntryName(resource.getResourceId())
        File(context.filesDir, name).writeText(content)
    }
}
