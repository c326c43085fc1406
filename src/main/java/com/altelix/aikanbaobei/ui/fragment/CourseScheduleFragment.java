/*
 * Shows one class's four daily course slots, two morning and two afternoon, for a date picked with
 * previous and next buttons. Courses are fetched a month at a time through asynchronous service
 * commands, and the results come back in onExcutedCommand. onCreateView reads the launching
 * intent, requests the current month and sets the screen up by role: "JZ" gets read-only fields
 * plus the child's flower count and photo, while other roles get editable fields and a send-flower
 * button. Months that loaded are recorded in monthList and their per-day maps merged into
 * monthCourseMap, which setCourseText reads before fetching again. Saving sends the four slots as
 * JSON and, on success, updates the cached day.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ClassMember;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.CouserScheduleService;
import com.altelix.aikanbaobei.ui.activity.SendFlowerActivity;
import com.altelix.aikanbaobei.util.GsonUtil;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseScheduleFragment extends BaseFragment {

    private static final int REQUEST_CODE_MEMBER_MODIFY = 1;
    String className;
    String schoolCode;
    String classId;
    String childId;
    /**
     * "JZ" selects the read-only view with the flower display, and any other value gets the
     * editable view. It must be present in the intent, because onCreateView calls equals on it.
     */
    String menuRole;
    ListView listView;

    EditText courseAm1EdtTxt;
    EditText courseAm2EdtTxt;
    EditText coursePm1EdtTxt;
    EditText coursePm2EdtTxt;
    CircleImage childPhoto;
    TextView childFlowerTxt;
    LinearLayout sendFlowerLin;
    LinearLayout showFlowerLin;
    TextView dateStrTxt;
    List<ClassMember> list = new ArrayList<>();
    /**
     * Holds year-month prefixes, the first seven characters of a requested date, but only for
     * months whose fetch succeeded, so a failed month is fetched again when it is revisited.
     */
    List<String> monthList = new ArrayList<>();
    /**
     * Keyed by the dash-form day string that setCourseText builds; each value maps slot keys "0"
     * to "3" to course text.
     */
    Map<String, Map<String, String>> monthCourseMap = new HashMap<>();
    /**
     * Blocks a second DO_UPDATE_COURSE until the reply to the first arrives; the reply resets it
     * whether or not the save succeeded.
     */
    boolean clickAble = true;

    /**
     * 指令执行完成后的回调
     *
     * @param commandId 指令唯一标识
     * @param rtnExtra  执行指令后返回的参数，参数key值由具体业务决定
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_COUSER_SCHEDULE".equals(commandId)) {
            // When "s" is false, the fields and monthList are left unchanged.
            if ((boolean) rtnExtra.get("s")) {
                String dateStr = (String) rtnExtra.get("date");
                monthList.add(dateStr.substring(0, 7));//只有取到的月份才算已加载，失败的月份再次进入时重新获取

                Object object = rtnExtra.get("d");
                if (object != null && object != "") {
                    // Merges the month's day maps into the cache, replacing any cached days with
                    // the server's values, then looks up the day that was requested, using the
                    // date echoed back.
                    monthCourseMap.putAll((Map) rtnExtra.get("d"));
                    Map<String, String> dateCourseMap = monthCourseMap.get(dateStr);
                    if (dateCourseMap != null && dateCourseMap.size() > 0) {
                        // Keys "0" and "1" are the morning slots and "2" and "3" the afternoon
                        // ones, the same keys onOptionsItemSelected uses when saving.
                        courseAm1EdtTxt.setText(dateCourseMap.get("0"));
                        courseAm2EdtTxt.setText(dateCourseMap.get("1"));
                        coursePm1EdtTxt.setText(dateCourseMap.get("2"));
                        coursePm2EdtTxt.setText(dateCourseMap.get("3"));
                    } else {
                        courseAm1EdtTxt.setText("");
                        courseAm2EdtTxt.setText("");
                        coursePm1EdtTxt.setText("");
                        coursePm2EdtTxt.setText("");
                    }
                } else {
                    // An empty payload means the month has no courses, so the fields are cleared
                    // but the month still counts as loaded.
                    courseAm1EdtTxt.setText("");
                    courseAm2EdtTxt.setText("");
                    coursePm1EdtTxt.setText("");
                    coursePm2EdtTxt.setText("");
                }
            }
        } else if ("DO_UPDATE_COURSE".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                // On success the reply echoes the saved day and the JSON that was sent, so the
                // cache is updated without fetching the month again.
                String dateStr = (String) rtnExtra.get("d");
                String course = (String) rtnExtra.get("course");
                monthCourseMap.put(dateStr, GsonUtil.getHashMap(course));
            }
            // The message is shown for both success and failure.
            showToast((String) rtnExtra.get("m"));
            clickAble = true;
        } else if ("GET_CHILD_SAFFLOWER".equals(commandId)) {

            if((boolean) rtnExtra.get("s")) {

                String logoId = (String) rtnExtra.get("FILEID");
                double zs = (double) rtnExtra.get("ZS");
                // The count arrives as a double and is truncated to an int for display.
                int count = (int) zs;
                String cStr1 = getString(R.string.show_flower1);
                String cStr2 = String.valueOf(count);
                String cStr3 = getString(R.string.show_flower2);
                SpannableString spannableString = new SpannableString(cStr1 + cStr2 + cStr3);
                // Colours only the count red: the span starts at the end of the first string and
                // covers the count's digits, so a 4-character prefix and a count of 12 give the
                // range 4 to 6.
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), cStr1.length(), cStr1.length() + cStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                childFlowerTxt.setText(spannableString);

                // A blank file id falls back to the bundled student face; otherwise the id is
                // formatted into the small-image URL.
                if (StringUtil.isBlank(logoId)) {
                    childPhoto.setImageResource(R.drawable.face_student);
                } else {
                    childPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, logoId));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_schedule, container, false);
        className = getActivity().getIntent().getStringExtra("className");
        initToolbar(className + "课程表");

        schoolCode = getActivity().getIntent().getStringExtra("sid");
        classId = getActivity().getIntent().getStringExtra("classId");
        childId = getActivity().getIntent().getStringExtra("childId");
        menuRole = getActivity().getIntent().getStringExtra("menuRole");

        if(!menuRole.equals("JZ")) {
            setMenu();
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("cid", classId);
        // The reply's echoed date becomes the cache key, so this format must match the key
        // setCourseText derives from the displayed label.
        map.put("date", StringUtil.toNormalStringDate(new Date()));
        doAsyncCommnad(CouserScheduleService.class, "GET_COUSER_SCHEDULE", map);

        dateStrTxt = ViewUtil.$(view, R.id.date_str);
        // The label uses the custom format with 年, 月 and 日, which the navigation buttons parse and
        // shift and which setCourseText converts to dash form.
        dateStrTxt.setText(StringUtil.toCustomStringDate(new Date()));
        courseAm1EdtTxt = ViewUtil.$(view, R.id.course_am1);
        courseAm2EdtTxt = ViewUtil.$(view, R.id.course_am2);
        coursePm1EdtTxt = ViewUtil.$(view, R.id.course_pm1);
        coursePm2EdtTxt = ViewUtil.$(view, R.id.course_pm2);
        sendFlowerLin = ViewUtil.$(view, R.id.send_flower_lin);
        showFlowerLin = ViewUtil.$(view, R.id.show_flower_lin);

        if(menuRole.equals("JZ")) {

            courseAm1EdtTxt.setEnabled(false);
            courseAm2EdtTxt.setEnabled(false);
            coursePm1EdtTxt.setEnabled(false);
            coursePm2EdtTxt.setEnabled(false);
            sendFlowerLin.setVisibility(View.GONE);
            showFlowerLin.setVisibility(View.VISIBLE);
            // childPhoto and childFlowerTxt are bound only in this branch, which is also the only
            // place GET_CHILD_SAFFLOWER is requested.
            childPhoto = ViewUtil.$(view, R.id.child_photo);
            childFlowerTxt = ViewUtil.$(view, R.id.child_flower);
            HashMap<String, Object> childFlowerMap = new HashMap<>();
            childFlowerMap.put("sid", schoolCode);
            childFlowerMap.put("childId", childId);
            doAsyncCommnad(CouserScheduleService.class, "GET_CHILD_SAFFLOWER", childFlowerMap);
        } else {
            showFlowerLin.setVisibility(View.GONE);
            sendFlowerLin.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btn_pre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateStr = dateStrTxt.getText().toString();
                // Moves the label back one day, then shows that day's courses; setCourseText
                // fetches the month first if it has not loaded yet.
                String dayBeforeStr = StringUtil.getSpecifiedDayBefore(dateStr);
                dateStrTxt.setText(dayBeforeStr);
                setCourseText(dayBeforeStr);
            }
        });
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateStr = dateStrTxt.getText().toString();
                String dayAfterStr = StringUtil.getSpecifiedDayAfter(dateStr);
                dateStrTxt.setText(dayAfterStr);
                setCourseText(dayAfterStr);
            }
        });
        view.findViewById(R.id.send_flower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the flower-sending screen with the school and class ids.
                Intent i = new Intent(getActivity(), SendFlowerActivity.class);
                i.putExtra("sid", schoolCode);
                i.putExtra("cid", classId);
                startActivity(i);
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_commit == item.getItemId()) {
            boolean valid = true;
            String dateStr = dateStrTxt.getText().toString();
            String courseAm1 = courseAm1EdtTxt.getText().toString().trim();
            String courseAm2 = courseAm2EdtTxt.getText().toString().trim();
            String coursePm1 = coursePm1EdtTxt.getText().toString().trim();
            String coursePm2 = coursePm2EdtTxt.getText().toString().trim();

            View focusView = null;
            String toastStr = getString(R.string.course_error);

            // Each trimmed entry may be at most 20 characters, and the first field over the limit,
            // checked in slot order, takes focus. For example, a 21-character second slot focuses
            // that field, shows the course_error toast and sends nothing.
            if (!StringUtil.isBlank(courseAm1) && courseAm1.length() > 20) {
                focusView = courseAm1EdtTxt;
                valid = false;
            } else if (!StringUtil.isBlank(courseAm2) && courseAm2.length() > 20) {
                focusView = courseAm2EdtTxt;
                valid = false;
            } else if (!StringUtil.isBlank(coursePm1) && coursePm1.length() > 20) {
                focusView = coursePm1EdtTxt;
                valid = false;
            } else if (!StringUtil.isBlank(coursePm2) && coursePm2.length() > 20) {
                focusView = coursePm2EdtTxt;
                valid = false;
            }

            // "valid" stays true only when every course entry is within the length limit
            if (valid) {
                // A tap while a save is still pending is ignored.
                if(clickAble) {
                    clickAble = false;
                    HashMap<String, Object> map = new HashMap<>();

                    Map<String, String> courseMap = new HashMap<>();
                    courseMap.put("0", courseAm1);
                    courseMap.put("1", courseAm2);
                    courseMap.put("2", coursePm1);
                    courseMap.put("3", coursePm2);
                    Gson gson = new Gson();
                    // Sends a JSON object with keys "0" to "3"; empty slots are sent as empty
                    // strings.
                    map.put("course", gson.toJson(courseMap, Map.class));
                    map.put("cid", classId);
                    // Converts the displayed label to the dash form used as the day key, matching
                    // setCourseText.
                    map.put("d", dateStr.replace("年", "-").replace("月", "-").replace("日", ""));
                    doAsyncCommnad(CouserScheduleService.class, "DO_UPDATE_COURSE", map);
                }
            } else {
                // focusView is non-null here, because valid becomes false only in a branch that
                // also sets it.
                focusView.requestFocus();
                showToast(toastStr);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gets its result from the cache when the day's month has loaded; otherwise it clears the
     * fields and requests the month, and the reply fills them in later.
     */
    public void setCourseText(String dayStr) {
        String ymdStr = dayStr.replace("年", "-").replace("月", "-").replace("日", "");
        // The first seven characters of the dash form are the year-month, matching the entries in
        // monthList.
        String ymStr = ymdStr.substring(0, 7);
        if (monthList.contains(ymStr)) {
            Map<String, String> dateCourseMap = monthCourseMap.get(ymdStr);
            if (dateCourseMap != null && dateCourseMap.size() > 0) {
                courseAm1EdtTxt.setText(dateCourseMap.get("0"));
                courseAm2EdtTxt.setText(dateCourseMap.get("1"));
                coursePm1EdtTxt.setText(dateCourseMap.get("2"));
                coursePm2EdtTxt.setText(dateCourseMap.get("3"));
            } else {
                courseAm1EdtTxt.setText("");
                courseAm2EdtTxt.setText("");
                coursePm1EdtTxt.setText("");
                coursePm2EdtTxt.setText("");
            }
        } else {
            //该月课程取到之前不显示前一天的课程
            courseAm1EdtTxt.setText("");
            courseAm2EdtTxt.setText("");
            coursePm1EdtTxt.setText("");
            coursePm2EdtTxt.setText("");
            // Sends the day itself, and the reply caches its whole month and shows this day.
            HashMap<String, Object> map = new HashMap<>();
            map.put("cid", classId);
            map.put("date", ymdStr);
            doAsyncCommnad(CouserScheduleService.class, "GET_COUSER_SCHEDULE", map);
        }
    }
}
