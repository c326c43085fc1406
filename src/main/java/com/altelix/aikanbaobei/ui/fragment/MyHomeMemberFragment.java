/*
 * Shows a member profile read from local storage: the photo, a read-only name and the school name
 * are loaded from keys zzcPhoto, zzcTrueName and zzcSchollName. The toolbar title is the stored
 * name. Below, a list of three feature rows comes from the parallel images and text arrays through
 * the static MyAdapter. A tap on any row shows the same notice. An image-pick result with
 * REQUEST_CODE_IMG replaces the shown photo and keeps the returned file id in fileId.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.zzctools.ZzcAlertView;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.HashMap;

public class MyHomeMemberFragment extends
        BaseFragment {
    CircleImage ciPhoto;
    EditText edtTxtName;
    TextView tvSex;
    TextView tvBirthday;
    String sex;
    String bir;
    String name;
    String fileId = "";
    /**
     * onActivityResult matches this code to know the result carries an image id and file path.
     */
    private static final int REQUEST_CODE_IMG = 21;
    private String zzcTrueName, zzcPhoto, zzcSchollName, userid, result, url;
    public static final int SHOW_RESPONSE = 0;
    /**
     * MyAdapter takes its row count from images and reads text with the same index, so text must
     * be at least as long as images.
     */
    private int[] images = new int[]{R.drawable.myhome_sport,
            R.drawable.myhome_watch, R.drawable.myhome_food,};
    private String[] text = new String[]{"运动管家", "智能手表", "营养管家",};

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myhomemember,
                container, false);
        zzcSchollName = SPUtils.getString(getActivity(), "zzcSchollName");
        zzcTrueName = SPUtils.getString(getActivity(), "zzcTrueName");
        zzcPhoto = SPUtils.getString(getActivity(), "zzcPhoto");
        initToolbar(zzcTrueName);
        setMenu();
        ciPhoto = ViewUtil.$(view, R.id.ci_tx);

        ciPhoto.setImageURI(Uri.parse(zzcPhoto));

        edtTxtName = ViewUtil.$(view, R.id.et_xm);
        // Non-focusable and disabled keep the name display-only; the colour is then set explicitly
        // to black.
        edtTxtName.setFocusable(false);
        edtTxtName.setEnabled(false);
        edtTxtName.setTextColor(Color.BLACK);
        edtTxtName.setText(zzcTrueName);

        // Despite its name, tvSex shows the stored school name and, like the name field, is
        // disabled.
        tvSex = ViewUtil.$(view, R.id.tv_szy);
        tvSex.setTag("");
        tvSex.setTextColor(Color.BLACK);
        tvSex.setFocusable(false);
        tvSex.setEnabled(false);
        tvSex.setText(zzcSchollName);

        ListView listView = (ListView) view.findViewById(R.id.member_list);
        listView.setAdapter(new MyAdapter(getActivity(), images, text));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every row position shows the same notice, whichever item was tapped.
                ZzcAlertView.ShowMsg("功能暂未开放", getActivity());
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the superclass call, so its items exist when the superclass
        // adds its own.
        inflater.inflate(R.menu.memberchange, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (R.id.main_toolbar_memberchange == item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    // shows the picked image in the photo view
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are skipped, leaving the current photo and fileId unchanged.
        if (Activity.RESULT_OK == resultCode) {


            switch (requestCode) {
                case REQUEST_CODE_IMG:
                    // With RESULT_OK and this code, data is expected to carry both "id" and
                    // "filePath" extras.
                    fileId = data.getStringExtra("id");
                    ciPhoto.setImageURI(Uri.parse(data.getStringExtra("filePath")));
                    break;
                default:
                    break;

            }
        }
        // The superclass sees every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Static, so it keeps only the arrays and inflater it is given and holds no reference to the
     * fragment.
     */
    private static class MyAdapter extends BaseAdapter {
        private int[] images;
        private String[] text;
        private LayoutInflater layoutInflater;

        public MyAdapter(Context context, int[] images, String[] text) {
            this.images = images;
            this.text = text;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the drawable resource id, boxed as an Integer, not a row model.
            return images[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // A new row is inflated on every call; convertView is not used.
            View v = layoutInflater.inflate(R.layout.fragment_memeberitem, null);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_image);
            TextView tv = (TextView) v.findViewById(R.id.text_name);
            iv.setImageResource(images[i]);
            tv.setText(text[i]);
            return v;
        }

    }
}
