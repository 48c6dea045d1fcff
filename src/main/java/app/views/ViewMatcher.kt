/*
 * matchesViewClass takes a nullable View and answers yes or no.
 */
package views

import android.view.View

interface ViewMatcher {
    fun matchesViewClass(view: View?): Boolean
}
