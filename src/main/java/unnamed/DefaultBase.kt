package unnamed

/**
 * Open subclass of IndexChecks that adds no members of its own.
 */
open class DefaultBase : IndexChecks() {

}
