/*
 * Splash screen that fades its layout in and, when the fade ends, picks the first real screen and
 * finishes itself. A stored version code that exists and differs from the installed one marks an
 * upgrade, which leads to the welcome pager after an optional legacy migration. Otherwise the
 * stored user id decides: none or "-1" opens the welcome pager, "0" opens the welcome pager after
 * saving the version code, and any other id opens the main screen after saving it.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.telvitia.state.LogHelper;
import com.zendaza.utang.util.AppInfoUtil;
import com.zendaza.utang.util.HeaderBarHelper;
import com.zendaza.utang.util.UpgradeHelper;
import com.zendaza.xuetang.R;

public class AppStart extends BaseActivity {

    private void openFirstScreen(){
        PackageInfo packageInfo = AppInfoUtil.getPackageInfo(this);
        // All three checks must pass, with the installed code compared as a string. A saved "2050"
        // against an installed 2100 takes this branch, while a first install with nothing saved
        // skips it. Integer.parseInt below throws if the saved value is not numeric.
        if(AppInfoUtil.getSavedVersionCode(this) != null &&
                !AppInfoUtil.getSavedVersionCode(this).isEmpty() &&
                !String.valueOf(packageInfo.versionCode).equals(AppInfoUtil.getSavedVersionCode(this))){
            //这里进行版本更新检查
            int lastVersion = Integer.parseInt(AppInfoUtil.getSavedVersionCode(getAppContext()));
            // 从2069之前的版本升级时执行
            if(lastVersion < 2069)
                UpgradeHelper.upgradeFromLegacy(getAppContext(), new String[0]);
            Intent intent = new Intent(getAppContext(), WellcomeViewPagerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // A null or empty id falls to the last else and opens the welcome pager without saving the
        // version code.
        String currentUser = getAppContext().getUserStore().getUid();
        LogHelper.debug(getClassName(),"mAppContext.getUser() = " +getAppContext().getUserStore());
        Intent intent;
        if (currentUser != null && !currentUser.isEmpty()) {
            if(currentUser.equals("-1")){
                intent = new Intent(getAppContext(), WellcomeViewPagerActivity.class);
            }else if(currentUser.equals("0")){
                AppInfoUtil.saveVersionCode(this);
                intent = new Intent(this, WellcomeViewPagerActivity.class);
            } else {
                AppInfoUtil.saveVersionCode(this);
                intent = new Intent(this, MainActivity.class);
            }
        } else {
            intent = new Intent(getAppContext(), WellcomeViewPagerActivity.class);

        }
        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.activity_start, null); // 设置欢迎页面布局文件
        setContentView(view); //进行设置
        AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f); // 定义渐变动画
        aa.setDuration(1000);  //渐变动画时间
        view.startAnimation(aa); // 开始执行动画
        // 渐变动画执行监控事件
        aa.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Navigation waits for the fade to end, so the splash stays up for the full animation.
            public void onAnimationEnd(Animation animation) {
                openFirstScreen();
            }
        });
        HeaderBarHelper.applyStatusBarPadding(this, null);
    }

}
