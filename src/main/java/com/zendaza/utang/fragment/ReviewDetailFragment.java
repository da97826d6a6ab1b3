/*
 * Shows the account whose user id came in the arguments and, one per line, the ids of the sensors
 * stored locally for that account. Its back button asks the hosting activity, through
 * ReviewHostCallback, to close the page.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.xuetang.R;

import java.util.List;

/**
 * 审核详情：登录账号和它名下的传感器；返回时交给宿主关闭本页。
 */
public class ReviewDetailFragment extends BaseFragment {
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_SENSOR_ID = "sensor_id";

    /**
     * Both ids go into the arguments bundle, which Android keeps when it recreates the fragment,
     * so onCreateView reads them from getArguments.
     */
    public static ReviewDetailFragment newInstance(String userId, String sensorId) {
        ReviewDetailFragment fragment = new ReviewDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_SENSOR_ID, sensorId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_review_detail, container, false);
        String userId = getArguments().getString(ARG_USER_ID);
        ((TextView) rootView.findViewById(R.id.tv_review_user)).setText(getString(R.string.review_account) + userId);
        StringBuilder sensors = new StringBuilder();
        // A null result is treated like an empty list. The final trim drops the newline after the
        // last id, and with no sensors the text stays empty.
        List<SensorInfo> infos = LauncherSensorHelper.findByUid(getActivity(), userId);
        if (infos != null) {
            for (SensorInfo info : infos) {
                sensors.append(info.getSensorId()).append('\n');
            }
        }
        ((TextView) rootView.findViewById(R.id.tv_review_sensors)).setText(sensors.toString().trim());
        // The hosting activity must implement ReviewHostCallback, or the cast fails when the
        // button is tapped.
        rootView.findViewById(R.id.btn_review_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReviewHostCallback) getActivity()).onFragmentInteraction(null);
            }
        });
        return rootView;
    }
}
