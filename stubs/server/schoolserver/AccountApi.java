/*
 * Stand-in for the app's school server (which can't be had): account area.
 * server.md 1.1 A1-A5 (login, register, forgotten password) and 1.16 (version check, launch ad,
 * APK download) plus GET / (the app reads only its Date header). None of these needs a session.
 * Seed keys: "latestVersion", "advert" (image file next to seed.json), "apk" (optional file).
 */
package schoolserver;

final class AccountApi {

    static final String REG = "reg";
    static final String FORGET = "forget";

    private AccountApi() {
    }

    static void register(final SchoolServer server) {
        final String[] apk = new String[1];
        server.onSeed(() -> {
            server.setLatestVersion(server.seedString("latestVersion"));
            server.setAdvertFileId(server.storeSeedFile(server.seedString("advert")));
            apk[0] = server.storeSeedFile(server.seedString("apk"));
        });

        // GET / : any reply; Exchange adds the Date header.
        server.get("/", c -> c.ok());

        // A1 login (also the silent relogin): new session cookie on success.
        server.get("/login/{mobile}/{pwd}/page.do", c -> {
            String mobile = c.pathParam("mobile");
            String pwd = c.pathParam("pwd");
            Store.User u = c.store.userByMobile(mobile);
            if (u == null || pwd == null || !pwd.equalsIgnoreCase(u.pwd)) {
                c.server.log("login refused for " + mobile);
                c.fail("用户名或密码错误");
                return;
            }
            String sid = c.store.newSession(u.id);
            c.setSessionCookie(sid);
            c.server.log("login " + mobile + " uId=" + u.id + " session=" + sid);
            ScoreApi.loggedIn(c.store, u);
            c.reply(true, "登录成功", "uId", u.id);
        });

        // A2 register: send check code (also used by the change-mobile screen).
        server.get("/reg/sendCheckCode/{mobile}/page.do", c -> {
            String mobile = requireMobile(c);
            if (c.store.userByMobile(mobile) != null) throw new Call.Fail("该手机号已注册");
            sendCode(c, REG, mobile);
        });

        // A3 register: add user; tName is Base64 of the true name.
        server.get("/reg/addUser/{mobile}/{pwd}/{code}/page.do", c -> {
            String mobile = requireMobile(c);
            String pwd = c.pathParam("pwd");
            if (pwd == null || pwd.isEmpty()) throw new Call.Fail("请输入密码");
            if (c.store.userByMobile(mobile) != null) throw new Call.Fail("该手机号已注册");
            if (!c.store.useCheckCode(REG, mobile, c.pathParam("code"))) throw new Call.Fail("验证码错误");
            String name = c.b64Param("tName");
            Store.User u = c.store.addUser(mobile, pwd.toLowerCase(), name);
            c.server.log("registered " + mobile + " (" + u.name + ") uId=" + u.id);
            c.reply(true, "注册成功");
        });

        // A4 forgotten password: send check code to a registered mobile.
        server.get("/forget/password/sendCheckCode/{mobile}/page.do", c -> {
            String mobile = requireMobile(c);
            if (c.store.userByMobile(mobile) == null) throw new Call.Fail("该手机号未注册");
            sendCode(c, FORGET, mobile);
        });

        // A5 forgotten password: set the new (MD5) password.
        server.get("/forget/password/{mobile}/{pwd}/{code}/page.do", c -> {
            String mobile = requireMobile(c);
            String pwd = c.pathParam("pwd");
            Store.User u = c.store.userByMobile(mobile);
            if (u == null) throw new Call.Fail("该手机号未注册");
            if (pwd == null || pwd.isEmpty()) throw new Call.Fail("请输入密码");
            if (!c.store.useCheckCode(FORGET, mobile, c.pathParam("code"))) throw new Call.Fail("验证码错误");
            u.pwd = pwd.toLowerCase();
            c.server.log("password reset for " + mobile);
            c.reply(true, "密码修改成功");
        });

        // VR1 version check: s=true only when a newer version exists.
        server.get("/check/version/{version}/info.do", c -> {
            String latest = c.server.getLatestVersion();
            String current = c.pathParam("version");
            if (latest != null && !latest.isEmpty() && compareVersions(latest, current) > 0) {
                c.reply(true, "发现新版本 " + latest, "version", latest);
            } else {
                c.reply(false, "已是最新版本");
            }
        });

        // VR2 APK download: the seed's "apk" file, else 404.
        server.get("/downloadAPK/page.do", c -> {
            Store.StoredFile f = c.store.file(apk[0]);
            if (f == null) c.notFound();
            else c.bytes(200, "application/vnd.android.package-archive", f.bytes);
        });

        // VR3 launch advert: {"fileid": id or ""}.
        server.get("/getHyInfo/page.do", c -> c.ok("fileid", c.server.getAdvertFileId()));
    }

    private static String requireMobile(Call c) {
        String mobile = c.pathParam("mobile");
        if (mobile == null || mobile.trim().isEmpty()) throw new Call.Fail("请输入手机号");
        return mobile.trim();
    }

    /** The SMS of the real server: a code kept in the store and written to the log. */
    private static void sendCode(Call c, String purpose, String mobile) {
        String code = c.store.newCheckCode(purpose, mobile);
        c.server.log("check code for " + mobile + ": " + code);
        c.reply(true, "验证码已发送");
    }

    /** Dotted numbers compared part by part ("1.10" > "1.9"); non-digits after a part's digits are ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0;
            long q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int i = 0;
        while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i))) i++;
        return i == 0 ? 0 : Long.parseLong(s.substring(0, i));
    }
}
