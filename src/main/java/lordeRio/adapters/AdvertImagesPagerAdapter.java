/*
 * Supplies ViewPager pages, one for each image URL, each an inflated layout whose ImageView Glide
 * fills with a centre crop, a cross-fade and a placeholder. instantiateItem creates and adds a
 * page, and destroyItem removes it. The page view itself is returned as the key object, so
 * isViewFromObject can match keys by identity.
 */
package lordeRio.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.tools.GlideApp;
import lordeRio.tools.GlideImageLoader;

public class AdvertImagesPagerAdapter extends PagerAdapter {

	private List<String> m_images = new ArrayList<>() ;
	private LayoutInflater m_inflater;
	private Context m_context;
	private final GlideImageLoader m_imageLoader ;

	public AdvertImagesPagerAdapter(Context context, List<String> advertImages) {
		m_inflater = LayoutInflater.from(context);
		// The URLs are copied into this adapter's own list, and a null list gives a pager with
		// zero pages.
		if(advertImages != null) m_images.addAll(advertImages) ;
		m_context = context ;

		m_imageLoader = new GlideImageLoader(context, false);

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try {
			// The cast assumes the key is the inflated root returned by instantiateItem; any
			// exception is printed and swallowed.
			container.removeView((ViewGroup) object);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getCount() {
		return m_images.size();
	}

	@Override
	public View instantiateItem(ViewGroup view, int position) {

		View imageLayout = null;
		ImageView imageView = null;
        String imageURL = m_images.get(position) ;

		imageLayout = m_inflater.inflate(R.layout.advert_image_pager_item, view, false);
		imageView = (ImageView) imageLayout.findViewById(R.id.aipi_ivImage);

		// Shown while the image loads and when no image is available.
		Drawable placeHolder = m_context.getResources().getDrawable(R.drawable.no_image_available_ad_detail);

		RequestOptions options = new RequestOptions()
				.centerCrop()
				.placeholder(placeHolder);

		GlideApp.with(m_context)
				.load(imageURL)
				.transition(DrawableTransitionOptions.withCrossFade())
				.apply(options)
				.into(imageView);

		view.addView(imageLayout);

		// Returning the page view as the key is what lets isViewFromObject compare by identity.
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}


}
