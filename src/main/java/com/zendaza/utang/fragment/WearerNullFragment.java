/*
 * Shows an empty-state screen whose only action is an add button that opens WearerEditActivity in
 * ADD mode. newInstance packs the sensor id, launcher id, FromType and EditType into the
 * arguments, and onCreate reads them back. onClick passes the sensor and launcher ids and the
 * FromType, with "0" as the patient id.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendaza.utang.activity.WearerActivity;
import com.zendaza.utang.activity.WearerEditActivity;
import com.zendaza.xuetang.R;

public class WearerNullFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_SENSOR_ID = "ARG_SENSOR_ID";
    private static final String ARG_LAUNCHER_ID = "ARG_LAUNCHER_ID";
    private static final String Edit_Type = "Edit_Type";
    private static final String From_Type = "From_Type";

    private String sensorId, launcherId;
    private WearerActivity.FromType fromType;
    private WearerActivity.EditType editType;

    public WearerNullFragment() {
    }

    /**
     * @return A new instance of fragment WearerNullFragment.
     */
    public static WearerNullFragment newInstance(String sensorId, String launcherId, WearerActivity.FromType fromType, WearerActivity.EditType editType) {
        WearerNullFragment fragment = new WearerNullFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SENSOR_ID, sensorId);
        bundle.putString(ARG_LAUNCHER_ID, launcherId);
        bundle.putSerializable(From_Type, fromType);
        bundle.putSerializable(Edit_Type, editType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootView(inflater.inflate(R.layout.fragment_wearer_null, container, false));

        // tv_add is the only view given this listener, so onClick doesn't check which view was
        // tapped.
        getRootView().findViewById(R.id.tv_add).setOnClickListener(this);

        return getRootView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids that are absent from the arguments become "" rather than null.
        sensorId = getArguments().getString(ARG_SENSOR_ID, "");
        launcherId = getArguments().getString(ARG_LAUNCHER_ID, "");
        fromType = (WearerActivity.FromType) getArguments().getSerializable(From_Type);
        // Stored here, but onClick always passes EditType.ADD whatever this value is.
        editType = (WearerActivity.EditType) getArguments().getSerializable(Edit_Type);
    }

    @Override
    public void onClick(View view) {
      // Uses "0" as the patient id for a new wearer, as the add button in WearerListFragment does.
      WearerEditActivity.start(getHostActivity(), "0", sensorId, launcherId, fromType,WearerActivity.EditType.ADD);
    }
}
