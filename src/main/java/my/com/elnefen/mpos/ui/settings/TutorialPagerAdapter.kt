/*
 * Supplies one ViewPager page per drawable id, each page being an inflated layout whose ImageView
 * shows that drawable. The pager calls instantiateItem to add a page's view and destroyItem to
 * remove it. The inflated view itself is returned as the page key, which isViewFromObject matches
 * by identity of equality.
 */
package my.com.elnefen.mpos.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp

class TutorialPagerAdapter(private val imageList: ArrayList<Int>) : PagerAdapter() {
    override fun getCount(): Int {
        return imageList.size
    }

    override fun isViewFromObject(view: View, itemObject: Any): Boolean {
        return itemObject == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(SSMPOSApp.getActiveContext()).inflate(R.layout.layout_tutorial_image_view, null)

        val imageView = itemView.findViewById<ImageView>(R.id.layout_tutorial_image_view_imgView)
        imageView.setImageDrawable(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(), imageList[position]))

        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, itemView: Any) {
        container.removeView(itemView as View)
    }
}
