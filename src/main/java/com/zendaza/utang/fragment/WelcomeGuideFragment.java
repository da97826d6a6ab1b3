/*
 * Shows one full-screen guide image picked by a page number from the fragment arguments.
 * newInstance stores the page under "page", and onCreateView reads it and then builds an ImageView
 * for it.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendaza.xuetang.R;

public class WelcomeGuideFragment extends BaseFragment {

    public WelcomeGuideFragment() {

    }

    /**
     * Stays 0, the first image, until readPageArg runs in onCreateView.
     */
    private int pageIndex = 0;

    private void readPageArg() {
        // A missing "page" entry gives 0.
        pageIndex = getArguments().getInt("page", 0);
    }

    private View createPageView() {
        ImageView imageView = new ImageView(getHostActivity());

        //根据页码设置图像源
        switch (pageIndex) {
            // Pages 0, 1 and 2 each get their own image. Any other number, such as 3 or -1, gives
            // an ImageView with no image.
            case 0:
                imageView.setImageResource(R.mipmap.wellcome1);
                break;

            case 1:
                imageView.setImageResource(R.mipmap.wellcome2);
                break;

            case 2:
                imageView.setImageResource(R.mipmap.wellcome3);
                break;
            default:
                break;
        }

        // MATCH_PARENT in both directions makes the image fill the whole page.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * @param page 页码
     * @return A new instance of fragment WelcomeGuideFragment.
     */
    public static WelcomeGuideFragment newInstance(int page) {
        Bundle bundle = new Bundle();
        WelcomeGuideFragment fragment = new WelcomeGuideFragment();
        fragment.setArguments(bundle);
        bundle.putInt("page", page);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        readPageArg();
        return createPageView();
    }
}
