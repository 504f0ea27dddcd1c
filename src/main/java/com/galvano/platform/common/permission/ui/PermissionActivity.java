/*
 * Shows one explanation page per requested storage or phone-state permission in a ViewPager, with
 * a title, page dots and buttons. The permission names come from the launching Intent. init reads
 * the extras, builds the page list, and wires the pager, indicator and buttons.
 * onConfigurationChanged runs init again on a fresh layout. The page-change listener keeps
 * _curPosition current, and the Next button reads it to decide whether to advance or finish. The
 * activity finishes with DETALVIEW_RESULT_OK from Next on the last page or from back, and with
 * DETALVIEW_RESULT_CLOSED from the top exit button.
 */
package com.galvano.platform.common.permission.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends Activity {

    /**
     * Result codes handed to the caller through setResult, together with the launching Intent.
     */
    public static final int DETALVIEW_RESULT_OK = 0;
    public static final int DETALVIEW_RESULT_CLOSED = 1;

    /**
     * Extra key for a String array of permission names, one entry per requested permission.
     */
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";
    /**
     * Boolean extra. When true the Korean prefix reads "[선택]" (optional); otherwise it reads
     * "[필수]" (required).
     */
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";

    private static String TAG =  JoypleUtil.GetClassTagName(PermissionActivity.class);

    private List<PermissionData> _permissionDatas;
    private TextView _txtTitle;

    private Button _btnNext;
    private ViewPager _permissionPager;
    private JoypleIndicator _pagerIndicator;
    private RelativeLayout _btnSetting;
    private RelativeLayout _btnTopExit;
    private TextView _txtSetting;
    private ImageView _imgSetting;
    private Intent _intent;
    /**
     * init must set this before getPermissionData runs, because it decides between the landscape
     * and portrait page images.
     */
    private boolean _isLandscape = false;
    /**
     * Index of the page on screen. onPageSelected writes it and the Next button reads it.
     */
    private int _curPosition;
    private boolean _enableChoice;

    /**
     * Pairs a permission with the drawable id of the image shown on its page.
     */
    public class PermissionData {

        private final RuntimePermissions.Permission permission;
        private final int imgResId;

        public PermissionData(RuntimePermissions.Permission permission, int imgResId) {

            this.permission = permission;
            this.imgResId = imgResId;
        }

        public int getImgResId() {
            return imgResId;
        }

        public RuntimePermissions.Permission getPermission() {
            return permission;
        }
    }

    /**
     * Builds the page list from the names extra, keyed by getSimplePermissionName so a name whose
     * simple name is already present is skipped. Only storage (read or write) and phone-state
     * permissions get a page; any other permission is dropped.
     */
    private List<PermissionData> getPermissionData(){
        List<PermissionData> permissionDatas = new ArrayList<PermissionData>();
        Map<String,PermissionData> permissionDataMap = new HashMap<String,PermissionData>();
        String[]  stringArray = null;

        // Depends on _intent, which init assigns before calling this.
        if(_intent.getExtras() != null){
            stringArray = _intent.getExtras().getStringArray(PERMISSIONS_NAME_KEY);
        }

        // A missing extra yields an empty list.
        if (stringArray == null) {
            return permissionDatas;
        }

        for ( int i = 0; i < stringArray.length; i++ ) {
            RuntimePermissions runtimePermissions = RuntimePermissions.getRuntimePermissions(stringArray[i]);

            if (!permissionDataMap.containsKey(runtimePermissions.getSimplePermissionName())) {
                RuntimePermissions.Permission permission = runtimePermissions.getPermission();

                if (permission == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE || permission == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {

                    int imgResID = 0;
                    if (_isLandscape == true)
                        imgResID = JR.drawable("img_galvano_permission_writestorage_land");
                    else
                        imgResID = JR.drawable("img_galvano_permission_writestorage");

                    PermissionData permissionData = new PermissionData(permission, imgResID);
                    permissionDataMap.put(runtimePermissions.getSimplePermissionName(), permissionData);

                } else if (permission == RuntimePermissions.Permission.READ_PHONE_STATE) {

                    int imgResID = 0;
                    if (_isLandscape == true)
                        imgResID = JR.drawable("img_galvano_permission_readphone_land");
                    else
                        imgResID = JR.drawable("img_galvano_permission_readphone");

                    PermissionData permissionData = new PermissionData(permission, imgResID);
                    permissionDataMap.put(runtimePermissions.getSimplePermissionName(), permissionData);
                }
            }
        }

        // HashMap iteration order is unspecified, so the pages need not follow the order of the
        // names in the extra.
        for (String name : permissionDataMap.keySet()) {
            permissionDatas.add(permissionDataMap.get(name));
        }

        return permissionDatas;
    }

    /**
     * Binds every view, fills the texts, and builds the pages and listeners. The order matters:
     * orientation is read before the page list is built, and the list must exist before the title
     * and indicator are set.
     */
    private void init() {

        _intent = getIntent();
        _txtTitle = (TextView) findViewById(JR.id("txt_title_permission"));
        _pagerIndicator = (JoypleIndicator) findViewById(JR.id("galvano_permission_indicator"));
        _permissionPager = (ViewPager) findViewById(JR.id("galvano_permission_pager"));
        _btnSetting = (RelativeLayout)findViewById(JR.id("btn_permission_setting") );
        _imgSetting = (ImageView)findViewById(JR.id("img_permission_setting") );
        _txtSetting = (TextView)findViewById(JR.id("txt_permission_setting") );
        _txtSetting.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_setting"));

        _btnTopExit = (RelativeLayout) findViewById(JR.id("btn_permission_top_exit"));
        _btnNext = (Button)findViewById(JR.id("btn_permission_next") );
        // The "is_dont_show_permission" extra switches the Next button label to the settings text
        // instead of the confirm text.
        if (_intent != null && _intent.getBooleanExtra("is_dont_show_permission", false)) {
            _btnNext.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_setting"));
        }else{
            _btnNext.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_confirm"));
        }

        _enableChoice = _intent.getBooleanExtra(PERMISSION_ENABLE_CHOICE_KEY, false);
        _isLandscape = false;

        // Picks the image set for the current orientation, which is why the rerun from
        // onConfigurationChanged yields images that fit.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            _isLandscape = true;
        }

        _curPosition = 0;
        _permissionDatas = getPermissionData();

        // With several pages the exit button is hidden until onPageSelected reaches the last page.
        // With one page it keeps its layout visibility.
        if (_permissionDatas.size() > 1) {
            _btnTopExit.setVisibility(View.GONE);
        }
        // The list must hold at least one page here, since entry 0 is read unconditionally.
        PermissionData firstPermissionData = _permissionDatas.get(0);
        setTitle(firstPermissionData);

        // With a single page the indicator adds no dots.
        _pagerIndicator.crateIndicatorPanel(
                _permissionDatas.size(),
                JR.drawable("btn_galvano_permission_page"),
                JR.drawable("btn_galvano_permission_page_on")
        );

        PermissionAdapter permissionAdapter = new PermissionAdapter(getLayoutInflater(), _permissionDatas);
        _permissionPager.setAdapter(permissionAdapter);
        // Clearing first keeps a rerun of init after rotation from stacking a second listener.
        _permissionPager.clearOnPageChangeListeners();
        _permissionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 페이지가 스크롤될 때 발생하는 이벤트
            }

            @Override
            public void onPageSelected(int position) {
                // Stored so the Next button knows whether this is the last page.
                _curPosition = position;
                _pagerIndicator.selectIndicator(position);
                PermissionData permissionData = _permissionDatas.get(position);
                setTitle(permissionData);
                // Hidden on every page except the last one.
                _btnTopExit.setVisibility(View.GONE);

                if (position == (_permissionDatas.size() - 1) ) {
                    _btnTopExit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 페이지 넘김 상태 변화 이벤트
            }
        });

        // Imitates a pressed state by hand. DOWN shows the pressed image and orange text; UP
        // restores the normal look and opens this app's details screen in system settings.
        // Returning true consumes every event for this view.
        _btnSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    _imgSetting.setBackgroundResource(JR.drawable("btn_galvano_permission_setting_press"));
                    _txtSetting.setTextColor(0xFFFF6D00);
                } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                    _imgSetting.setBackgroundResource(JR.drawable("btn_galvano_permission_setting"));
                    _txtSetting.setTextColor(0xFFFFFFFF);

                    //앱 상세 페이지 이동
                    Intent settingIntent = new Intent();
                    settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a "package:<name>" URI naming this app for the details screen.
                    settingIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingIntent);
                }

                return true;
            }
        });

        _btnTopExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the top button reports DETALVIEW_RESULT_CLOSED.
                setResult(DETALVIEW_RESULT_CLOSED, _intent);
                finish();
            }
        });

        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page Next finishes with OK. Otherwise it moves the pager forward one
                // page, which fires onPageSelected to update the dots, title and exit button. For
                // example, with 2 pages Next on page 0 goes to page 1, and Next on page 1
                // finishes.
                if (_curPosition == (_permissionDatas.size() - 1)) {
                    setResult(DETALVIEW_RESULT_OK, _intent);
                    finish();
                } else {
                    _permissionPager.setCurrentItem(_curPosition + 1);
                }
            }
        });
    }

    /**
     * Inflates a fresh child view for each page from the shared page list and removes it when the
     * pager discards it.
     */
    public class PermissionAdapter extends PagerAdapter {

        LayoutInflater inflater;
        private List<PermissionData> permissionDatas;

        public PermissionAdapter(LayoutInflater inflater, List<PermissionData> permissionDatas) {
            this.inflater = inflater;
            this.permissionDatas = permissionDatas;
        }

        // 뷰를 삭제한다.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 뷰페이저에서 삭제
            container.removeView((View)object);
        }

        // 아이템 개수를 반환.
        @Override
        public int getCount() {
            // One pager page per PermissionData entry.
            return permissionDatas.size();
        }

        // 뷰페이저에 추가할 아이템 생성.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated without a parent; the view is attached to the container further down.
            View v = inflater.inflate(JR.layout("joyple_permission_childview"), null);

            PermissionData permissionData = permissionDatas.get(position);

            ImageView imgDetail = (ImageView) v.findViewById(JR.id("img_detail_permission"));
            TextView txtDescription1 = (TextView) v.findViewById(JR.id("txt_description_permission1"));
            TextView txtDescription2 = (TextView) v.findViewById(JR.id("txt_description_permission2"));
            TextView txtDefaultDesc = (TextView) v.findViewById(JR.id("txt_description_permission_default_desc"));

            String desc1 = "";
            String desc2 = "";

            // The required/optional prefix is added only when the game language is "ko".
            if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ko") == true) {
                if (_enableChoice == true)
                    desc1 += "[선택] ";
                else
                    desc1 += "[필수] ";
            }

            if (permissionData.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE || permissionData.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {
                desc1 += LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_desc1");
                desc2 += LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_desc2");

            } else if (permissionData.getPermission() == RuntimePermissions.Permission.READ_PHONE_STATE) {
                desc1 += LanguageDataAdapter.GetInstance().getLocalizeString("permission_readphone_desc1");
                desc2 += LanguageDataAdapter.GetInstance().getLocalizeString("permission_readphone_desc2");
            }

            txtDescription1.setText(desc1);
            txtDescription2.setText(desc2);
            txtDefaultDesc.setText(LanguageDataAdapter.GetInstance().getLocalizeString("permission_default_desc"));

            // The page image is applied as the view background rather than as the image source.
            imgDetail.setBackgroundResource(permissionData.getImgResId());
            // The view must be added to the container and also returned, because isViewFromObject
            // matches pages by identity.
            container.addView(v);

            return v;

        }

        // instantiateItem 에서 생성한 오브젝트를 사용할 것인지 여부를 반환합니다.
        // 뷰가 오브젝트에서 생성한 것인지 여부를 반환 한다
        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Works because instantiateItem returns the page view itself as its key object.
            return v == obj;
        }
    }

    /**
     * Builds the page title from the Korean prefix (when the language is "ko") plus the localized
     * title for the permission. A permission with no matching branch gets only the prefix, or an
     * empty title.
     */
    private void setTitle(PermissionData permissionData) {

        String txtTitle = "";

        if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ko") == true) {
            if (_enableChoice == true)
                txtTitle += "[선택] ";
            else
                txtTitle += "[필수] ";
        }

        if (permissionData.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                || permissionData.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {
            txtTitle += LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_title");

        } else if (permissionData.getPermission() == RuntimePermissions.Permission.READ_PHONE_STATE) {
            txtTitle += LanguageDataAdapter.GetInstance().getLocalizeString("permission_readphone_title");
        }
        _txtTitle.setText(txtTitle);
    }

    @Override
    public void onBackPressed() {
        // Back reports the same OK result as finishing from the last page.
        setResult(DETALVIEW_RESULT_OK, _intent);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running init on a fresh layout rebuilds pages with images for the new orientation and
        // returns to the first page.
        setContentView(JR.layout("joyple_permission_main"));
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Finishes before any layout when the main context is missing. No result is set, so the
        // caller gets the default RESULT_CANCELED, whose value 0 equals DETALVIEW_RESULT_OK.
        if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }

        setContentView(JR.layout("joyple_permission_main"));

        init();
    }
}
