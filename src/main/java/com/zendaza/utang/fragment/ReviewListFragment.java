/*
 * Lists the sensor ids returned by findLatestPerUid in a plain one-line list and shows a
 * placeholder view when there are none. A tap on any item asks the hosting activity to open the
 * review detail page.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 审核列表：本机记录的传感器，点选一项打开审核详情。
 */
public class ReviewListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_review_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.lv_review);
        List<String> sensors = new ArrayList<>();
        // A null result leaves the list empty, so the empty view set below is shown.
        List<SensorInfo> infos = LauncherSensorHelper.findLatestPerUid(getActivity());
        if (infos != null) {
            for (SensorInfo info : infos) {
                sensors.add(info.getSensorId());
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, sensors));
        listView.setEmptyView(rootView.findViewById(R.id.tv_review_empty));
        // The hosting activity must implement ReviewNavigationCallback, or this cast fails on the
        // first tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ReviewNavigationCallback) getActivity()).showReviewDetail();
            }
        });
        return rootView;
    }
}
