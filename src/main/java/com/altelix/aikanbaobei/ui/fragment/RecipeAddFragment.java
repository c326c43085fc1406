/*
 * Form for adding one recipe for a school: a name, a date, a meal type and a picture. The date
 * label opens a date picker, the type label opens a list dialog, and the image opens
 * PictureActivity, whose result supplies the picture id. The toolbar commit item checks the form
 * and sends addCookbook to RecipeService. A successful reply is turned into a Recipe returned to
 * the host activity as its result.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Recipe;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.RecipeService;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.views.widgets.NetImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RecipeAddFragment extends BaseFragment implements View.OnClickListener {
    private static final String EXTRA_SCHOOL_CODE = "schoolCode";

    /**
     * Request code matched in onActivityResult to take the picked picture's id.
     */
    private static final int REQUEST_CODE_PICTURE = 1;

    private String schoolCode = null;
    private TextView recipeType;
    private Spinner spinnerRecipeType;
    private TextView textDate;
    private EditText editRecipeName;
    private NetImage imageAdd;
    /**
     * Stays null until PictureActivity returns RESULT_OK, and attempt refuses to send while it is
     * empty.
     */
    private String recipeImageId = null;
    private String[] typeArray;
    /**
     * Name and date are copied from the fields when sending, so the returned Recipe carries the
     * values that were sent.
     */
    private String name = null;
    private String date = null;
    /**
     * Index of the chosen entry in typeArray; 0 is sent unless the user picks another type.
     */
    private int type = 0;

    /**
     * The school code travels in the fragment arguments, so onCreate can read it back after the
     * fragment is re-created.
     */
    public static RecipeAddFragment newInstance(String schoolCode) {
        RecipeAddFragment fragment = new RecipeAddFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_SCHOOL_CODE, schoolCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments schoolCode stays null and is sent as schoolId that way.
        if (getArguments() != null) {
            schoolCode = getArguments().getString(EXTRA_SCHOOL_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recipe_add, container, false);

        initToolbar("添加菜谱");
        setMenu();

        textDate = (TextView) rootView.findViewById(R.id.text_date);
        Date now = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // The date starts as today in yyyy-MM-dd, the same format the date picker writes.
        textDate.setText(sf.format(now));
        textDate.setOnClickListener(this);

        typeArray = getResources().getStringArray(R.array.spinner_recipe_type);
        recipeType = (TextView) rootView.findViewById(R.id.recipe_type);
        recipeType.setText("早餐");
        recipeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("选择类型")
                        .setItems(typeArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                recipeType.setText(typeArray[which]);
                                // Stores the position rather than the text; that index is what
                                // goes to the server as type.
                                type = which;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create()
                        .show();
            }
        });

        editRecipeName = (EditText) rootView.findViewById(R.id.edit_recipe_name);

        imageAdd = (NetImage) rootView.findViewById(R.id.btn_add_image);
        imageAdd.setOnClickListener(this);

        return rootView;
    }

    /**
     * Validates the form and sends it. The name is checked before the picture, so only the first
     * missing item is reported and focused.
     */
    private void attempt() {
        editRecipeName.setError(null);

        name = editRecipeName.getText().toString();
        date = textDate.getText().toString();

        boolean valid = true;
        View focusView = null;

        String toastStr = "";

        if (TextUtils.isEmpty(name)) {
            toastStr = "请输入菜名！";
            valid = false;
            focusView = editRecipeName;
        } else if (TextUtils.isEmpty(recipeImageId)) {
            toastStr = "请选择图片！";
            valid = false;
            focusView = imageAdd;
        }

        if (valid) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("schoolId", schoolCode);
            param.put("type", type);
            param.put("name", name);
            param.put("cookbookDate", date);
            param.put("fileid", recipeImageId);
            doAsyncCommnad(RecipeService.class, "addCookbook", param);
        } else {
            showToast(toastStr);
            focusView.requestFocus();
        }
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Replies without an "m" message are ignored entirely, including successful ones.
        if (commandId.equals("addCookbook") && rtnExtra.get("m") != null) {
            Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            boolean s = (Boolean) rtnExtra.get("s");

            // On success the reply's "d" becomes the new recipe id, and the Recipe goes back under
            // key "d" with RESULT_OK before the host activity closes.
            if (s) {
                String id = rtnExtra.get("d").toString();
                Recipe recipe = new Recipe();
                recipe.recipeid = id;
                recipe.cookbookDate = date;
                recipe.name = name;
                recipe.fileid = recipeImageId;
                recipe.type = String.valueOf(type);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("d", recipe);
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK ,intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_date :
                // The picker opens on today's date, not on the date already shown.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        AlertDialog.THEME_HOLO_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // DatePicker months count from 0, so one is added and single
                                // digits get a leading zero; for example, monthOfYear 2 and day 5
                                // give "03" and "05".
                                textDate.setText(new StringBuilder().append(year).append("-")
                                        .append((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1))
                                        .append("-")
                                        .append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth));
                            }

                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;

            case R.id.btn_add_image :
                PictureActivity.start(getActivity(), REQUEST_CODE_PICTURE);
                break;

            default :
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK keeps the previous picture id and image.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_PICTURE :
                    recipeImageId = data.getStringExtra("id");
                    // Shows the picked picture by putting its id into NetRequest.imageUrl.
                    imageAdd.setImageUrl(String.format(NetRequest.imageUrl, recipeImageId));
                    break;

                default :
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_toolbar_commit:
                // Only the commit item validates and sends; every item still goes on to the
                // superclass.
                attempt();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
