/*
 * Wraps a Glide RequestManager bound to an Activity, Fragment, support Fragment or Context, so a
 * screen can load a URL into an ImageView with one call. Each load fits the image to the center
 * and caches both original and transformed data on disk. It also skips Glide's animation and shows
 * the given drawable while loading and on error. The transform flag, set only by the Context
 * constructor, picks which request chain runs.
 */
package lordeRio.tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class GlideImageLoader {

    static final String TAG = "GlideImageLoader";

    /**
     * Binding the manager to an activity or fragment ties its requests to that component's
     * lifecycle, so loads pause and stop with it.
     */
    final RequestManager requestManager;
    /**
     * Stays false for every constructor except the Context one, so those loaders always take the
     * else branch of load.
     */
    boolean transform;
    public GlideImageLoader(Activity activity) {
        requestManager = GlideApp
                .with(activity);
    }



    public GlideImageLoader(Fragment fragment) {
        requestManager = GlideApp.with(fragment);
    }

    /**
     * A null Boolean here throws on unboxing when assigned to the primitive field.
     */
    public GlideImageLoader(Context context, Boolean transform) {
        requestManager = GlideApp.with(context);
        this.transform=transform;
    }

    public GlideImageLoader(android.support.v4.app.Fragment fragment) {
        requestManager = GlideApp.with(fragment);
    }

    public void clearImage(ImageView imageView) {
        // Cancels any pending load for the view and releases its resource, which matters before a
        // reused view gets a new URL.
        requestManager.clear(imageView);
    }

    public void load(final ImageView imageView, final String imageUrl, Drawable defaultImage) {
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(defaultImage)
                .error(defaultImage);
        Log.d("Glide Image",imageUrl);
        if (transform) {
            requestManager
                    .load(imageUrl)
                    .apply(options)
                    .into(imageView);

        } else {
            RequestOptions options_withoutTransform = new RequestOptions()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .dontTransform()
                    .placeholder(defaultImage)
                    .error(defaultImage);


            requestManager
                    .load(imageUrl)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                    })
                    .apply(options)
                    .into(imageView);

        }


    }

}
