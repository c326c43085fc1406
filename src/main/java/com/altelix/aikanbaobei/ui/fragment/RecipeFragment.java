/*
 * Lists the school's recipes grouped by cooking day in a pull-to-refresh list, where each row is a
 * day header with a grid of that day's recipes. Pages are loaded through "qryCookbook": the
 * "cbdate" in each reply becomes the cursor for the next load-more, while a refresh clears the
 * cursor and page number so the next reply replaces the list. Users whose role is YZ or CJZ get an
 * add menu and editable details. Results from the add screen are merged into the date-ordered
 * groups, and results from the detail pager replace or remove that day's group. All of these paths
 * share dataList and the one adapter that renders it.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Recipe;
import com.altelix.aikanbaobei.models.RecipeList;
import com.altelix.aikanbaobei.models.Role;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.RecipeService;
import com.altelix.aikanbaobei.ui.activity.RecipeAddActivity;
import com.altelix.aikanbaobei.ui.activity.RecipeDetailActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecipeFragment extends BaseFragment implements XListView.IXListViewListener{
    private XListView mListView;
    private CommonAdapter<RecipeList> adapter;
    private ArrayList<RecipeList> dataList;
    private Handler mHandler;
    /**
     * Page counter sent with each query; it starts at 1, rises after every successful reply and
     * goes back to 1 on refresh.
     */
    private int pageNo = 1;
    private int pageSize = 1;
    /**
     * Date cursor taken from the last reply; when it is empty, the next reply replaces the list
     * instead of being appended to it.
     */
    private String date = "";
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_DETAIL = 2;
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";
    private static final String EXTRA_ROLE = "role";

    private static final String TAG = "RecipeFragment";
    public static RecipeFragment newInstance(String schoolCode, String role) {
        RecipeFragment fragment = new RecipeFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_SCHOOL_CODE, schoolCode);
        args.putString(EXTRA_ROLE, role);
        fragment.setArguments(args);
        return fragment;
    }
    private String schoolCode = null;
    private String role = null;
    private boolean canEdit = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            schoolCode = getArguments().getString(EXTRA_SCHOOL_CODE);
            role = getArguments().getString(EXTRA_ROLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_recipe, container, false);
        initToolbar("园内食谱");

        // Only the YZ and CJZ roles can edit; this flag also decides whether the detail pages
        // offer delete.
        if(Role.YZ.toString().equals(role) || Role.CJZ.toString().equals(role)) {
            canEdit = true;
        }

        if(canEdit){
            setMenu();
        }

        mListView = (XListView)view.findViewById(R.id.list);
        dataList = new ArrayList<RecipeList>();

        adapter = new CommonAdapter<RecipeList>(getActivity(),dataList,R.layout.item_list_recipe) {
            @Override
            public void convert(AdapterViewHolder holder, final RecipeList item) {
                // cookDate is expected as three dash-separated parts. The third is shown as the
                // day and the second, followed by 月, as the month; a value with fewer than two
                // dashes throws here.
                String cookDate[] = item.cookDate.split("-");
                holder.setText(R.id.tv_day,cookDate[2]);
                holder.setText(R.id.tv_month,cookDate[1]+"月");
                // Each day row gets its own grid adapter over that day's recipe list, showing a
                // small image by file id and the recipe's type text.
                holder.setGridAdapter(R.id.gridview,new CommonAdapter<Recipe>(getActivity(),item.recipeList,R.layout.item_grid_recipe) {
                    @Override
                    public void convert(AdapterViewHolder holder, Recipe item) {

                        holder.setImageUrl(R.id.image_recipe, String.format(NetRequest.smallImageUrl,item.fileid));
                        holder.setText(R.id.tv_recipe_name,Recipe.RecipeType.getText(Integer.valueOf(item.type)));
                    }
                });

                holder.setGridItemClickListener(R.id.gridview, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Opens the detail pager on the whole day's list at the tapped grid index,
                        // with REQUEST_DETAIL so that the result comes back to onActivityResult.
                        RecipeDetailActivity.start(getActivity(),item, position,canEdit,REQUEST_DETAIL);
                    }
                });
            }
        };

        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);

        // Stops any refresh or load-more indicators and stamps the refresh time before the first
        // query goes out.
        onLoad();
        getDate();

        mHandler = new Handler();
        return view;
    }


    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        if ("qryCookbook".equals(commandId)) {
            Log.e(TAG,rtnExtra.toString());
            boolean s = (boolean)rtnExtra.get("s");
            if(s){
                // An empty cursor means a first load or a refresh, so the old rows are dropped
                // before the new ones are added; otherwise the reply is appended as a load-more.
                if(TextUtils.isEmpty(date)) {
                    dataList.clear();
                }
                dataList.addAll((ArrayList<RecipeList>)rtnExtra.get("d"));
                // This is stored after the empty-cursor check above; storing it first would make a
                // refresh append to the old rows.
                date = rtnExtra.get("cbdate").toString();
                pageNo++;

                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(),rtnExtra.get("m").toString(),Toast.LENGTH_SHORT).show();
            }
            // Runs on both success and failure, so the list's loading indicators stop either way.
            onLoad();
        }
    }

    private void getDate(){
        HashMap< String, Object > param = new HashMap<>();
        // All values are sent as strings, and pageSize is 1.
        param.put("pageNo",String.valueOf(pageNo));
        param.put("pageSize",String.valueOf(pageSize));
        param.put("cbdate",date);
        param.put("schoolId",schoolCode);

        doAsyncCommnad(RecipeService.class,"qryCookbook",param);
    }
    @Override
    public void onLoadMore() {
        getDate();
    }

    @Override
    public void onRefresh() {
        // Resetting both the page number and the cursor makes the next reply replace the list.
        pageNo = 1;
        date = "";
        getDate();
    }


    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        Date now = new Date();
        // The current time becomes the list's refresh time, formatted with Locale.CHINA.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = sdf.format(now);
        mListView.setRefreshTime(time);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_wonderful_moment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_toolbar_add:
                RecipeAddActivity.start(getActivity(),schoolCode,REQUEST_CODE_ADD);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled screen leaves the list unchanged.
        if(Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_ADD:
                    // The add screen returns one Recipe under "d". It is wrapped in a one-item day
                    // group in case no group for its date exists yet.
                    Recipe recipe = (Recipe) data.getSerializableExtra("d");
                    RecipeList recipeList = new RecipeList();
                    recipeList.cookDate = recipe.cookbookDate;
                    ArrayList<Recipe> list = new ArrayList<>();
                    list.add(recipe);
                    recipeList.recipeList = list;

                    Date addCookDate = StringUtil.toDate(recipeList.cookDate);

                    // The walk keeps the groups newest-first. A matching date appends the recipe
                    // to that group, the first older group gets the new group inserted before it,
                    // and if the loop ends with i equal to the size, no group is older and the new
                    // one goes last. E.g. with groups for days 5, 3 and 1 and a new recipe on day
                    // 4, index 0 is neither equal nor older, index 1 is older, so the new group
                    // lands at index 1.
                    if(dataList.size() > 0){
                        int i = 0;
                        for(;i<dataList.size();i++){
                            RecipeList r = dataList.get(i);
                            Date cookDateList = StringUtil.toDate(r.cookDate);

                            if(addCookDate.equals(cookDateList)){
                                r.recipeList.add(recipe);
                                break;
                            }

                            if(addCookDate.after(cookDateList)){
                                dataList.add(i,recipeList);
                                break;
                            }
                        }
                        // Both breaks leave i below the size, even after an insert, so this fires
                        // only when the loop ran out.
                        if(i == dataList.size()){
                            dataList.add(recipeList);
                        }
                    }else{
                        dataList.add(recipeList);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case REQUEST_DETAIL:
                    // The detail pager returns the day's cookDate and the list left after its
                    // deletions.
                    String cookDate = (String)data.getSerializableExtra("cookDate");
                    Date cookDateDel = StringUtil.toDate(cookDate);
                    List<Recipe> delList = (List<Recipe>)data.getSerializableExtra("list");

                    for(int i=0;i<dataList.size();i++){
                        RecipeList r = dataList.get(i);
                        Date cookDateList = StringUtil.toDate(r.cookDate);

                        // The matching day group is replaced with one holding the returned list,
                        // or dropped when that list is empty. If no group matches, the list stays
                        // as it was.
                        if(cookDateDel.equals(cookDateList)){
                            dataList.remove(i);
                            RecipeList recipeDelList = new RecipeList();
                            recipeDelList.cookDate = cookDate;
                            recipeDelList.recipeList = delList;
                            if(delList.size() > 0) {
                                dataList.add(i, recipeDelList);
                            }
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
