/*
 * Fetches the list of sport types from the server and shows each with its name and calories. A tap
 * returns that item's JSON to the caller as the activity result. The adapter reads the shared
 * sportTypes array directly, so swapping the field and calling notifyDataSetChanged is all a
 * refresh needs. Loading starts through reload, the ReloadableActivity hook.
 */
package com.zendaza.utang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.xuetang.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordSportTypeActivity extends ReloadableActivity {

  private ListView listView;

  private SportTypeAdapter adapter;
  /**
   * Starts empty so getCount returns 0 before the first response arrives.
   */
  private JSONArray sportTypes = new JSONArray();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_record_sport_type);
    setupToolbar().setTitle(getString(R.string.movement_type));
    initListView();
  }

  private void initListView() {
    listView = (ListView) findViewById(R.id.lv_data);
    adapter = new SportTypeAdapter();
    listView.setAdapter(adapter);
  }

  private void loadSportTypes() {
    ApiRequestFactory.createBaseRequest(getActivity())
        .path("action/jsontwo/glucoseRecord.jsp")
        .param("action", "getSportTypeList")
        .execute(new HttpRequest.HttpCallback() {
          @Override public void onFailure(HttpRequest.ApiResult result) {
            result.handleError();
          }
          @Override public void onSuccess(HttpRequest.ApiResult result) {
            hideLoadingView();
            fitStatusBarPlaceholder();
            // The null check comes after the loading view is already hidden, so a null result
            // still clears the spinner.
            if (result == null) {
              showNetworkError();
              return;
            }
            JSONObject json = result.getJson(false);
            // A false or missing "type" flag shows an error view with the server's "msg" text and
            // leaves the list unchanged.
            if (!json.optBoolean("type")) {
              showErrorView(R.mipmap.default_wifi, json.optString("msg"), getString(R.string.reload));
              return;
            }
            // optJSONArray returns null when "data" is missing or not an array.
            RecordSportTypeActivity.this.sportTypes = json.optJSONArray("data");
            if (RecordSportTypeActivity.this.sportTypes != null
                && RecordSportTypeActivity.this.sportTypes.length() != 0) {
              adapter.notifyDataSetChanged();
              return;
            }
            showErrorView(R.mipmap.none, getString(R.string.write_content_there), getString(R.string.refresh));
            // Resetting to an empty array keeps getCount and getItemJson from running on null
            // after an empty or missing response.
            RecordSportTypeActivity.this.sportTypes = new JSONArray();
          }
        });
  }


  public static void start(Activity activity) {
    Intent intent = new Intent(activity, RecordSportTypeActivity.class);
    // Request code 0; the result arrives in the calling activity's onActivityResult.
    activity.startActivityForResult(intent, 0);
  }

  @Override public void reload() {
    loadSportTypes();
  }

  class SportTypeAdapter extends BaseAdapter {

    public JSONObject getItemJson(int position) {
      return sportTypes.optJSONObject(position);
    }

    @Override public int getCount() {
      return sportTypes.length();
    }

    @Override public Object getItem(int position) {
      return getItemJson(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      SportTypeViewHolder holder;
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.listitem_record_sport_type, parent, false);
        holder = new SportTypeViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.calView = (TextView) convertView.findViewById(R.id.tv_cal);
        holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
        holder.typeLayout = (LinearLayout) convertView.findViewById(R.id.ll_type);
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
        convertView.setTag(holder);
      } else {
        holder = (SportTypeViewHolder) convertView.getTag();
      }

      final JSONObject item = getItemJson(position);
      holder.nameView.setText(
          getAppContext().isChinese()
              ? item.optString("name")
              : item.optString("eName")
      );

      // "cal" is read as an integer and divided by 100, so 1234 shows as 12.34.
      holder.calView.setText(String.format("%1.2f", item.optInt("cal") / 100.0d));
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent data = new Intent();
          // The whole item goes back as a JSON string under "DATA", so the caller can read any
          // field it needs, such as name, eName or sportTypeId.
          data.putExtra("DATA", item.toString());
          // Result code 0 is passed as is, so callers must not filter on RESULT_OK.
          setResult(0, data);
          finish();
        }
      });
      return convertView;
    }
  }

  static class SportTypeViewHolder {
    ImageView icon;
    TextView calView;
    TextView nameView;
    LinearLayout typeLayout;
    LinearLayout itemLayout;
  }
}
