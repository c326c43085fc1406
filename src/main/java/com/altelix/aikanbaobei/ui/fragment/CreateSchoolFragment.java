/*
 * Shows a kindergarten details form that either starts a new application or shows an existing
 * school, depending on the arguments passed to start(). onCreate reads those arguments and
 * onCreateView binds the views. getData then sends an async CreateSchoolService command, and
 * onExcutedCommand fills the form with setData, locks or unlocks it with setEnable and embeds a
 * map with addMap. Map and photo pickers return through onActivityResult and write into the shared
 * school object. The commit menu item calls attemptInput, which copies the form into school,
 * validates it and sends the create command.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.XmlParseProvice;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.CreateSchoolService;
import com.altelix.aikanbaobei.ui.activity.BaiduMapActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.views.widgets.NetImage;

import java.util.HashMap;

/**
 * 学校信息
 */
public class CreateSchoolFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The COMMANDID_* values serve twice: as the "from" argument that picks the screen's mode, and
     * as command ids sent to CreateSchoolService and matched in onExcutedCommand. A "create"
     * screen first sends COMMANDID_APPLY. The "info" title check in onCreateView compares against
     * the same literal as COMMANDID_INFO.
     */
    public static final String COMMANDID_CREATE = "create";
    private static final String COMMANDID_APPLY = "apply";
    public static final String COMMANDID_INFO = "info";
    /**
     * Request codes let onActivityResult tell which picker returned; each picture code fills a
     * different image id on school.
     */
    private static final int REQUEST_CODE_MAP = 1;
    private static final int REQUEST_CODE_LICENCE = 3;
    private static final int REQUEST_CODE_ENTRANCE = 4;
    private static final int REQUEST_CODE_IDENTITY = 5;
    private static final String EXTRA_HAS_EDIT_ROLE = "hasEditRole";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_ROLE_CODE = "rolecode";

    private TextView prompt;

    private EditText schoolName;
    private Spinner spinnerLevel, spinnerCategory;
    private Spinner spinnerTeacherTotal, spinnerStudentTotal;
    private EditText schoolArea;
    private EditText schoolPhone;    //学校电话
    private EditText managerPhone;   //负责人电话
    Spinner spinnerProvince, spinnerCity;
    private View btnMap;
    private ProgressBar progressBar;
    private NetImage schoolLicence, schoolEntrance, managerIdentity;

    /**
     * Single model shared by every step: picker results write into it, attemptInput copies the
     * form into it and submits it, and a successful apply or info result replaces it outright with
     * the server's object.
     */
    private School school = new School();
    private boolean hasEditRole = false;
    private String from = null;
    private String schoolCode = null;
    private String rolecode = null;

    /**
     * Packs the four values into the fragment arguments so they survive recreation; onCreate reads
     * them back. A from value other than "create" or "info" makes getData send no request.
     */
    public static CreateSchoolFragment start(boolean hasEditRole, String from, String schoolCode, String rolecode) {
        CreateSchoolFragment fragment = new CreateSchoolFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_HAS_EDIT_ROLE, hasEditRole);
        args.putString(EXTRA_FROM, from);
        args.putString(EXTRA_SCHOOL_CODE, schoolCode);
        args.putString(EXTRA_ROLE_CODE, rolecode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hasEditRole = getArguments().getBoolean(EXTRA_HAS_EDIT_ROLE);
            from = getArguments().getString(EXTRA_FROM);
            schoolCode = getArguments().getString(EXTRA_SCHOOL_CODE);
            rolecode  = getArguments().getString(EXTRA_ROLE_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_school, container, false);
        initToolbar("");
        if ("info".equals(from)) {
            setTitleText("幼儿园信息");
        } else {
            setTitleText("创建幼儿园");
        }
        prompt = (TextView) view.findViewById(R.id.prompt);
        schoolName = (EditText) view.findViewById(R.id.school_name);
        schoolArea = (EditText) view.findViewById(R.id.school_area);
        schoolPhone = (EditText) view.findViewById(R.id.school_phone);
        managerPhone = (EditText) view.findViewById(R.id.manager_phone);

        schoolLicence = (NetImage) view.findViewById(R.id.school_licence);
        schoolEntrance = (NetImage) view.findViewById(R.id.school_entrance);
        managerIdentity = (NetImage) view.findViewById(R.id.manager_identity);

        schoolLicence.setOnClickListener(this);
        schoolEntrance.setOnClickListener(this);
        managerIdentity.setOnClickListener(this);


        spinnerLevel = (Spinner) view.findViewById(R.id.spinner_school_level);
        spinnerLevel.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.spinner_star, android.R.layout.simple_spinner_dropdown_item));

        spinnerCategory = (Spinner) view.findViewById(R.id.spinner_school_category);
        spinnerCategory.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.spinner_category, android.R.layout.simple_spinner_dropdown_item));

        spinnerTeacherTotal = (Spinner) view.findViewById(R.id.spinner_teacher_total);
        spinnerTeacherTotal.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.spinner_teacher_total, android.R.layout.simple_spinner_dropdown_item));

        spinnerStudentTotal = (Spinner) view.findViewById(R.id.spinner_student_total);
        spinnerStudentTotal.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.spinner_student_total, android.R.layout.simple_spinner_dropdown_item));

        spinnerProvince = (Spinner) view.findViewById(R.id.spinner_province);
        spinnerCity = (Spinner) view.findViewById(R.id.spinner_city);

        // XmlParseProvice takes over both the province and city spinners; setData and attemptInput
        // set and read the region through it rather than through the spinners directly.
        province = new XmlParseProvice(getActivity(), spinnerProvince,spinnerCity);


        btnMap = view.findViewById(R.id.btn_map);
        btnMap.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The result of this request arrives in onExcutedCommand, which writes into these views,
        // so every view field must be bound before this call.
        getData();
        return view;
    }

    /**
     * "create" asks for any existing application with no parameters, and "info" asks for one
     * school by schoolcode and rolecode. Any other mode sends nothing and leaves the form as
     * inflated.
     */
    private void getData() {
        if (CreateSchoolFragment.COMMANDID_CREATE.equals(from)) {
            doAsyncCommnad(CreateSchoolService.class, COMMANDID_APPLY, null);
        } else if (CreateSchoolFragment.COMMANDID_INFO.equals(from)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("schoolcode", schoolCode);
            params.put("rolecode",rolecode);
            doAsyncCommnad(CreateSchoolService.class, COMMANDID_INFO, params);
        }
    }

    /**
     * Each spinner position is parsed from a string field and falls back to 0 when the value is
     * null or not a number. For example, level "2" selects position 2 and "abc" selects position
     * 0; these positions are the same ones attemptInput stores. Region and city are applied only
     * when non-empty, and each image id is formatted into NetRequest.smallImageUrl.
     */
    private void setData() {
        schoolName.setText(school.name);
        int starLevel = 0;
        try {
            starLevel = Integer.valueOf(school.level);
        } catch (Exception e) {
        }
        spinnerLevel.setSelection(starLevel);

        int category = 0;
        try {
            category = Integer.valueOf(school.type);
        } catch (Exception e) {
        }
        spinnerCategory.setSelection(category);

        int teacherTotal = 0;
        try {
            teacherTotal = Integer.valueOf(school.teacherTotal);
        } catch (Exception e) {
        }
        spinnerTeacherTotal.setSelection(teacherTotal);

        int studentTotal = 0;
        try {
            studentTotal = Integer.valueOf(school.studentTotal);
        } catch (Exception e) {
        }
        spinnerStudentTotal.setSelection(studentTotal);

        schoolArea.setText(school.area);
        schoolPhone.setText(school.schoolPhone);
        managerPhone.setText(school.managerPhone);

        if(!TextUtils.isEmpty(school.region)) {
            province.setProvice(school.region);
        }
        if(!TextUtils.isEmpty(school.cityCode)) {
            province.setCity(school.cityCode);
        }

        if (!TextUtils.isEmpty(school.licence)) {
            schoolLicence.setImageUrl(String.format(NetRequest.smallImageUrl, (school.licence)));
        }

        if (!TextUtils.isEmpty(school.entrance)) {
            schoolEntrance.setImageUrl(String.format(NetRequest.smallImageUrl, (school.entrance)));
        }
        if (!TextUtils.isEmpty(school.managerIdentity)) {
            managerIdentity.setImageUrl(String.format(NetRequest.smallImageUrl, (school.managerIdentity)));
        }
    }

    /**
     * Only enabling calls setMenu, and the prompt is shown only while read-only. The map button
     * and image views use setClickable rather than setEnabled; when they are not clickable, taps
     * no longer reach onClick, so a read-only form cannot open the pickers.
     */
    private void setEnable(boolean enable) {
        if (enable) {

            setMenu();
            prompt.setVisibility(View.GONE);
        } else {
            prompt.setVisibility(View.VISIBLE);
        }
        schoolName.setEnabled(enable);

        spinnerLevel.setEnabled(enable);
        spinnerCategory.setEnabled(enable);
        spinnerTeacherTotal.setEnabled(enable);
        spinnerStudentTotal.setEnabled(enable);
        schoolArea.setEnabled(enable);
        schoolPhone.setEnabled(enable);
        managerPhone.setEnabled(enable);
        spinnerProvince.setEnabled(enable);
        spinnerCity.setEnabled(enable);
        btnMap.setClickable(enable);

        schoolLicence.setClickable(enable);
        schoolEntrance.setClickable(enable);
        managerIdentity.setClickable(enable);

    }


    XmlParseProvice  province;

    /**
     * Replaces whatever map child sits in R.id.map; null coordinates are passed when the school
     * has no location yet. commitAllowingStateLoss is used because this runs from async callbacks
     * and onActivityResult, where a plain commit throws IllegalStateException once state has been
     * saved.
     */
    private void addMap(String latitude, String longitude) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.map, BaiduMapFragment.newInstance(latitude, longitude, false));
        ft.commitAllowingStateLoss();
    }

    /**
     * Spinner choices are stored as their positions turned into strings, for example the fourth
     * category entry becomes "3". Region and city come from the XmlParseProvice ids.
     */
    private void attemptInput() {
        school.name = schoolName.getText().toString();
        school.area = schoolArea.getText().toString();
        school.schoolPhone = schoolPhone.getText().toString();
        school.managerPhone = managerPhone.getText().toString();

        school.level = String.valueOf(spinnerLevel.getSelectedItemPosition());
        school.type = String.valueOf(spinnerCategory.getSelectedItemPosition());
        school.teacherTotal = String.valueOf(spinnerTeacherTotal.getSelectedItemPosition());
        school.studentTotal = String.valueOf(spinnerStudentTotal.getSelectedItemPosition());
        school.region = province.mProvinceId;
        school.cityCode = province.mCityId;

        // Every check runs, so all problems are flagged at once. Each failing view overwrites
        // focusView, so the last failing one in this order gets focus: with both name and manager
        // phone empty, the manager phone is focused. The school phone is not checked.
        boolean cancel = false;
        View focusView = null;
        if(TextUtils.isEmpty(school.name)) {
            cancel = true;
            schoolName.setError("名字不能为空");
            focusView = schoolName;
        }
        if (TextUtils.isEmpty(school.level)) {
            cancel = true;
            focusView = spinnerLevel;
        }
        if (TextUtils.isEmpty(school.type)) {
            cancel = true;
            focusView = spinnerCategory;
        }
        if (TextUtils.isEmpty(school.teacherTotal)) {
            cancel = true;
            focusView = spinnerTeacherTotal;
        }
        if (TextUtils.isEmpty(school.studentTotal)) {
            cancel = true;
            focusView = spinnerTeacherTotal;
        }
        if (TextUtils.isEmpty(school.area)) {
            cancel = true;
            schoolArea.setError("学校面积不能为空");
            focusView = schoolArea;
        }
        if(TextUtils.isEmpty(school.managerPhone)) {
            cancel = true;
            managerPhone.setError("电话不能为空");
            focusView = managerPhone;
        }

        // Coordinates, address and the three photo ids have no input fields; they come only from
        // onActivityResult or the server, so a missing one is reported by a toast instead of a
        // field error.
        if (TextUtils.isEmpty(school.latitude)) {
            Toast.makeText(getActivity(), "坐标不能为空", Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        if (TextUtils.isEmpty(school.longitude)) {
            Toast.makeText(getActivity(), "坐标不能为空", Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        if (TextUtils.isEmpty(school.address)) {
            Toast.makeText(getActivity(), "地址不能为空", Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        if (TextUtils.isEmpty(school.licence)) {
            Toast.makeText(getActivity(), "执照照片不能为空", Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        if (TextUtils.isEmpty(school.entrance)) {
            Toast.makeText(getActivity(), "大门照片不能为空", Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        if (TextUtils.isEmpty(school.managerIdentity)) {
            Toast.makeText(getActivity(), "管理员身份证不能为空", Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // The whole School is sent under the "param" key; the progress bar stays visible until
            // onExcutedCommand hides it.
            HashMap<String, Object> param = new HashMap<>();
            param.put("param", school);
            doAsyncCommnad(CreateSchoolService.class, COMMANDID_CREATE, param);
            showProgress(true);
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * rtnExtra is expected to hold "s" as the success flag, "d" as the School on success and "m"
     * as the failure message, plus "f" for info. "s" is unboxed directly, so it must always be
     * present.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        Log.e("rtnExtra",rtnExtra.toString());
        if (COMMANDID_APPLY.equalsIgnoreCase(commandId)) {
            boolean state = (boolean) rtnExtra.get("s");
            // An existing application is shown read-only with the prompt visible. When none comes
            // back, the form opens editable with whatever school holds and an empty map, ready for
            // a new entry.
            if (state) {
                school = (School) rtnExtra.get("d");
                Log.e("image", school.entrance + "da");
                setData();
                setEnable(false);
                addMap(school.latitude, school.longitude);
            } else {
                setEnable(true);
                addMap(null, null);
            }
        } else if (COMMANDID_CREATE.equalsIgnoreCase(commandId)) {
            boolean state = (boolean) rtnExtra.get("s");
            if (state) {
                Toast.makeText(getActivity(), "成功提交", Toast.LENGTH_SHORT).show();
                // Success closes the host activity; showProgress below still runs.
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        } else if (COMMANDID_INFO.equals(commandId)) {
            boolean state = (boolean) rtnExtra.get("s");
            if (state) {
                school = (School) rtnExtra.get("d");
                Log.e("image", school.entrance + "da");
                setData();
                // Editors get an editable form only when the server's "f" flag is true. Even then
                // province and city are re-locked after setEnable, since setEnable would unlock
                // them. Users without edit rights always get a read-only form.
                if (hasEditRole) {
                    setEnable((Boolean) rtnExtra.get("f"));
                    spinnerProvince.setEnabled(false);
                    spinnerCity.setEnabled(false);

                } else {
                    setEnable(false);
                }

                addMap(school.latitude, school.longitude);

            } else {
                setEnable(true);
                addMap(null, null);
            }
        }
        // Runs after every command, hiding the bar that attemptInput showed.
        showProgress(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results change nothing on school. Map results carry the address under "addrss"
        // and the coordinates as doubles defaulting to 0. So a result missing them still yields
        // "0.0" strings that pass the non-empty checks.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_MAP:
                    school.address = data.getStringExtra("addrss");
                    school.latitude = String.valueOf(data.getDoubleExtra("latitude", 0));
                    school.longitude = String.valueOf(data.getDoubleExtra("longitude", 0));
                    addMap(school.latitude, school.longitude);
                    break;
                case REQUEST_CODE_LICENCE:
                    // The returned "id" is what gets submitted and what smallImageUrl is built
                    // from; the same pattern repeats for the entrance and identity photos.
                    school.licence = data.getStringExtra("id");
                    String path = data.getStringExtra("filePath");
                    schoolLicence.setImageUrl(String.format(NetRequest.smallImageUrl, (school.licence)));
                    Log.e("school.licence", school.licence);
                    break;
                case REQUEST_CODE_ENTRANCE:
                    school.entrance = data.getStringExtra("id");
                    String entrance = data.getStringExtra("filePath");
                    schoolEntrance.setImageUrl(String.format(NetRequest.smallImageUrl, (school.entrance)));
                    Log.e("school.entrance", school.entrance);

                    break;
                case REQUEST_CODE_IDENTITY:
                    school.managerIdentity = data.getStringExtra("id");
                    String identity = data.getStringExtra("filePath");
                    managerIdentity.setImageUrl(String.format(NetRequest.smallImageUrl, (school.managerIdentity)));
                    Log.e("school.managerIdentity", school.managerIdentity);
                    break;
            }
        }
        // super runs for every result, OK or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The map picker is started from this fragment so its result returns here with
        // REQUEST_CODE_MAP. The photo pickers go through PictureActivity.start with the host
        // activity, and each passes its own request code.
        switch (v.getId()) {
            case R.id.btn_map: {
                Intent intent = new Intent(getActivity(), BaiduMapActivity.class);
                startActivityForResult(intent, REQUEST_CODE_MAP);
            }
            break;
            case R.id.school_licence:
                PictureActivity.start(getActivity(), REQUEST_CODE_LICENCE);
                break;
            case R.id.school_entrance:
                PictureActivity.start(getActivity(), REQUEST_CODE_ENTRANCE);
                break;
            case R.id.manager_identity:
                PictureActivity.start(getActivity(), REQUEST_CODE_IDENTITY);
                break;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the commit item that onOptionsItemSelected turns into attemptInput.
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Commit triggers validation and submission; super is still called for every item, commit
        // included.
        switch (item.getItemId()) {
            case R.id.main_toolbar_commit:
                attemptInput();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
