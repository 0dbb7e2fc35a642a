// Stand-in for the views that the Kotlin Android Extensions compiler plugin would synthesise for
// layout activity_book_reader: that plugin does not exist for Maven. One property per view that
// BookReaderActivity uses, each looked up on the activity.
package kotlinx.android.synthetic.main.activity_book_reader

import android.app.Activity
import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.drawerlayout.widget.DrawerLayout
import com.apps.hindi.motiv.R

/**
 * Each access calls findViewById again, unlike the plugin's synthetic properties, which cache
 * looked-up views per activity; and since the type here is non-null, a view missing from the
 * layout throws instead of giving null.
 */
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.pageRootLayout: View get() = findViewById(R.id.pageRootLayout)
val Activity.pageAnimator: ViewAnimator get() = findViewById(R.id.pageAnimator)
val Activity.loadingLayout: LinearLayout get() = findViewById(R.id.loadingLayout)
val Activity.loadingText: TextView get() = findViewById(R.id.loadingText)
val Activity.navDrawerList: ExpandableListView get() = findViewById(R.id.navDrawerList)
val Activity.readerMenuBar: LinearLayout get() = findViewById(R.id.readerMenuBar)
val Activity.readerMenuNavDrawer: View get() = findViewById(R.id.readerMenuNavDrawer)
val Activity.readerMenuSearch: View get() = findViewById(R.id.readerMenuSearch)
val Activity.readerMenuBookmark: View get() = findViewById(R.id.readerMenuBookmark)
val Activity.readerMenuRotate: View get() = findViewById(R.id.readerMenuRotate)
val Activity.readerMenuTools: View get() = findViewById(R.id.readerMenuTools)
val Activity.navMenuHome: View get() = findViewById(R.id.navMenuHome)
val Activity.navMenuLastRead: View get() = findViewById(R.id.navMenuLastRead)
val Activity.navMenuBookmark: View get() = findViewById(R.id.navMenuBookmark)
val Activity.navMenuDownloadFonts: View get() = findViewById(R.id.navMenuDownloadFonts)
val Activity.navMenuDownloadThemes: View get() = findViewById(R.id.navMenuDownloadThemes)
val Activity.navMenuReset: View get() = findViewById(R.id.navMenuReset)
val Activity.navMenuHelp: View get() = findViewById(R.id.navMenuHelp)
val Activity.navMenuRating: View get() = findViewById(R.id.navMenuRating)
val Activity.navMenuMail: View get() = findViewById(R.id.navMenuMail)
val Activity.navMenuFacebook: View get() = findViewById(R.id.navMenuFacebook)
val Activity.navMenuMoreApps: View get() = findViewById(R.id.navMenuMoreApps)
