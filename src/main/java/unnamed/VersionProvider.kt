/*
 * Returns a fixed Version built from 1, 5 and 21 on each call.
 */
package unnamed

object VersionProvider {

   @JvmStatic
   fun currentVersion() : Version {
       return Version(1,5,21)
    }

}
