/*
 * Stand-in for the app's school server (which can't be had): the personal settings area.
 * server.md 1.1 (SettingService, URLs of the replacement): the user's basic info, password, mobile (with
 * the check code of /reg/sendCheckCode), the push kinds the user turned off ("1" 精彩时间, "2" 校园通知,
 * "3" 校园风采) and the log of log-outs. All need a session.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class SettingApi {

    /** The area's own data: disabled push kinds by user id, and log-outs (user id, time). */
    public static final class Data {
        public final Map<String, TreeSet<String>> doNotPush = new HashMap<String, TreeSet<String>>();
        final List<String[]> logouts = new ArrayList<String[]>();
    }

    private SettingApi() {
    }

    static void register(SchoolServer server) {
        // GET_USER_BASIC_INFO: {d: {LOGOID, TRUENAME, SEX, BIRTHDAY}}
        server.get("/setting/qryUserInfo/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Map<String, String> info = new LinkedHashMap<String, String>();
            synchronized (c.store) {
                info.put("LOGOID", u.logoId);
                info.put("TRUENAME", u.name);
                info.put("SEX", u.sex);
                info.put("BIRTHDAY", u.birthday);
            }
            c.ok("d", info);
        });

        // MODIFY_USER_BASIC_INFO: name (Base64), sex "1"/"2", birthday yyyy-MM-dd or "", fileId (avatar)
        server.get("/setting/updateUserInfo/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String name = c.b64Param("name");
            String sex = c.param("sex");
            String birthday = c.param("birthday");
            String fileId = c.param("fileId");
            if (name == null || name.trim().isEmpty()) throw new Call.Fail("请输入姓名");
            if (birthday != null && !birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new Call.Fail("生日格式不正确");
            }
            if (fileId != null && !fileId.isEmpty() && c.store.file(fileId) == null) throw new Call.Fail("头像不存在");
            synchronized (c.store) {
                u.name = name.trim();
                u.sex = "2".equals(sex) ? "2" : "1";
                u.birthday = birthday == null ? "" : birthday;
                u.logoId = fileId == null ? "" : fileId;
            }
            c.server.log("user info of " + u.mobile + ": " + u.name + ", " + u.sex + ", " + u.birthday + ", " + u.logoId);
            c.reply(true, "保存成功");
        });

        // MODIFY_USER_PASSWORD: both MD5; the old one must match
        server.get("/setting/updatePassword/{oldpwd}/{newpwd}/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String oldPwd = c.pathParam("oldpwd");
            String newPwd = c.pathParam("newpwd");
            if (newPwd == null || newPwd.isEmpty()) throw new Call.Fail("请输入新密码");
            synchronized (c.store) {
                if (oldPwd == null || !oldPwd.equalsIgnoreCase(u.pwd)) throw new Call.Fail("原密码错误");
                u.pwd = newPwd.toLowerCase();
            }
            c.server.log("password changed for " + u.mobile);
            c.reply(true, "密码修改成功");
        });

        // MODIFY_USER_MOBILE: the new mobile and the code sent to it by /reg/sendCheckCode
        server.get("/setting/updateMobile/{mobile}/{checkCode}/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String mobile = c.pathParam("mobile");
            if (mobile == null || mobile.trim().isEmpty()) throw new Call.Fail("请输入手机号");
            mobile = mobile.trim();
            Store.User other = c.store.userByMobile(mobile);
            if (other != null && other != u) throw new Call.Fail("该手机号已注册");
            if (!c.store.useCheckCode(AccountApi.REG, mobile, c.pathParam("checkCode"))) throw new Call.Fail("验证码错误");
            String old;
            synchronized (c.store) {
                old = u.mobile;
                u.mobile = mobile;
            }
            c.server.log("mobile changed from " + old + " to " + mobile);
            c.reply(true, "手机号修改成功");
        });

        // GET_DO_NOT_PUSH: d = the disabled kinds, comma separated ("" for none)
        server.get("/setting/qryDoNotPush/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Data data = c.store.area(Data.class);
            synchronized (c.store) {
                TreeSet<String> kinds = data.doNotPush.get(u.id);
                c.ok("d", kinds == null ? "" : String.join(",", kinds));
            }
        });

        // MODIFY_DO_PUSH: set = the disabled kinds, comma separated; replaces the old ones
        server.get("/setting/updateDoNotPush/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String set = c.param("set");
            TreeSet<String> kinds = new TreeSet<String>();
            if (set != null) {
                for (String kind : set.split(",")) {
                    kind = kind.trim();
                    if (kind.equals("1") || kind.equals("2") || kind.equals("3")) kinds.add(kind);
                }
            }
            Data data = c.store.area(Data.class);
            synchronized (c.store) {
                data.doNotPush.put(u.id, kinds);
            }
            c.server.log("push kinds off for " + u.mobile + ": " + kinds);
            c.reply(true, "设置成功");
        });

        // LOGOUT_LOG: records who logged out and when
        server.get("/setting/logoutLog/page.do", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Data data = c.store.area(Data.class);
            synchronized (c.store) {
                data.logouts.add(new String[]{u.id, time});
            }
            c.server.log("logout " + u.mobile + " uId=" + u.id + " at " + time);
            c.ok();
        });
    }
}
