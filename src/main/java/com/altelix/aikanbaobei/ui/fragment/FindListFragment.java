/*
 * Shows a paged list of schools with pull-to-refresh and load-more inside a parent fragment that
 * implements PullUpListener. It never fetches data itself: pulling down asks the parent for page 1
 * and pulling up asks for pageNo + 1. The parent then pushes results back with refreshData, which
 * appends, or refreshData4Map, which replaces. The first page comes from the fragment arguments
 * and is shown when the view is created.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.ui.activity.FindDetailActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 找园 地图列表界面
 */
public class FindListFragment extends Fragment implements XListView.IXListViewListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM_DATA_LIST = "dataList";

    /**
     * Bound to the parent fragment in onStart and cleared in onStop, so pull callbacks outside
     * that window would hit null.
     */
    private PullUpListener pullUpListener;
    /**
     * Backs the adapter; appendList holds only the first page passed in the arguments.
     */
    private ArrayList<School> list = new ArrayList<>();
    private CommonAdapter<School> adapter;
    private XListView listView;

    int pageNo = 1;//已加载的页码，下一页加载成功后由 FindYuanFragment 更新
    private ArrayList<School> appendList = new ArrayList<>();

    public FindListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param list an ArrayList<School>
     * @return A new instance of fragment FindListFragment.
     */
    public static FindListFragment newInstance(ArrayList<School> list, int pageNo) {
        FindListFragment fragment = new FindListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM_DATA_LIST, list);
        args.putInt("pageNo", pageNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            appendList = (ArrayList<School>) getArguments().getSerializable(ARG_PARAM_DATA_LIST);
            pageNo = getArguments().getInt("pageNo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_find_list, container, false);
        listView = (XListView) view.findViewById(R.id.list);
        adapter = new CommonAdapter<School>(getActivity(), list, R.layout.item_list_find_school) {
            @Override
            public void convert(AdapterViewHolder holder, School item) {
                // If "米" appears after the first character, only the last character is enlarged
                // (for example "350米" enlarges "米"); otherwise the last two are (for example
                // "1.2公里" enlarges "公里").
                String distance = item.distance;
                SpannableString spannableString = new SpannableString(distance);
                // 距离单位部分使用 16dp 字号显示
                if (!StringUtil.isBlank(distance)) {
                    if (distance.indexOf("米") > 0) {
                        spannableString.setSpan(new AbsoluteSizeSpan(16, true), distance.length() - 1, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannableString.setSpan(new AbsoluteSizeSpan(16, true), distance.length() - 2, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    TextView jl = holder.getView(R.id.jl);
                    jl.setText(spannableString);
                }
                // Shown as "name(level)", for example "A(B)" for name A and level B.
                holder.setText(R.id.name, String.format("%s(%s)", item.name, item.level));
                holder.setText(R.id.state, item.category);
                holder.setText(R.id.address, item.address);

            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), FindDetailActivity.class);
                // The clicked School object is passed to FindDetailActivity as the "school" extra.
                intent.putExtra("school", (School) parent.getItemAtPosition(position));
                startActivity(intent);
            }
        });

        listView.setXListViewListener(this);

        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        // The initial page is appended and also ends any refresh or load-more indicator.
        refreshData(appendList);

        return view;
    }

    @Override
    public void onRefresh() {
        pullUpListener.nextPage(1);
    }

    @Override
    public void onLoadMore() {
        // Only asks for the next page; pageNo itself is not changed here.
        pullUpListener.nextPage(pageNo + 1);
    }

    /**
     * Stops both pull indicators and stamps the header with the current time.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = sdf.format(now);
        listView.setRefreshTime(time);
    }

    /**
     * 向列表中再添加一页数据
     *
     * @param sList
     */
    public void refreshData(ArrayList<School> sList) {
        // Needs the adapter and list view that onCreateView creates, so it must not be called
        // before the view exists.
        onLoad();
        list.addAll(sList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole list instead of appending, and also ends the pull indicators.
     */
    public void refreshData4Map(ArrayList<School> sList) {
        onLoad();
        list.clear();
        list.addAll(sList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The parent fragment must implement PullUpListener, or this cast throws
        // ClassCastException.
        pullUpListener = (PullUpListener) getParentFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        pullUpListener = null;
    }

    public interface PullUpListener {
        void nextPage(int pageNo);
    }
}
