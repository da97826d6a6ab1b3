/*
 * Shows sensor details by hosting one of two child fragments in a frame container, chosen by
 * whether reference records exist for the sensor passed in the arguments. newInstance() stores the
 * SensorInfo in the arguments under DATA, and onCreateView() reads it back before inflating and
 * picking the child. The choice is made again on resume and whenever a local broadcast with action
 * BGDetails1MainFragment arrives, so a sensor that gains reference records switches from the setup
 * child to the detail child.
 */
package com.zendaza.utang.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.zendaza.xuetang.R;

public class DetailsFragment extends BaseFragment {
    private SensorInfo detailData;//从参数中取得的数据
    private FrameLayout detailContainer;//子fragment的容器
    /**
     * Registered with the LocalBroadcastManager in onActivityCreated() and unregistered in
     * onDestroy().
     */
    private RefreshReceiver refreshReceiver;

    public static DetailsFragment newInstance(SensorInfo data) {

        Bundle args = new Bundle();
        // The key DATA must match the one onCreateView() reads, and putSerializable needs
        // SensorInfo to be Serializable.
        args.putSerializable("DATA", data);

        DetailsFragment fragment = new DetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on view creation, in onResume() and on each refresh broadcast. Any reference record for the
     * sensor id selects BgDetailFragment, none selects BgSetupFragment. The tag checks make
     * later calls return early once a fragment with that tag is found.
     */
    private void showDetailFragment() {
        detailContainer = (FrameLayout) getRootView().findViewById(R.id.fl_fragment_details);

        //reference 设备
        if (ReferenceRecordHelper.findBySensorIdOrdered(getAppContext(), detailData.getSensorId()).size() > 0) {
            if (getChildFragmentManager().findFragmentByTag(BgDetailFragment.Companion.getTag()) != null) {//找到已经存在的fragment
                return;
            }
            // commitAllowingStateLoss() avoids the exception a plain commit throws once state is
            // saved, which a broadcast arriving then could trigger; such a swap may not survive a
            // restore.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fl_fragment_details, BgDetailFragment.Companion.newInstance(detailData), BgDetailFragment.Companion.getTag())
                    .commitAllowingStateLoss();
        } else {
            if (getChildFragmentManager().findFragmentByTag(BgSetupFragment.Companion.getFragmentTag()) != null) {//找到已经存在的fragment
                return;
            }
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fl_fragment_details, BgSetupFragment.Companion.newInstance(detailData), BgSetupFragment.Companion.getFragmentTag())
                    .commitAllowingStateLoss();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must come before showDetailFragment(), which reads the sensor id from this field.
        detailData = (SensorInfo) getArguments().getSerializable("DATA");
        setRootView(inflater.inflate(R.layout.fragment_details_1_main, container, false));

        showDetailFragment();


        return getRootView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Each call creates a new receiver, and onDestroy() unregisters only the latest one.
        super.onActivityCreated(bundle);
        //注册刷新广播
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter("BGDetails1MainFragment");
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        showDetailFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //反注册广播
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Being an inner class lets it call the fragment's showDetailFragment(); the intent's contents
     * are ignored.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            showDetailFragment();
        }
    }

}
