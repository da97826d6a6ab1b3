/*
 * Configures GalleryFinal once for the process: it enables camera, edit, crop, rotate and preview,
 * uses square crops, tints the title bar, and routes image loading through GalleryImageLoader.
 * GalleryFinal.init must run before any picker is opened.
 */
package com.zendaza.utang.util;

import android.content.Context;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;

import com.zendaza.xuetang.R;

public class GalleryConfigurator {

    // 初始化GalleryFinal的功能、主题和图片加载配置
    public static void initGallery(Context context) {

        FunctionConfig galleryConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .build();

        ThemeConfig themeConfig = new ThemeConfig.Builder()
                .setTitleBarBgColor(context.getResources().getColor(R.color.colorPrimary))
                .build();

        CoreConfig.Builder configBuilder = new CoreConfig.Builder(context, new GalleryImageLoader(), themeConfig)
                .setFunctionConfig(galleryConfig);

        GalleryFinal.init(configBuilder.build());
    }

}
