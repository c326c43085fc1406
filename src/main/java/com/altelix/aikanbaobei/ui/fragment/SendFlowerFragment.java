/*
 * Lets the user pick children from a list and send them a flower. onCreateView reads the school
 * code and class id from the launching intent and asks SendFlowerService for the children with
 * GET_CHILDS_SAFFLOWER. The returned maps are shown through an adapter over the shared list.
 * Tapping a row toggles that child's ID in the shared selection set, and the toolbar send item
 * posts the set with DO_SEND. Both replies come back through onExcutedCommand, which either fills
 * the list or, after a successful send, closes the activity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.SendFlowerService;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 发小红花
 */
public class SendFlowerFragment extends BaseFragment {

    ListView listView;
    CommonAdapter<HashMap> adapter;

    String schoolCode;

    /**
     * Backing list handed to the adapter; rows are added to this same instance, so the adapter
     * sees them once notifyDataSetChanged is called.
     */
    List<HashMap> list = new ArrayList<HashMap>();
    /**
     * IDs of the selected children, taken from each row's ID value. The adapter reads it to set
     * checkboxes, the click listener edits it, and the send request passes it as childIdSet.
     */
    Set set = new HashSet();

    /**
     * Blocks a second DO_SEND while one is pending: it is cleared when a send starts and set again
     * when the DO_SEND reply arrives, whether or not it succeeded.
     */
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_CHILDS_SAFFLOWER".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                // The "d" rows are appended to whatever the list already holds, then the adapter
                // is told to redraw.
                list.addAll((List<HashMap>) rtnExtra.get("d"));
                adapter.notifyDataSetChanged();
            }
        } else if ("DO_SEND".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                // A successful send closes the host activity; the reply message is still shown as
                // a toast below.
                getActivity().finish();
            }
            clickAble = true;
            showToast((String) rtnExtra.get("m"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_flower, container, false);

        initToolbar("送出小红花");
        setMenu();
        schoolCode = getActivity().getIntent().getStringExtra("sid");

        listView = ViewUtil.$(view, R.id.childs_list);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("sid", schoolCode);
        map.put("cid", getActivity().getIntent().getStringExtra("cid"));
        doAsyncCommnad(SendFlowerService.class, "GET_CHILDS_SAFFLOWER", map);

        adapter = new CommonAdapter<HashMap>(getActivity(), list, R.layout.item_list_child_flower) {
            @Override
            public void convert(AdapterViewHolder holder, HashMap item) {
                TextView tv = holder.<TextView>getView(R.id.tv_child_name);
                tv.setText((String) item.get("NAME"));
                tv.setTag(item.get("ID"));
                ImageView todayImg = holder.getView(R.id.today_flower);
                // FLAG "1" shows the today icon; the click listener only toggles rows whose FLAG
                // is "0", so these rows cannot be selected.
                if (item.get("FLAG").equals("1")) {
                    todayImg.setVisibility(View.VISIBLE);
                } else {
                    todayImg.setVisibility(View.GONE);
                }

                TextView fcTxt = holder.getView(R.id.tv_flower_count);

                // ZS is cast to a double and truncated to an int for display, so 3.0 shows as 3.
                double zs = (double) item.get("ZS");
                int count = (int) zs;
                String cStr1 = SendFlowerFragment.this.getString(R.string.show_flower1);
                String cStr2 = String.valueOf(count);
                String cStr3 = SendFlowerFragment.this.getString(R.string.show_flower2);
                SpannableString spannableString = new SpannableString(cStr1 + cStr2 + cStr3);
                // Only the count is coloured red: the span runs from the end of cStr1 to the end
                // of cStr1 plus cStr2. For example, a 4-character prefix and a count of "12"
                // colour characters 4 to 6.
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), cStr1.length(), cStr1.length() + cStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                fcTxt.setText(spannableString);

                CheckBox childChk = holder.getView(R.id.chk_child);

                Drawable drawable = getResources().getDrawable(R.drawable.check_child_flower);
                // setCompoundDrawables draws with the bounds already set on the drawable, so they
                // must be set first; here that is a 59-pixel square.
                drawable.setBounds(1, 1, 60, 60);
                childChk.setCompoundDrawables(drawable, null, null, null);

                // Row views are recycled, so the checked state is rebuilt from the selection set
                // on every bind rather than left on the view.
                childChk.setChecked(set.contains(item.get("ID")));
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Relies on the adapter storing its AdapterViewHolder as the row view's tag.
                AdapterViewHolder holder = (AdapterViewHolder) v.getTag();
                TextView tv = holder.getView(R.id.tv_child_name);

                CheckBox childChk = holder.getView(R.id.chk_child);

                if (list.get(position).get("FLAG").equals("0")) {
                    if (childChk.isChecked()) {
                        childChk.setChecked(false);
                        // The child ID stored as the name view's tag in convert is the key added
                        // to and removed from the set.
                        set.remove(tv.getTag());
                    } else {
                        childChk.setChecked(true);
                        set.add(tv.getTag());
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (R.id.main_toolbar_send == id) {
            // An empty selection shows a toast instead of sending; a non-empty one sends only
            // while clickAble is true.
            if (set.size() > 0) {
                if (clickAble) {
                    clickAble = false;
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("sid", schoolCode);
                    map.put("childIdSet", set);
                    doAsyncCommnad(SendFlowerService.class, "DO_SEND", map);
                }
            } else {
                showToast("请先选择宝宝！");
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
