/*
 * Shows the user's avatar, name and sex, plus a locally stored score total, in read-only views,
 * with a toolbar item that opens the records screen. onCreateView inflates the layout, disables
 * each field and starts GET_USER_BASIC_INFO through SettingService. Results come back to
 * onExcutedCommand, keyed by command id, and that method fills the views. The score in the
 * tvBirthday view is read from local storage under the key zzcTotalScore, not taken from the
 * server response. onActivityResult swaps the avatar when a pick with REQUEST_CODE_IMG returns.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.UserSettingInfo;
import com.altelix.aikanbaobei.models.response.UserSettingInfoResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.ui.activity.IntegralRecordsLoadActivity;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.HashMap;

public class IntegralFragment extends BaseFragment {
    CircleImage ciPhoto;
    EditText edtTxtName;
    TextView tvSex;
    TextView tvBirthday;

    /**
     * Starts empty and later holds either the logo id from the server or the id returned by an
     * image pick.
     */
    String fileId = "";
    String name, sex, bir;

    private final static int REQUEST_CODE_IMG = 21;
    public static final int SHOW_RESPONSE = 0;
    private String result;
    private String url;
    // 总积分
    private String zzcTotalScore;

    private String userid;

    /**
     * The result map must carry a Boolean under "s", because unboxing a missing value throws. The
     * info command also needs "infoResponse", and the modify command needs "m".
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_USER_BASIC_INFO".equals(commandId)) {
            boolean success = (Boolean) rtnExtra.get("s");
            if (success) {
                UserSettingInfoResponse infoResponse = (UserSettingInfoResponse) rtnExtra.get("infoResponse");
                // Two flags gate the update: the command's own "s" and the parsed response's getS.
                // Both must be true before any view changes.
                if (infoResponse.getS()) {
                    UserSettingInfo info = infoResponse.getInfo();
                    if (info != null) {
                        fileId = info.getLogoId();
                        // A blank logo id falls back to the bundled face_student drawable.
                        // Otherwise the id is inserted into the NetRequest.smallImageUrl format
                        // string.
                        if (StringUtil.isBlank(fileId)) {
                            ciPhoto.setImageResource(R.drawable.face_student);
                        } else {
                            ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, fileId));
                        }

                        name = info.getName();
                        if (!StringUtil.isBlank(name)) {
                            edtTxtName.setText(name);
                            // Setting the selection to name.length() puts the cursor after the
                            // last character.
                            edtTxtName.setSelection(name.length());
                        }

                        sex = info.getSex();
                        // A blank sex or "1" maps to male with tag "1". Any other value, such as
                        // "0" or "2", maps to female with tag "2".
                        if (StringUtil.isBlank(sex) || "1".equals(sex)) {
                            tvSex.setTag("1");
                            tvSex.setText(getResources().getString(R.string.text_male));
                        } else {
                            tvSex.setTag("2");
                            tvSex.setText(getResources().getString(R.string.text_female));
                        }

                        // The total is not part of the info response, so this shows whatever was
                        // last stored under zzcTotalScore.
                        zzcTotalScore = SPUtils.getString(getActivity(), "zzcTotalScore");

                        tvBirthday.setText(zzcTotalScore);
                        tvBirthday.setTextColor(Color.RED);

                    }
                }
            }
        } else if ("MODIFY_USER_BASIC_INFO".equals(commandId)) {
            // On success the host activity finishes. The "m" message is toasted in both cases, so
            // it must be present.
            boolean success = (Boolean) rtnExtra.get("s");
            if (success) {
                getActivity().finish();
            }
            showToast(rtnExtra.get("m").toString());
        }

        // This is a separate if rather than an else-if, so it is tested after the branches above,
        // and it only prints.
        if ("GET_USER_INTEGRAL".equals(commandId)) {
            System.out.println(" --- 进来了，说明可行 --- ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_total_number, container, false);

        initToolbar("积分");

        setMenu();
        ciPhoto = ViewUtil.$(view, R.id.ci_photo);
        edtTxtName = ViewUtil.$(view, R.id.et_name);
        // The name, sex and total views are each made non-focusable and disabled, and given black
        // text explicitly.
        edtTxtName.setFocusable(false);
        edtTxtName.setEnabled(false);
        edtTxtName.setTextColor(Color.BLACK);
        tvSex = ViewUtil.$(view, R.id.tv_sex);
        // The tag stays empty until an info response sets it to "1" or "2".
        tvSex.setTag("");
        tvSex.setTextColor(Color.BLACK);
        tvSex.setFocusable(false);
        tvSex.setEnabled(false);
        tvBirthday = ViewUtil.$(view, R.id.tv_birthday);
        tvBirthday.setTextColor(Color.BLACK);
        tvBirthday.setFocusable(false);
        tvBirthday.setEnabled(false);

        // Sent with null params, and the reply arrives in onExcutedCommand.
        doAsyncCommnad(SettingService.class, "GET_USER_BASIC_INFO", null);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.record, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the record item starts IntegralRecordsLoadActivity. The super call runs for every
        // item.
        if (R.id.main_toolbar_record == item.getItemId()) {
            Intent intent1 = new Intent(getActivity(), IntegralRecordsLoadActivity.class);
            startActivity(intent1);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with REQUEST_CODE_IMG is handled. The data must carry an "id" extra and a
        // "filePath" extra, and the path is parsed as a Uri and shown directly.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_IMG:
                    fileId = data.getStringExtra("id");
                    ciPhoto.setImageURI(Uri.parse(data.getStringExtra("filePath")));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
