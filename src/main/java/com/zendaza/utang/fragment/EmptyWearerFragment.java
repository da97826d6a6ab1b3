/*
 * Shows a placeholder screen with one add button whose enabled state and target sensor come from
 * the fragment arguments. newInstance packs both values into a Bundle, onCreate reads them back
 * into fields, and onCreateView wires the button so a tap opens WearerActivity in edit mode for
 * that sensor and launcher.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.activity.WearerActivity;
import com.zendaza.xuetang.R;

public class EmptyWearerFragment extends BaseFragment {

    private static final String ARG_ADD_BUTTON_ENABLED = "is";
    private static final String DATA = "DATA";

    private boolean addEnabled;
    private SensorInfo wearerInfo;

    public EmptyWearerFragment() {
    }

    /**
     * @return A new instance of fragment EmptyWearerFragment.
     */
    public static EmptyWearerFragment newInstance(boolean isEnabled, SensorInfo info) {
        // Values travel in the arguments Bundle rather than through constructor parameters, so the
        // framework can recreate the fragment with its no-argument constructor and still find
        // them.
        EmptyWearerFragment fragment = new EmptyWearerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_ADD_BUTTON_ENABLED, isEnabled);
        bundle.putSerializable(DATA, info);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRootView(inflater.inflate(R.layout.fragment_wearer_information_null, container, false));
        // Depends on onCreate having read the arguments first. A missing flag defaults to false, which
        // disables the button.
        getRootView().findViewById(R.id.btn_add).setEnabled(addEnabled);
        getRootView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sensor and launcher ids are read from wearerInfo when the tap happens, not
                // when the listener is built.
                WearerActivity.start(getHostActivity(), wearerInfo.getSensorId(), wearerInfo.getLauncherId(), WearerActivity.FromType.FROM_EDIT);
            }
        });
        return getRootView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addEnabled = getArguments().getBoolean(ARG_ADD_BUTTON_ENABLED, false);
        // The SensorInfo comes back from the Bundle by Java serialization, matching the
        // putSerializable call in newInstance.
        wearerInfo = (SensorInfo) getArguments().getSerializable(DATA);
    }
}
