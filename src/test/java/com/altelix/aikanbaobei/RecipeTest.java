/*
 * Drives the recipe screens as a head and as a parent of one school. Each test seeds recipes
 * straight into the server store, opens the week list with the extras the school grid uses, and
 * reads the day rows back as text. Adding or deleting runs through a second activity. Its result
 * is passed back by hand to the week list, which then reloads. The final row order shows how days
 * are sorted and how types are ordered within a day.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.ui.activity.RecipeActivity;
import com.altelix.aikanbaobei.ui.activity.RecipeAddActivity;
import com.altelix.aikanbaobei.ui.activity.RecipeDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import schoolserver.RecipeApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A very tall screen lets the ListView lay out every day row as a child view. Both days() and
 * dayGrid() only see laid-out children.
 */
@Config(qualifiers = "h2000dp")
public class RecipeTest extends AppTest {

    /**
     * Set by school(), which each test calls first. The recipe helpers read its code.
     */
    Store.School school;

    void school() {
        school = server.store.addSchool("阳光幼儿园");
        // Role "YZ" is the head, who may add and delete. The next member, with "JZ", is a parent
        // who can only view.
        server.store.addMember(AppDriver.newUser("13800000020", "secret1", "王园长").id, school.code, "YZ");
        server.store.addMember(AppDriver.newUser("13800000021", "secret1", "张妈妈").id, school.code, "JZ");
    }

    /**
     * Adds the recipe to the store's recipe list directly, with a one-byte PNG file named after
     * the dish. It returns the stored object, so tests can compare it with the store later.
     */
    RecipeApi.Recipe recipe(String date, String type, String name) {
        RecipeApi.Recipe r = new RecipeApi.Recipe();
        r.schoolCode = school.code;
        r.date = date;
        r.type = type;
        r.name = name;
        r.fileId = server.store.putFile(new byte[]{1}, "image/png", name + ".png", name + ".png");
        server.store.area(RecipeApi.Data.class).recipes.add(r);
        return r;
    }

    static String day(Calendar c) {
        // Zero-padded yyyy-MM-dd, so comparing these strings as strings orders them by date, which
        // the first test relies on.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Another day of this week than today. */
    static String otherDayThisWeek() {
        Calendar c = Calendar.getInstance();
        // Yesterday, unless today is Monday, in which case tomorrow is used. This keeps the day in
        // the same Monday-based week while never matching today.
        c.add(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 1 : -1);
        return day(c);
    }

    /** The recipes as the school grid opens them (MyYuanIndexFragment's extras). */
    RecipeActivity openRecipes(String role) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class);
        intent.putExtra("schoolCode", school.code);
        intent.putExtra("role", role);
        intent.putExtra("menuRole", role);
        RecipeActivity recipes = AppDriver.open(RecipeActivity.class, intent);
        // Waits until the list has laid out more than two child views, the sign that the week's
        // rows have arrived.
        AppDriver.waitUntil("the week", () -> ((ListView) recipes.findViewById(R.id.list)).getChildCount() > 2);
        return recipes;
    }

    /** Day rows as "dd MM月 types...". */
    static String days(Activity recipes) {
        StringBuilder out = new StringBuilder();
        ListView list = (ListView) recipes.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children holding a tv_day view are day rows, so header and footer views are
            // skipped.
            if (list.getChildAt(i).findViewById(R.id.tv_day) != null) {
                // A row with day dd, month MM and a breakfast recipe reads "dd MM月 早餐" followed by
                // ';'.
                out.append(String.join(" ", AppDriver.texts(list.getChildAt(i)))).append(";");
            }
        }
        return out.toString();
    }

    static GridView dayGrid(Activity recipes, int row) {
        ListView list = (ListView) recipes.findViewById(R.id.list);
        // getChildAt counts header views too, so row 0 means the first laid-out day row after the
        // headers.
        return (GridView) list.getChildAt(row + list.getHeaderViewsCount()).findViewById(R.id.gridview);
    }

    @Test
    public void headAddsARecipeWithAPictureOnTodayBesideAnotherDay() {
        school();
        String other = otherDayThisWeek();
        recipe(other, "0", "小米粥");
        AppDriver.login("13800000020", "secret1");
        RecipeActivity recipes = openRecipes("YZ");
        // At first only the seeded day is listed, with its one breakfast.
        assertEquals(other.substring(8) + " " + other.substring(5, 7) + "月 早餐;", days(recipes));

        AppDriver.clickMenu(recipes, R.id.main_toolbar_add);
        // The add screen is started by the list, so the same Intent is kept to send the result
        // back to the list later.
        Intent addIntent = AppDriver.nextStartedActivity();
        RecipeAddActivity add = AppDriver.open(RecipeAddActivity.class, addIntent);
        AppDriver.type(add, R.id.edit_recipe_name, "红烧鸡腿");
        AppDriver.click(add, R.id.recipe_type);
        // Dialog item 2 is stored as type "2", which the week list shows as 午餐.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        AppDriver.click(add, R.id.btn_add_image);
        Intent picture = AppDriver.nextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        String fileId = server.store.putFile(new byte[]{1}, "image/jpeg", "leg.jpg", "leg.jpg");
        // Plays the picture screen's reply: a result carrying the id of a file already in the
        // store.
        shadowOf(add).receiveResult(picture, Activity.RESULT_OK, new Intent().putExtra("id", fileId));
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        AppDriver.waitUntil("added", add::isFinishing);
        assertEquals("添加成功", AppDriver.latestToast());

        String today = day(Calendar.getInstance());
        // Index 0 is the seeded recipe, so the one just added is at index 1.
        RecipeApi.Recipe added = server.store.area(RecipeApi.Data.class).recipes.get(1);
        assertEquals(Arrays.asList(today, "2", "红烧鸡腿", fileId), Arrays.asList(added.date, added.type, added.name, added.fileId));
        // Robolectric does not deliver the add screen's result on its own. It is handed to the
        // list here so the list reloads.
        shadowOf(recipes).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppDriver.settle();
        String todayRow = today.substring(8) + " " + today.substring(5, 7) + "月 午餐;";
        String otherRow = other.substring(8) + " " + other.substring(5, 7) + "月 早餐;";
        // The later date comes first. If today sorts after the other day, today's lunch row is
        // listed above the other day's breakfast row, and below it if not.
        assertEquals(today.compareTo(other) > 0 ? todayRow + otherRow : otherRow + todayRow, days(recipes));
    }

    @Test
    public void aRecipeAddedForADayOlderThanEveryLoadedDayIsListedLast() {
        school();
        String today = day(Calendar.getInstance());
        recipe(today, "0", "小米粥");
        AppDriver.login("13800000020", "secret1");
        RecipeActivity recipes = openRecipes("YZ");

        AppDriver.clickMenu(recipes, R.id.main_toolbar_add);
        Intent addIntent = AppDriver.nextStartedActivity();
        RecipeAddActivity add = AppDriver.open(RecipeAddActivity.class, addIntent);
        AppDriver.type(add, R.id.edit_recipe_name, "南瓜小米粥");
        AppDriver.click(add, R.id.recipe_type);
        // Item 0 gives type "0", shown as breakfast.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AppDriver.click(add, R.id.text_date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to yesterday before it is confirmed, so the new recipe is dated a day
        // older than any day the list has loaded.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.click(add, R.id.btn_add_image);
        shadowOf(add).receiveResult(AppDriver.nextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id", server.store.putFile(new byte[]{1}, "image/jpeg", "p.jpg", "p.jpg")));
        AppDriver.clickMenu(add, R.id.main_toolbar_commit);
        AppDriver.waitUntil("added", add::isFinishing);

        shadowOf(recipes).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppDriver.settle();
        String y = day(yesterday);
        // Yesterday's row is added after today's, at the end of the list, not put in front.
        assertEquals(today.substring(8) + " " + today.substring(5, 7) + "月 早餐;" + y.substring(8) + " " + y.substring(5, 7) + "月 早餐;",
                days(recipes));
    }

    @Test
    public void headOpensADayAndDeletesOneOfItsRecipes() {
        school();
        String today = day(Calendar.getInstance());
        RecipeApi.Recipe leg = recipe(today, "2", "红烧鸡腿");
        // Lunch is stored before breakfast, yet the row lists breakfast first, so types are
        // ordered within a day rather than kept in insertion order.
        recipe(today, "0", "小米粥");
        AppDriver.login("13800000020", "secret1");
        RecipeActivity recipes = openRecipes("YZ");
        assertTrue(days(recipes).endsWith("月 早餐 午餐;"));

        GridView grid = dayGrid(recipes, 0);
        // Grid item 0 is the day's first type, here breakfast.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detailIntent = AppDriver.nextStartedActivity();
        RecipeDetailActivity detail = AppDriver.open(RecipeDetailActivity.class, detailIntent);
        AppDriver.settle();
        // The detail title joins the type's label and the dish name with an underscore.
        assertEquals("早餐_小米粥", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
        assertTrue(AppDriver.texts(detail).contains("小米粥"));

        AppDriver.clickMenu(detail, R.id.title_bar_delete);
        AppDriver.waitUntil("deleted", () -> "删除成功".equals(AppDriver.latestToast()));
        AppDriver.settle();
        // Only the lunch recipe is left in the store after the delete.
        assertEquals(Arrays.asList(leg), server.store.area(RecipeApi.Data.class).recipes);
        // After the delete the detail screen shows the day's remaining recipe in place of the
        // deleted one.
        assertEquals("午餐_红烧鸡腿", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());

        detail.onBackPressed();
        // Passing the detail screen's result back to the list reloads it, and the day now shows
        // lunch only.
        shadowOf(recipes).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        AppDriver.settle();
        assertTrue(days(recipes).endsWith("月 午餐;"));
    }

    @Test
    public void aParentSeesTheRecipesButMayNotAddOrDelete() {
        school();
        // Type "4" is shown as 晚餐.
        recipe(day(Calendar.getInstance()), "4", "面条");
        AppDriver.login("13800000021", "secret1");
        RecipeActivity recipes = openRecipes("JZ");
        assertTrue(days(recipes).endsWith("月 晚餐;"));
        // No add item in the toolbar for the parent role.
        assertNull(recipes.findViewById(R.id.main_toolbar_add));

        GridView grid = dayGrid(recipes, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        RecipeDetailActivity detail = AppDriver.openNext();
        AppDriver.settle();
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.contains("面条"));
        assertNull(detail.findViewById(R.id.title_bar_delete));
        // The parent still gets the picture pager, but no delete item.
        assertNotNull(detail.findViewById(R.id.viewPager));
    }
}
