package unnamed

/** The request handed to the fragment's rationale callback: PermissionsDispatcher's own interface. */
typealias PermissionRequest = permissions.dispatcher.PermissionRequest
