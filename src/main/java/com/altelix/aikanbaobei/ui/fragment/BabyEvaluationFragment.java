/*
 * Shows a paged, filterable grid of contest entries, with city, school and class spinners plus a
 * name search, and lets the user open an entry or sign up a child. onCreateView seeds the school
 * choices with an "all" entry, loads cities from a bundled XML asset, requests the first page, and
 * then wires the spinners, the grid and pull-to-refresh. Every filter change, search or pull sets
 * pageNo and calls getDataRemote, which turns the current spinner positions into request
 * parameters. Replies come back in onExcutedCommand keyed by command id; it fills the shared lists
 * behind the adapters. The options menu holds a sign-up entry plus one item per own child, and
 * each path opens the sign-up activity with a different MODULE_TO flag.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.XmlParserHandler;
import com.altelix.aikanbaobei.models.CityModel;
import com.altelix.aikanbaobei.models.ProvinceModel;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.models.response.EvaluationBabyInfo;
import com.altelix.aikanbaobei.models.response.EvaluationBabyMainResponse;
import com.altelix.aikanbaobei.models.response.EvaluationSchoolResponse;
import com.altelix.aikanbaobei.models.response.EvaluationSignUpNResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.BabyEvaluationService;
import com.altelix.aikanbaobei.ui.activity.BabyEvaluationSignUpActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class BabyEvaluationFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Replaced in initCityDatas by the first province's cities with an "all" entry at index 0, so
	 * its indexes line up with cities and with spnCity positions.
	 */
	List<CityModel> cityList = new ArrayList<CityModel>();
	// 获取报名列表 报名的孩子
	List<EvaluationBabyInfo> myBabyList = new ArrayList<EvaluationBabyInfo>();
	// 获取评选列表 所有的
	List<EvaluationBabyInfo> allBabyList = new ArrayList<EvaluationBabyInfo>();
	// 所属城市数据源
	private List<String> cities = new ArrayList<String>();
	// 所属学校数据源
	List<School> schoolList = new ArrayList<School>();

	/**
	 * Display names kept parallel to schoolList by index; index 0 is always "全部", backed by the
	 * shared school whose schoolCode is empty.
	 */
	private List<String> schools = new ArrayList<String>();
	// 年级数据源
	private List<String> classes = new ArrayList<String>();
	// 下拉框
	private Spinner spnCity, spnClass;
	// 搜索框
	private EditText edtTxtSearch;
	// 搜索按钮
	private ImageView btnSearch;

	/**
	 * Stays disabled while the city spinner is on "all", because no school list is fetched for
	 * that choice.
	 */
	private Spinner spnSchool;
	// 当前所选城市
	private String cityCode = "";
	// 当前选择的所属学校
	private String schoolCode = "";
	// 当前选择的年级编号
	private String classId = "";
	// 页号
	private int pageNo = 1;
	// GridView数据适配器
	private CommonAdapter<EvaluationBabyInfo> mainAdapter;
	// 城市数据源adapter
	private ArrayAdapter<String> cityAdapter;
	// 所属学校数据源适配器
	private ArrayAdapter<String> schoolAdapter;
	// 年级adapter
	private ArrayAdapter<String> classAdapter;
	// 表格控件
	private GridView gridView;
	// 下拉刷新控件
	private PullToRefreshGridView mPullRefreshGridView;
	// 为了更统一规范 和易维护
	private School school = new School();
	// 报名孩子数标记
	private int count = 0;

	/**
	 * 模块来自哪里标志
	 */
	public static final String MODULE_TO = "MODULE_TO";
	/**
	 * 点击列表标记
	 */
	public static final String TO_GRID = "TO_GRID";
	/**
	 * 点击报名标记
	 */
	public static final String TO_SIGN_UP = "TO_SIGN_UP";
	/**
	 * 点击姓名标记
	 */
	public static final String TO_NAME = "TO_NAME";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_baby_evaluation,
				container, false);
		initToolbar("和宝贝形象代言人评选");

		// 获取控件
		spnCity = ViewUtil.$(view, R.id.spinner_city); // 城市选择下拉框
		spnSchool = ViewUtil.$(view, R.id.spinner_school); // 所属学校选择下拉框
		spnClass = ViewUtil.$(view, R.id.spinner_class); // 班级选择下拉框
		edtTxtSearch = ViewUtil.$(view, R.id.editt_baby_name); // 选手姓名搜索框

		btnSearch = ViewUtil.$(view, R.id.btn_search); // 搜索按钮
		mPullRefreshGridView = ViewUtil.$(view, R.id.gridview);

		// 页面加载 使学校下拉框 数据源为 全部

		school.schoolCode = "";
		// Seeded before initSearchSpan builds the school adapter, so position 0 exists and maps to
		// an empty schoolCode.
		school.name = "全部";
		schoolList.add(school);
		schools.add(0, "全部");

		// 初始化 城市列表
		initCityDatas();
		// 获取数据
		getDataRemote();
		// 获取下拉 选项
		initSearchSpan();
		return view;
	}

	@Override
	protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
		// Each branch first checks the Boolean "s" success flag, then reads the response object
		// stored under its own key.
		if ("EVALUATION_MAIN".equals(commandId)) {
			if ((boolean) rtnExtra.get("s")) {
				EvaluationBabyMainResponse evaluationBabyMainResponse = (EvaluationBabyMainResponse) rtnExtra
						.get("evaluationBabyMainResponse");
				List<EvaluationBabyInfo> mList = evaluationBabyMainResponse
						.getMyBabyList();
				// Own children are replaced only on page 1, so appending later pages leaves the
				// menu items unchanged.
				if (mList != null && pageNo == 1) {
					myBabyList.clear();
					myBabyList.addAll(mList);
				}
				List<EvaluationBabyInfo> aList = evaluationBabyMainResponse
						.getAllBabyList();
				// 判断当前页号是否为第一页 如果是第一页 说明是第一次加载数据
				if (1 == pageNo) {
					count = evaluationBabyMainResponse.getCount();
					allBabyList.clear();
				}
				// 应对下拉刷新中的 已经到了列表末尾
				if (aList != null && aList.size() > 0) {
					allBabyList.addAll(evaluationBabyMainResponse
							.getAllBabyList());
				}
				// The grid adapter wraps allBabyList itself, so mutating the list and notifying is
				// enough to redraw.
				mainAdapter.notifyDataSetChanged();
			} else if (pageNo > 1) {
				// 加载失败 下一次上拉仍加载这一页
				pageNo--;
			}
			// Runs after both success and failure so the pull-to-refresh indicator always stops.
			mPullRefreshGridView.onRefreshComplete();
			setMenu();
		} else if ("EVALUATION_SCHOOL_LIST".equals(commandId)) {
			if ((boolean) rtnExtra.get("s")) {
				EvaluationSchoolResponse evaluationSchoolResponse = (EvaluationSchoolResponse) rtnExtra
						.get("evaluationSchoolResponse");
				// Resets to only the "all" entry before appending, so schools of a previously
				// chosen city do not remain.
				clearSchoolSpn();

				List<School> sList = evaluationSchoolResponse.getSchoolList();
				// 给学校列表指定数据源
				if (sList != null && sList.size() > 0) {
					schoolList.addAll(sList);
					for (int i = 0; i < sList.size(); i++) {
						schools.add(sList.get(i).name);
					}
				}
				schoolAdapter.notifyDataSetChanged();
			}
		} else if ("EVALUATION_BABY_SIGNUP".equals(commandId)) {
			if ((boolean) rtnExtra.get("s")) {
				EvaluationSignUpNResponse evaluationSignUpNResponse = (EvaluationSignUpNResponse) rtnExtra
						.get("evaluationSignUpNResponse");
				// A second success flag inside the response must also hold before the sign-up list
				// is used.
				if (evaluationSignUpNResponse.getS()) {
					final ArrayList<EvaluationBabyInfo> signUpList = (ArrayList<EvaluationBabyInfo>) evaluationSignUpNResponse
							.getSignUpList();
					if (signUpList != null && signUpList.size() > 0) {
						// One candidate goes straight to the sign-up screen; with several, the
						// dialog index "which" maps back into signUpList because getBabyName keeps
						// the list order.
						if (signUpList.size() == 1) {
							signUpTo(signUpList.get(0));
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity())
									.setTitle("选择要报名的宝宝")
									// 弹出对话框的标题
									.setItems(getBabyName(signUpList),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													signUpTo(signUpList
															.get(which));
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													dialog.dismiss();
												}
											});
							AlertDialog selectKindDialog = builder.create();
							selectKindDialog.show();
						}
					}
				}
			}
		}

	}

	/**
	 * 每次显示前 重建 options menu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Item ids follow a fixed scheme: 0 is sign-up and myBabyList[i] gets id i+1, so two
		// children get ids 1 and 2; onOptionsItemSelected subtracts 1 to map back.
		menu.clear();
		// 新增menu
		menu.add(0, 0, 0, "报名");
		for (int i = 0; i < myBabyList.size(); i++) {
			menu.add(0, i + 1, i + 1, myBabyList.get(i).getName());
		}

	}

	/**
	 * 城市数据
	 */
	private void initCityDatas() {
		// 解析地区数据xml文件
		AssetManager assets = getActivity().getAssets();
		try {
			// Any failure while opening or parsing is caught below and leaves cities empty, so the
			// city spinner then has no entries.
			InputStream input = assets.open("city_ln.xml");
			SAXParserFactory spf = SAXParserFactory.newInstance();

			SAXParser parser = spf.newSAXParser();
			XmlParserHandler handler = new XmlParserHandler();
			parser.parse(input, handler);
			input.close();
			// Only the first province is used; the inserted "all" entry has an empty id, so
			// choosing it sends an empty cityCode.
			List<ProvinceModel> provinceList = handler.getDataList();

			// 如果没有默认选中第一个市
			if (provinceList != null && !provinceList.isEmpty()) {
				// 获取默认选中第一个省份的全部市
				cityList = provinceList.get(0).getCityList();
				// 第一项 全部：不限城市
				cityList.add(0, new CityModel("", "全部"));

				for (int i = 0; i < cityList.size(); i++) {
					cities.add(cityList.get(i).getName());
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化页面 加载 查询 年级下拉框 城市下拉框 为 策略， 学校 策略为有限
	 */
	private void initSearchSpan() {
		// 初始化年级 下拉框
		classes.add("全部");
		// Spinner position doubles as classId in getDataRemote: 小班 sends "1", 中班 "2", 大班 "3", and
		// 全部 sends "".
		classes.add("小班");
		classes.add("中班");
		classes.add("大班");

		classAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.spinner_checked_text, classes);
		classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnClass.setAdapter(classAdapter);
		spnClass.setSelection(0, true); // 默认选中第一项
		spnClass.setOnItemSelectedListener(this); // 使Spinner与监听关联起来

		cityAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.spinner_checked_text, cities);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 设置样式
		spnCity.setAdapter(cityAdapter);
		// 默认选中第一项
		spnCity.setSelection(0, true);
		spnCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Switching city first returns the school spinner to "all", so getDataRemote does
				// not send a school from the old city.
				spnSchool.setSelection(0);
				if (position == 0) {
					// 清空学校spinner
					clearSchoolSpn();
					schoolAdapter.notifyDataSetChanged();
					// 全部没有学校
					spnSchool.setEnabled(false);
				} else {
					// 根据所选城市 获取学校
					cityCode = cityList.get(position).getId();
					// The school list arrives asynchronously under EVALUATION_SCHOOL_LIST; the
					// grid reload below does not wait for it.
					HashMap<String, Object> hashMap = new HashMap<>();
					hashMap.put("cityCode", cityCode);
					doAsyncCommnad(BabyEvaluationService.class,
							"EVALUATION_SCHOOL_LIST", hashMap);
					spnSchool.setEnabled(true);
				}
				// 选择城市时 页面从第一页加载
				pageNo = 1;
				// 监听城市下拉框 当选择城市时 页面重新加载
				getDataRemote();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 加载学校列表 适配器配置
		schoolAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.spinner_checked_text, schools);
		schoolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 设置样式
		spnSchool.setAdapter(schoolAdapter);
		// 默认选中第一项
		spnSchool.setSelection(0, true);
		// 监听学校 选择事件
		spnSchool.setOnItemSelectedListener(this);
		// 默认学校选择下拉框不可点击
		spnSchool.setEnabled(false);
		// 搜索按钮 添加观察者模式
		btnSearch.setOnClickListener(this);

		// 初始化GridView 配置
		mainAdapter = new CommonAdapter<EvaluationBabyInfo>(getActivity(),
				allBabyList, R.layout.item_grid_evaluation) {
			@Override
			public void convert(AdapterViewHolder holder,
					EvaluationBabyInfo item) {
				String logoId = item.getLogoId();
				// A blank logo id shows the bundled face image; otherwise the image URL is
				// NetRequest.baseUrl + "/getSlImg/" + logoId + "/page.do".
				if (StringUtil.isBlank(logoId)) {
					holder.setImageResource(R.id.ci_photo, R.drawable.face_student);
				} else {
					holder.setImageUrl(R.id.ci_photo, NetRequest.baseUrl
							+ "/getSlImg/" + logoId + "/page.do");
				}

				TextView tv = holder.getView(R.id.text_title);
				tv.setText(item.getName());
			}
		};

		// 给GridView 设置 下拉刷新 如果点击到最后一行 执行自动瀑布流加载 直至数据为空
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// 向下拉动 重新加载第一页
						pageNo = 1;
						// Pulling down restarts at page 1, which makes onExcutedCommand clear both
						// lists before filling them.
						getDataRemote();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// 向上拉动 加载下一页
						pageNo++;
						// Pulling up advances the page; if that request fails, onExcutedCommand
						// steps pageNo back so the next pull retries the same page.
						getDataRemote();
					}
				});

		gridView = mPullRefreshGridView.getRefreshableView();
		gridView.setAdapter(mainAdapter);
		// 给GridView 注册一个点击 事件监听器
		gridView.setOnItemClickListener(this);
	}

	/**
	 * 获取页面数据
	 */
	private void getDataRemote() {
		// 获取 当前选中 城市的编号
		if (spnCity.getSelectedItemPosition() > -1)
			cityCode = cityList.get(spnCity.getSelectedItemPosition()).getId();
		// 获取 当前选中 的年级ID值
		if (spnClass.getSelectedItemPosition() > -1) {
			// When called from onCreateView, before initSearchSpan sets any adapter, the spinners
			// report -1, so cityCode, classId and schoolCode keep their initial empty values for
			// the first request.
			classId = spnClass.getSelectedItemPosition() == 0 ? "" : String
					.valueOf(spnClass.getSelectedItemPosition());
		}
		// 获取 当前选中的 学校 学校编号 不为 0
		if (spnSchool.getSelectedItemPosition() > -1) {
			// Valid because schoolList and the school spinner share indexes; position 0 gives the
			// empty code of the "all" placeholder.
			schoolCode = schoolList.get(spnSchool.getSelectedItemPosition()).schoolCode;
		}
		// 获取数据
		HashMap<String, Object> hashMap = new HashMap<>();
		// All parameters are sent as strings; the name is trimmed, so a search box holding only
		// spaces sends an empty name.
		hashMap.put("pageNo", String.valueOf(pageNo));
		hashMap.put("cityCode", cityCode);
		hashMap.put("schoolCode", schoolCode);
		hashMap.put("classId", classId);
		hashMap.put("name", edtTxtSearch.getText().toString().trim());

		doAsyncCommnad(BabyEvaluationService.class, "EVALUATION_MAIN",
				hashMap);

	}

	/**
	 * 获取报名时要填写信息数据准备
	 * 
	 * @param babyList
	 * @return 数组
	 */
	private String[] getBabyName(ArrayList<EvaluationBabyInfo> babyList) {
		// Order follows babyList so the dialog's clicked index selects the same child.
		List<String> list = new ArrayList<>();
		for (EvaluationBabyInfo baby : babyList) {
			list.add(baby.getName());
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 跳转到报名界面 逻辑封装
	 * 
	 * @param babyInfo
	 */
	private void signUpTo(EvaluationBabyInfo babyInfo) {
		// 判断该幼儿是否报名
		String state = babyInfo.getState();
		// Passes the whole entry and its state, flagged TO_SIGN_UP so the target screen knows the
		// sign-up path opened it.
		Intent intent = new Intent(getActivity(),
				BabyEvaluationSignUpActivity.class);
		intent.putExtra("babyInfo", babyInfo);
		intent.putExtra("state", state);
		intent.putExtra(MODULE_TO, TO_SIGN_UP);
		startActivity(intent);

	}

	// 年级或学校选中事件
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// 点击下拉框 全部列表重新加载
		pageNo = 1;
		// Shared by the class and school spinners; any change restarts from page 1 with all
		// current filters.
		getDataRemote();
	}

	// 年级或学校未选中事件
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * 清空学校数据数组
	 */
	private void clearSchoolSpn() {
		// Both lists are cleared and refilled together to keep names and School objects aligned by
		// index.
		schools.clear();
		schoolList.clear();
		schools.add("全部");
		schoolList.add(school);
	}

	// 查询按钮监听
	@Override
	public void onClick(View v) {
		// 重置 页号
		pageNo = 1;
		// 查询数据
		getDataRemote();
	}

	// GridView 选中事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(),
				BabyEvaluationSignUpActivity.class);
		// 点击列表跳转到相应孩子的详情，传递enrollId
		intent.putExtra("enrollId", allBabyList.get(position).getEid());
		intent.putExtra(MODULE_TO, TO_GRID);
		startActivity(intent);
		System.out.println("----- 跳转到详情 -----");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 0 is the sign-up entry; the request carries no parameters, and its reply is handled
		// in the EVALUATION_BABY_SIGNUP branch.
		if (item.getItemId() == 0) {
			// 点击报名
			// 判断可报名的宝宝数是否大于0 大于0则请求报名列表

			if (count > 0) {
				doAsyncCommnad(BabyEvaluationService.class,
						"EVALUATION_BABY_SIGNUP", null);
			} else {
				showToast("您没有可报名的孩子");
			}
		} else if (item.getItemId() < myBabyList.size() + 1) {
			// Ids 1 to myBabyList.size() map to myBabyList[id - 1]; the student id, school code,
			// entry id and state are passed with TO_NAME.
			Intent intent = new Intent(getActivity(),
					BabyEvaluationSignUpActivity.class);
			// 传递 幼儿的编号过去
			intent.putExtra("studentId", myBabyList.get(item.getItemId() - 1)
					.getSid());
			// 将这个宝宝所在的学校 传递过去
			intent.putExtra("schoolCode",
					myBabyList.get(item.getItemId() - 1).getSchoolCode());
			// 报名ID
			intent.putExtra("enrollId", myBabyList.get(item.getItemId() - 1)
					.getEid());
			intent.putExtra("state", myBabyList.get(item.getItemId() - 1)
					.getState());
			intent.putExtra(MODULE_TO, TO_NAME);
			startActivity(intent);

		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
