/*
 * Builds a side page that shows the signed-in user's picture, name and account above a four-row
 * menu, and sends taps to other activities. onCreateView inflates the layout, initViews looks up
 * the views and binds the listeners, and then fillMenuData rebuilds the row maps and fills the
 * header from the stored UserProfile. MenuAdapter draws rows straight from the shared menuItems
 * list, so the row order set there decides what each position in onItemClick opens. A local
 * broadcast receiver is registered in onActivityCreated and removed in onDestroy. It refreshes the
 * header when the "MainRightPageFragment" action is sent.
 */
package com.zendaza.utang.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.activity.InstructionsActivity;
import com.zendaza.utang.activity.NewPatientKnowledgeActivity;
import com.zendaza.utang.activity.PersonalDataActivity;
import com.zendaza.utang.activity.SettingActivity;
import com.zendaza.utang.activity.WearerActivity;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.AppInfoUtil;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainRightPageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView menuList;
    private MenuAdapter menuAdapter;
    /**
     * Each row is a map with "ICO" (a drawable id), "NAME" (display text) and, if present,
     * "ANNOTATION" (second-line text). MenuAdapter casts these values to int and String, so they
     * must be stored with those types.
     */
    private ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();

    /**
     * Created once with the fragment, so the object unregistered in onDestroy is the same one
     * registered in onActivityCreated.
     */
    private UserInfoReceiver userReceiver = new UserInfoReceiver();

    //用户头像
    private ImageView headImage;
    //用户名称
    private TextView nameText;
    //用户账号
    private TextView accountText;

    public MainRightPageFragment() {
    }

    public static MainRightPageFragment newInstance() {
        Bundle args = new Bundle();
        MainRightPageFragment fragment = new MainRightPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the list with four rows, also when the view is made again. It must run after
     * initViews, because it writes into headImage, nameText and accountText.
     */
    private void fillMenuData() {
        // Clearing first keeps the list at four rows when onCreateView runs again. Without it, a
        // second set of rows would be appended.
        menuItems.clear();
        // Array index equals list position, so items[0] to items[3] line up with the cases 0 to 3
        // in onItemClick.
        HashMap[] items = new HashMap[4];
        for (int i = 0; i < items.length; i++) {
            items[i] = new HashMap<>();
            menuItems.add(items[i]);
        }

        items[0].put("ICO", R.mipmap.ic_changshi_68x68);
        items[0].put("NAME", getHostActivity().getResources().getString(R.string.main_text1));
        items[0].put("ANNOTATION", "");

        items[1].put("ICO", R.mipmap.ic_yaoqing_68x68);
        items[1].put("NAME", getHostActivity().getString(R.string.setting_friend));
        items[1].put("ANNOTATION", "");

        String versionText = getHostActivity().getString(R.string.main_text2) +
                ":" + AppInfoUtil.getVersionName(getAppContext());
        // The device label falls back to the please_connect_the_device string when the BLE manager
        // reports a null device id.
        String deviceText = getHostActivity().getString(R.string.main_text3) + ":" +
                (getAppContext().getBleManager().getDeviceId() == null
                        ? getHostActivity().getString(R.string.please_connect_the_device)
                        : getAppContext().getBleManager().getDeviceId());

        // Rows 2 and 3 get no ANNOTATION entry. The adapter then reads null and hides the
        // annotation view for them.
        items[2].put("ICO", R.mipmap.ic_user_68x68);
        items[2].put("NAME", getHostActivity().getResources().getString(R.string.wearer_title));

        items[3].put("ICO", R.mipmap.ic_shezhi_68x68);
        items[3].put("NAME", getHostActivity().getResources().getString(R.string.setting_title));


        // The header is filled only when a profile is stored. The picture is fetched only for a
        // non-empty headpic, with user_default as the placeholder; otherwise the image view keeps
        // whatever the layout gives it.
        UserProfile profile = getAppContext().getUserStore();
        if (null != profile) {
            if (!profile.getHeadpic().equals("")) {
                HttpRequest.loadImage(profile.getHeadpic(), headImage, R.drawable.user_default);
            }
            nameText.setText(profile.getName());
            accountText.setText(getHostActivity().getString(R.string.account_number1) + profile.getUsername());
        }

    }

    private void initViews() {
        menuList = (ListView) getRootView().findViewById(R.id.lv_main_right);
        menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);


        headImage = (ImageView) getRootView().findViewById(R.id.iv_headpic);
        // The head picture and the instructions button both use this fragment's onClick, which
        // picks the target activity by view id.
        headImage.setOnClickListener(this);

        nameText = (TextView) getRootView().findViewById(R.id.tv_name);

        getRootView().findViewById(R.id.btn_instructions).setOnClickListener(this);

        accountText = (TextView) getRootView().findViewById(R.id.tv_username);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRootView(inflater.inflate(R.layout.fragment_main_right, container, false));
        initViews();
        fillMenuData();
        return getRootView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Registers for the "MainRightPageFragment" action; onDestroy() unregisters the same receiver, so
        // the two calls stay paired.
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(userReceiver, new IntentFilter("MainRightPageFragment"));
    }

    @Override
    public void onClick(View view) {
        // Stays null for any other view id, so nothing is started in that case.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.iv_headpic:
                intent = new Intent(getHostActivity(), PersonalDataActivity.class);
                break;

            case R.id.btn_instructions:
                intent = new Intent(getHostActivity(), InstructionsActivity.class);
                break;

            default:
                break;
        }
        if (null != intent) {
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = null;
        // Positions follow the order in fillMenuData: 0 is the knowledge page, 1 is sharing, 2 is
        // wearers and 3 is settings. Any other position returns without starting anything.
        switch (i) {
            case 0:
                intent = new Intent(getHostActivity(), NewPatientKnowledgeActivity.class);
                break;
            case 1:
                // Builds a plain-text ACTION_SEND intent carrying the share text followed by a
                // download page address. It is wrapped in a chooser titled with the setting_friend
                // string, so the user picks which app receives it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_share));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.aboutme_share_text) + "http://download.example/app/down_xt.html");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = Intent.createChooser(shareIntent, getHostActivity().getString(R.string.setting_friend));
                break;
            case 2:
                intent = new Intent(getHostActivity(), WearerActivity.class);
                break;

            case 3:
                intent = new Intent(getHostActivity(), SettingActivity.class);
                break;

            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * An inner, non-static class, so it reads the enclosing fragment's menuItems on every call.
     */
    class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int i) {
            return menuItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            MenuViewHolder holder = null;
            // The first inflation caches the three child views in a holder stored as the view's
            // tag. Recycled views get the holder back from the tag and skip the findViewById
            // calls.
            if (null == convertView) {
                LayoutInflater inflater = getHostActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_mian_right, viewGroup, false);
                holder = new MenuViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_item_ico);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.annotationText = (TextView) convertView.findViewById(R.id.tv_annotation);
                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }
            HashMap<String, Object> item = menuItems.get(i);

            // Every row needs an ICO entry, because the value is unboxed to int here.
            holder.icon.setImageResource((int) item.get("ICO"));
            holder.nameText.setText((String) item.get("NAME"));
            // With a non-empty annotation, the name sits at the bottom and the annotation at the
            // top, so the two lines stack. Otherwise the annotation is removed and the name is
            // centred. Both branches set the gravity, so a recycled view doesn't keep the layout
            // of an earlier row.
            if (item.get("ANNOTATION") != null && !((String) item.get("ANNOTATION")).isEmpty()) {
                holder.annotationText.setText((String) item.get("ANNOTATION"));
                holder.annotationText.setVisibility(View.VISIBLE);
                holder.nameText.setGravity(Gravity.BOTTOM);
                holder.annotationText.setGravity(Gravity.TOP);
            } else {
                holder.annotationText.setVisibility(View.GONE);
                holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
            }

            // Row 0 is hidden unless the default locale's language is "zh".
            if (i == 0) {
                if (!Locale.getDefault().getLanguage().equals("zh")) {
                    convertView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }


    /**
     * Static, so holders carry no reference to the fragment; they only cache one row's views.
     */
    static class MenuViewHolder {
        ImageView icon;
        TextView nameText, annotationText;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(userReceiver);
    }


    /**
     * Re-reads the stored profile and updates the header views in the same way as fillMenuData.
     * The account line here uses a fixed prefix instead of the account_number1 string.
     */
    private class UserInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs every broadcast it receives at error level, with the context and intent.
            Log.e("MainRightPageFragment", "UserInfoReceiver.onReceive(context = [" + context + "], intent = [" + intent + "])");
            UserProfile profile = getAppContext().getUserStore();
            if (null != profile) {
                if (!profile.getHeadpic().equals("")) {
                    HttpRequest.loadImage(profile.getHeadpic(), headImage, R.drawable.user_default);
                }
                nameText.setText(profile.getName());
                accountText.setText("账号:" + profile.getUsername());
            }
        }
    }
}
