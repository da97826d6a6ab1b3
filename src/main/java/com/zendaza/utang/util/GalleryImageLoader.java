/*
 * Supplies GalleryFinal's image loader through Glide for local photo files. Each request stores
 * itself in a tagged slot on its GFImageView, so Glide can find and cancel an earlier request when
 * the view is reused.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.widget.GFImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.zendaza.xuetang.R;

// Glide加载图片
public class GalleryImageLoader implements ImageLoader {

    /**
     * No memory cache is ever filled, because every load skips it, so there is nothing to clear.
     */
    @Override
    public void clearMemoryCache() {
    }

    @Override
    public void displayImage(Activity activity, final String photoPath, final GFImageView gfImageView, final Drawable defaultDrawable, int width, int height) {
        Glide.with(activity)
                .load("file://" + photoPath)
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new ImageViewTarget<GlideDrawable>(gfImageView){
                    @Override
                    protected void setResource(final GlideDrawable resource) {
                        gfImageView.setImageDrawable(resource);
                    }

                    @Override
                    public void setRequest(Request request) {
                        // The request is kept under adapter_item_tag_key instead of the view's
                        // plain tag, so it does not clash with other code that uses setTag on the
                        // same view.
                        gfImageView.setTag(R.id.adapter_item_tag_key, request);
                    }

                    @Override
                    public Request getRequest() {
                        return (Request) gfImageView.getTag(R.id.adapter_item_tag_key);
                    }
                });

    }




}
