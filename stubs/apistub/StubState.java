package apistub;

import cn.ralrotra.client55216.json.JSONArray;
import cn.ralrotra.client55216.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The stand-in's data and endpoint logic. One instance per seed load; every call runs while the
 * caller holds this object's monitor, so plain collections are enough.
 *
 * Users are known by the EncryptUserInfo token (32 hex digits) that login, registration, rename
 * and password change hand out; older tokens of a user stay valid. A missing or unknown token means
 * "not logged in": ZIDList then answers with the seed's defaultUser channels, and endpoints that need
 * a user answer Status "0" with NoRetry true.
 */
final class StubState {
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final List<Upload> files = new ArrayList<>();

        String raw(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        /** Trimmed value; the literal "null" (what the app sends for a null extra) counts as empty. */
        String s(String k) {
            String v = raw(k).trim();
            return v.equals("null") ? "" : v;
        }

        /** Leading integer of the value ("0null" gives 0); def when there is none. */
        long n(String k, long def) {
            String v = raw(k).trim();
            int i = (v.startsWith("-") || v.startsWith("+")) ? 1 : 0, j = i;
            while (j < v.length() && j < 18 && Character.isDigit(v.charAt(j))) j++;
            return j == i ? def : Long.parseLong(v.substring(0, j));
        }

        int i(String k, int def) {
            return (int) n(k, def);
        }
    }

    static final class Upload {
        String field, name, type;
        byte[] data;
    }

    static final class User {
        String name, password, phone = "", email = "";
        final List<Integer> channels = new ArrayList<>();
        final Set<Integer> notify = new LinkedHashSet<>();
        final Set<Long> favs = new LinkedHashSet<>();
        int ui;
        JSONArray menu;
    }

    static final class Lst {
        int zid, aid;
        String src = "";
        JSONObject conf;
        final List<Item> items = new ArrayList<>(); // newest first
    }

    static final class Item {
        long id;
        int zid;
        Lst list;
        JSONObject d;
    }

    final String base;
    private final JSONObject seed, pages, forms, catOpts, kinds, files, dynLists;
    private final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Lst> lists = new LinkedHashMap<>();
    private final Map<Long, Item> items = new TreeMap<>();
    private final List<JSONObject> submissions = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Map<String, Integer> refreshes = new HashMap<>();
    private final List<Integer> defChannels = new ArrayList<>();
    private final int defUi;
    private final SecureRandom rnd = new SecureRandom();
    private long nextId = 1;
    private int autoSeq = 1;

    StubState(JSONObject seed, String base) {
        this.seed = seed;
        this.base = base;
        for (Object o : seed.getJSONArray("channels")) channels.put(((JSONObject) o).getInt("ZID"), (JSONObject) o);
        JSONObject du = seed.getJSONObject("defaultUser");
        for (Object z : du.getJSONArray("channels")) defChannels.add(((Number) z).intValue());
        defUi = du.optInt("UIControl");
        for (Object o : seed.getJSONArray("users")) {
            JSONObject j = (JSONObject) o;
            User u = new User();
            u.name = j.getString("name");
            u.password = j.getString("password");
            u.phone = j.optString("phone");
            u.email = j.optString("email");
            u.ui = j.optInt("UIControl");
            u.menu = j.optJSONArray("menu");
            for (Object z : j.getJSONArray("channels")) u.channels.add(((Number) z).intValue());
            users.put(u.name, u);
        }
        JSONObject ls = seed.getJSONObject("lists");
        for (String key : ls.keySet()) {
            String[] k = key.split(":", 3);
            Lst l = newList(Integer.parseInt(k[0]), Integer.parseInt(k[1]), k.length > 2 ? k[2] : "", ls.getJSONObject(key));
            JSONArray its = l.conf.optJSONArray("items");
            for (int i = 0; its != null && i < its.length(); i++) {
                Item it = new Item();
                it.d = its.getJSONObject(i);
                it.id = it.d.getLong("id");
                it.zid = l.zid;
                it.list = l;
                l.items.add(it);
                items.put(it.id, it);
                nextId = Math.max(nextId, it.id + 1);
            }
            l.items.sort((a, b) -> Long.compare(b.id, a.id));
        }
        pages = seed.getJSONObject("pages");
        forms = seed.getJSONObject("forms");
        catOpts = seed.optJSONObject("catalogOptions", new JSONObject());
        kinds = seed.getJSONObject("itemActionKinds");
        files = seed.optJSONObject("files", new JSONObject());
        dynLists = seed.optJSONObject("dynamicLists", new JSONObject());
    }

    private Lst newList(int zid, int aid, String src, JSONObject conf) {
        Lst l = new Lst();
        l.zid = zid;
        l.aid = aid;
        l.src = src;
        l.conf = conf;
        lists.put(zid + ":" + aid + (src.isEmpty() ? "" : ":" + src), l);
        return l;
    }

    /** Routes a lower-cased path; null means unknown (404). */
    JSONObject api(String path, Req r) {
        switch (path) {
            case "/passport/userlogin.json": return login(r);
            case "/passport/userreg.json": return register(r);
            case "/passport/userregauto.json": return autoRegister(r);
            case "/passport/userpswedit.json": return passwordEdit(r);
            case "/passport/usernameedit.json": return nameEdit(r);
            case "/content/zidlist.json": return zidList(r);
            case "/content/zidadd.json": return subscribe(user(r), r.i("ZID", 0), true);
            case "/content/ziddel.json": return subscribe(user(r), r.i("ZID", 0), false);
            case "/content/list.json": return list(r);
            case "/content/show.json": return show(r);
            case "/content/newcheck.json": return newCheck(r);
            case "/action/show.json": return formShow(r);
            case "/action/catalog.json": return catalog(r);
            case "/action/result.json": return result(r);
            case "/utility/notify.json": return notify(r);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    static JSONObject ok(String msg) {
        return new JSONObject().put("StatusInfo", new JSONObject().put("Status", "1").put("ReturnCode", msg)
                .put("ErrorDetailCode", "").put("Version", 1));
    }

    static JSONObject fail(String msg, String code, boolean noRetry) {
        return new JSONObject().put("StatusInfo", new JSONObject().put("Status", "0").put("ReturnCode", msg)
                .put("ErrorDetailCode", code).put("Version", 1).put("NoRetry", noRetry));
    }

    static JSONObject needLogin() {
        return fail("请先登录", "NOT_LOGGED_IN", true);
    }

    /** A failure described in the seed: ReturnCode, ErrorDetailCode, NoRetry, SuggestActionItems. */
    private JSONObject failFrom(JSONObject f, int zid) {
        JSONObject o = fail(f.optString("ReturnCode", "操作失败"), f.optString("ErrorDetailCode"), f.optBoolean("NoRetry"));
        JSONArray sug = f.optJSONArray("SuggestActionItems");
        if (sug != null) o.getJSONObject("StatusInfo").put("SuggestActionItems", acts(sug, zid, null));
        return o;
    }

    private static JSONObject pageInfo(int total, int page, int size) {
        return new JSONObject().put("TotalCounts", total).put("CurrentPage", page).put("PageSize", size)
                .put("TotalPages", Math.max(1, (total + size - 1) / size));
    }

    private String token(User u) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u);
        return sb.toString();
    }

    /** Tokens are 32 hex digits; anything the app glues on after them is ignored. */
    private User user(Req r) {
        String t = r.raw("EncryptUserInfo").trim().toLowerCase();
        return tokens.get(t.length() > 32 ? t.substring(0, 32) : t);
    }

    private static String now(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    /** Fills {NAME} placeholders of a JSON template with escaped values. */
    private static JSONObject fill(JSONObject tmpl, Map<String, String> vars) {
        String s = tmpl.toString();
        for (Map.Entry<String, String> e : vars.entrySet()) {
            String q = JSONObject.quote(e.getValue());
            s = s.replace("{" + e.getKey() + "}", q.substring(1, q.length() - 1));
        }
        return new JSONObject(s);
    }

    private String imgUrl(String key, int w, int h) {
        return key.isEmpty() ? "" : "{BASE}/utility/ImageShow.ashx?U=" + key + "&LimitWidth=" + w + "&LimitHeight=" + h;
    }

    /** An ActionItem with every field in the type the app reads; ZID defaults to the context's. */
    private JSONObject act(JSONObject a, int zid) {
        return new JSONObject()
                .put("ActionID", a.optInt("ActionID")).put("ActionType", a.optInt("ActionType"))
                .put("ActionName", a.optString("ActionName")).put("ZID", a.has("ZID") ? a.optInt("ZID") : zid)
                .put("SourceID", a.optString("SourceID")).put("ActionParam", a.optString("ActionParam"))
                .put("Description", a.optString("Description"))
                .put("IMG", a.has("img") ? imgUrl(a.getString("img"), 48, 48) : a.optString("IMG"))
                .put("DefaultAction", a.optBoolean("DefaultAction")).put("UIControl", a.optInt("UIControl"))
                .put("CacheTime", 0).put("ConfirmTitle", a.optString("ConfirmTitle"))
                .put("UIWindows", false).put("UIBack", a.optBoolean("UIBack", true));
    }

    private JSONArray acts(JSONArray a, int zid, Map<String, String> vars) {
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++)
            out.put(act(vars == null ? a.getJSONObject(i) : fill(a.getJSONObject(i), vars), zid));
        return out;
    }

    private JSONArray channelActions(JSONObject c) {
        JSONArray out = new JSONArray();
        for (Object o : c.getJSONArray("actions")) {
            JSONObject a = act((JSONObject) o, c.getInt("ZID"));
            if (a.getString("ActionName").isEmpty()) a.put("ActionName", c.getString("ZName"));
            out.put(a);
        }
        return out;
    }

    private String zname(int zid) {
        JSONObject c = channels.get(zid);
        return c == null ? "" : c.getString("ZName");
    }

    private static Item asItem(Map<Long, Item> items, String src) {
        if (!src.matches("\\d{1,18}")) return null;
        return items.get(Long.parseLong(src));
    }

    // ------------------------------------------------------------------ passport

    private JSONObject login(Req r) {
        String name = r.raw("u").trim(), pw = r.raw("p");
        if (name.isEmpty() || pw.isEmpty()) return fail("请输入用户名和密码", "EMPTY", true);
        User u = users.get(name);
        if (u == null || !u.password.equals(pw)) return fail("用户名或密码错误", "BAD_LOGIN", true);
        return ok("登录成功，欢迎 " + u.name).put("LoginStr", token(u)).put("UserName", u.name);
    }

    private User newUser(String name, String pw) {
        User u = new User();
        u.name = name;
        u.password = pw;
        u.ui = defUi;
        u.channels.addAll(defChannels);
        users.put(name, u);
        return u;
    }

    private JSONObject register(Req r) {
        String name = r.raw("UserName").trim(), pw = r.raw("PassWord");
        if (name.isEmpty()) return fail("用户名不能为空", "EMPTY_NAME", true);
        if (pw.isEmpty()) return fail("密码不能为空", "EMPTY_PASSWORD", true);
        if (users.containsKey(name)) return fail("用户名“" + name + "”已被注册", "NAME_TAKEN", true);
        User u = newUser(name, pw);
        u.phone = r.raw("UserPhone").trim();
        u.email = r.raw("UserEmail").trim();
        return ok("注册成功，欢迎 " + name).put("LoginStr", token(u)).put("UserName", name);
    }

    private JSONObject autoRegister(Req r) {
        String prefix = r.s("DevName").replaceAll("[^A-Za-z0-9_]", "");
        if (prefix.isEmpty()) prefix = "auto";
        if (prefix.length() > 10) prefix = prefix.substring(0, 10);
        String name;
        do name = prefix + "_" + (autoSeq++); while (users.containsKey(name));
        String pw = String.format("%06d", rnd.nextInt(1000000));
        User u = newUser(name, pw);
        return ok("自动注册成功").put("LoginStr", token(u)).put("UserName", name).put("PassWord", pw);
    }

    private JSONObject passwordEdit(Req r) {
        User u = user(r);
        if (u == null) return needLogin();
        String old = r.raw("OldPassWord"), pw = r.raw("NewPassWord");
        if (!u.password.equals(old)) return fail("原密码错误", "BAD_PASSWORD", true);
        if (pw.isEmpty()) return fail("新密码不能为空", "EMPTY_PASSWORD", true);
        u.password = pw;
        return ok("密码修改成功").put("LoginStr", token(u));
    }

    /** The app's "passwordmd5" variable holds the typed password as it is, so this compares plain text. */
    private JSONObject nameEdit(Req r) {
        User u = user(r);
        if (u == null) return needLogin();
        String name = r.raw("NewUserName").trim();
        if (!u.password.equals(r.raw("PassWord"))) return fail("密码错误", "BAD_PASSWORD", true);
        if (name.isEmpty()) return fail("新用户名不能为空", "EMPTY_NAME", true);
        if (name.equals(u.name)) return fail("新用户名与原用户名相同", "SAME_NAME", true);
        if (users.containsKey(name)) return fail("用户名“" + name + "”已被使用", "NAME_TAKEN", true);
        users.remove(u.name);
        u.name = name;
        users.put(name, u);
        return ok("用户名已改为 " + name).put("LoginStr", token(u)).put("UserName", name);
    }

    // ------------------------------------------------------------------ channels

    private JSONObject zidList(Req r) {
        User u = user(r);
        List<Integer> mine = u != null ? u.channels : defChannels;
        List<Integer> ids = "1".equals(r.s("GetAll")) ? new ArrayList<>(channels.keySet()) : mine;
        JSONArray out = new JSONArray();
        for (int zid : ids) {
            JSONObject c = channels.get(zid);
            if (c == null) continue;
            out.put(new JSONObject().put("ZID", zid).put("ZName", c.getString("ZName"))
                    .put("ZComment", c.optString("ZComment"))
                    .put("ZIMG", "{BASE}/utility/ImageShow.ashx?U=" + c.optString("img", "zid" + zid) + "&Size={0}")
                    .put("ImgVer", c.optString("ImgVer", "1")).put("IsSelected", mine.contains(zid))
                    .put("ActionItems", channelActions(c)));
        }
        JSONArray menu = u != null && u.menu != null ? u.menu : seed.getJSONArray("menu");
        return ok("").put("Items", out).put("PageInfo", pageInfo(out.length(), 1, Math.max(1, out.length())))
                .put("UIControl", u != null ? u.ui : defUi).put("MenuActionItems", acts(menu, 0, null));
    }

    /** ZIDAdd/ZIDDEL and Result ActionID 401/402. */
    private JSONObject subscribe(User u, int zid, boolean add) {
        if (u == null) return needLogin();
        if (!channels.containsKey(zid)) return fail("频道不存在（ZID=" + zid + "）", "NO_CHANNEL", true);
        String n = zname(zid);
        if (add) {
            if (u.channels.contains(zid)) return ok("已经订阅过“" + n + "”");
            u.channels.add(zid);
            return ok("已订阅“" + n + "”");
        }
        if (!u.channels.remove(Integer.valueOf(zid))) return fail("您没有订阅“" + n + "”", "NOT_SUBSCRIBED", true);
        u.notify.remove(zid);
        return ok("已取消订阅“" + n + "”");
    }

    // ------------------------------------------------------------------ lists

    private JSONObject citem(Item it, int picW) {
        String img = it.d.optString("img");
        Map<String, String> v = Map.of("ID", String.valueOf(it.id), "IMG", img, "TITLE", it.d.optString("Title"));
        JSONArray a = new JSONArray().put(act(fill(kinds.getJSONObject("default"), v), it.zid).put("DefaultAction", true));
        JSONArray ks = it.list.conf.optJSONArray("itemActions");
        for (int i = 0; ks != null && i < ks.length(); i++) {
            JSONObject k = kinds.optJSONObject(ks.getString(i));
            if (k != null && !(k.optBoolean("needsImg") && img.isEmpty())) a.put(act(fill(k, v), it.zid));
        }
        return new JSONObject().put("ID", String.valueOf(it.id)).put("Title", it.d.optString("Title"))
                .put("Summary", it.d.optString("Summary")).put("AddDate", it.d.optString("AddDate"))
                .put("SourceName", it.d.optString("SourceName")).put("ZID", it.zid).put("ZName", zname(it.zid))
                .put("IMG", imgUrl(img, picW, picW)).put("ImgUrl", img).put("ActionItems", a);
    }

    private static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private JSONObject paged(JSONObject reply, List<Item> all, int page, int size, int picW) {
        JSONArray out = new JSONArray();
        for (Item it : slice(all, page, size)) out.put(citem(it, picW));
        return reply.put("CItems", out).put("PageInfo", pageInfo(all.size(), page, size));
    }

    /** Finds ZID:ActionID:SourceID, then ZID:ActionID, then makes a dynamic list (comments) for an item id. */
    private Lst findList(int zid, int aid, String src) {
        if (!src.isEmpty() && lists.containsKey(zid + ":" + aid + ":" + src)) return lists.get(zid + ":" + aid + ":" + src);
        JSONObject dyn = dynLists.optJSONObject(String.valueOf(aid));
        Item parent = asItem(items, src);
        if (dyn != null && parent != null) {
            Lst l = lists.get(parent.zid + ":" + aid + ":" + src);
            return l != null ? l : newList(parent.zid, aid, src,
                    fill(dyn, Map.of("SOURCEID", src, "TITLE", parent.d.optString("Title"))));
        }
        return lists.get(zid + ":" + aid);
    }

    private JSONObject list(Req r) {
        int zid = r.i("ZID", 0), aid = r.i("ActionID", 0), page = Math.max(1, r.i("CurrentPage", 1));
        int picW = r.i("PicWidth", 0) > 0 ? r.i("PicWidth", 0) : 60;
        String src = r.s("SourceID");
        User u = user(r);
        if (zid == 0 && (aid == 0 || aid == 400 || aid == 700)) return userList(u, aid, page, picW);
        Lst l = findList(zid, aid, src);
        if (l == null) return fail("栏目不存在（ZID=" + zid + "，ActionID=" + aid + "）", "NO_LIST", true);
        if (l.conf.has("fail")) return failFrom(l.conf.getJSONObject("fail"), l.zid);
        int size = l.conf.optInt("PageSize", 10);
        JSONObject reply = ok("").put("Title", l.conf.optString("Title")).put("Comment", l.conf.optString("Comment"))
                .put("HasBack", false).put("BackParam", "")
                .put("ActionItems", acts(l.conf.optJSONArray("footer"), l.zid, Map.of("SOURCEID", l.src)));
        JSONArray cat = l.conf.optJSONArray("catalog");
        if (cat == null) return paged(reply, l.items, page, size, picW);

        // Catalog levels: CataID (from the LItem's ActionParam) names the level; none = the top.
        String cid = r.s("CataID").equals("0") ? "" : r.s("CataID");
        Map<String, JSONObject> nodes = new HashMap<>();
        for (Object o : cat) nodes.put(String.valueOf(((JSONObject) o).getInt("CataID")), (JSONObject) o);
        JSONObject node = nodes.get(cid);
        if (!cid.isEmpty() && node == null) return fail("分类不存在（CataID=" + cid + "）", "NO_CATALOG", true);
        StringBuilder title = new StringBuilder();
        for (JSONObject n = node; n != null; n = nodes.get(String.valueOf(n.optInt("parent"))))
            title.insert(0, " > " + n.getString("CataName"));
        reply.put("Title", l.conf.optString("Title") + title);
        if (node != null) {
            int parent = node.optInt("parent");
            reply.put("HasBack", true).put("BackParam", parent == 0 ? "" : "&CataID=" + parent);
        }
        List<JSONObject> children = new ArrayList<>();
        for (Object o : cat)
            if (String.valueOf(((JSONObject) o).optInt("parent")).equals(cid.isEmpty() ? "0" : cid)) children.add((JSONObject) o);
        if (children.isEmpty()) {
            List<Item> in = new ArrayList<>();
            for (Item it : l.items) if (String.valueOf(it.d.optInt("cata")).equals(cid.isEmpty() ? "0" : cid)) in.add(it);
            return paged(reply, in, page, size, picW);
        }
        JSONArray out = new JSONArray();
        for (JSONObject n : slice(children, page, size)) {
            String img = n.optString("img");
            out.put(new JSONObject().put("CataName", n.getString("CataName")).put("IMG", imgUrl(img, picW, picW))
                    .put("ImgUrl", img).put("ActionParam", "&CataID=" + n.getInt("CataID")).put("ActionType", 1)
                    .put("ActionItems", acts(n.optJSONArray("actions"), l.zid, null)));
        }
        return reply.put("LItems", out).put("PageInfo", pageInfo(children.size(), page, size));
    }

    /** ActionID 0: new items across the user's channels; 400: subscription management; 700: notice binding. */
    private JSONObject userList(User u, int aid, int page, int picW) {
        if (u == null) return needLogin();
        if (aid == 0) {
            List<Item> mine = new ArrayList<>();
            for (Item it : items.values()) if (u.channels.contains(it.zid)) mine.add(0, it);
            return paged(ok("").put("Title", "我的订阅：最新内容").put("Comment", ""), mine, page, 10, picW);
        }
        JSONArray out = new JSONArray();
        List<Integer> zids = slice(u.channels, page, 10);
        for (int zid : zids) {
            JSONObject c = channels.get(zid);
            if (c == null) continue;
            JSONArray ca = channelActions(c);
            JSONObject open = ca.getJSONObject(0);
            for (int i = ca.length() - 1; i >= 0; i--) if (ca.getJSONObject(i).getBoolean("DefaultAction")) open = ca.getJSONObject(i);
            open.put("DefaultAction", true);
            boolean bound = u.notify.contains(zid);
            JSONObject extra = aid == 400
                    ? new JSONObject().put("ActionName", "取消订阅").put("ActionType", 4).put("ActionID", 402)
                    : new JSONObject().put("ActionName", bound ? "关闭通知" : "开启通知").put("ActionType", 4).put("ActionID", bound ? 702 : 701);
            out.put(new JSONObject().put("ID", String.valueOf(zid)).put("Title", c.getString("ZName"))
                    .put("Summary", aid == 400 ? c.optString("ZComment") : (bound ? "已开启新内容通知" : "未开启新内容通知"))
                    .put("AddDate", "").put("SourceName", "").put("ZID", zid).put("ZName", c.getString("ZName"))
                    .put("IMG", imgUrl(c.optString("img", "zid" + zid), picW, picW)).put("ImgUrl", c.optString("img", "zid" + zid))
                    .put("ActionItems", new JSONArray().put(open).put(act(extra, zid))));
        }
        return ok("").put("Title", aid == 400 ? "订阅管理" : "绑定通知")
                .put("Comment", aid == 400 ? "点“取消订阅”可移出频道" : "为频道开启或关闭新内容通知")
                .put("CItems", out).put("PageInfo", pageInfo(u.channels.size(), page, 10));
    }

    // ------------------------------------------------------------------ content pages

    private static JSONObject block(JSONObject b) {
        return new JSONObject().put("TYPE", b.optInt("TYPE")).put("TXT", b.optString("TXT")).put("URL", b.optString("URL"))
                .put("IMGURL", b.optString("IMGURL")).put("NAVID", b.optInt("NAVID"))
                .put("FORECOLOR", b.optString("FORECOLOR")).put("BGCOLOR", b.optString("BGCOLOR"))
                .put("STRONG", b.optBoolean("STRONG")).put("ISDIV", b.optBoolean("ISDIV"));
    }

    /** The page of a list item (also of items posted through forms). */
    private JSONObject itemPage(Item it) {
        JSONArray b = new JSONArray().put(new JSONObject().put("TYPE", 0).put("TXT", it.d.optString("Summary")).put("ISDIV", true));
        JSONArray body = it.d.optJSONArray("body");
        for (int i = 0; body != null && i < body.length(); i++) b.put(body.get(i));
        if (!it.d.optString("img").isEmpty()) b.put(new JSONObject().put("TYPE", 2).put("IMGURL", it.d.getString("img")).put("ISDIV", true));
        b.put(new JSONObject().put("TYPE", -2)).put(new JSONObject().put("TYPE", -3).put("TXT", "发表评论").put("URL", "0").put("ISDIV", true));
        JSONArray a = new JSONArray();
        for (Object k : seed.getJSONArray("itemPageActions")) a.put(kinds.getJSONObject((String) k));
        return new JSONObject().put("Title", it.d.optString("Title")).put("CorpTitle", it.d.optString("Title"))
                .put("CorpAddDate", it.d.optString("AddDate")).put("CorpSource", it.d.optString("SourceName"))
                .put("URL", "{BASE}/web/page.html?u=item" + it.id).put("items", b)
                .put("actions", acts(a, it.zid, Map.of("ID", String.valueOf(it.id))));
    }

    private JSONObject show(Req r) {
        int zid = r.i("ZID", 0), aid = r.i("ActionID", 0);
        String src = r.s("SourceID"), nav = r.s("Nav");
        JSONObject pg = pages.optJSONObject(src.isEmpty() ? zid + ":" + aid : src);
        Item it = pg == null ? asItem(items, src) : null;
        if (pg == null && it == null) return fail("内容不存在或已被删除（SourceID=" + src + "）", "NOT_FOUND", true);
        if (pg != null && pg.has("fail")) return failFrom(pg.getJSONObject("fail"), zid);
        if (it != null) {
            pg = itemPage(it);
            zid = it.zid;
        }
        int count = refreshes.getOrDefault(src, 0) + ("1".equals(r.s("Refresh")) ? 1 : 0);
        refreshes.put(src, count);
        JSONArray blocks = new JSONArray(pg.optJSONArray("items") == null ? "[]" : pg.getJSONArray("items").toString());
        if (!nav.isEmpty()) {
            JSONArray part = pg.optJSONObject("nav", new JSONObject()).optJSONArray(nav);
            if (part == null) return fail("该分组不存在（Nav=" + nav + "）", "NO_NAV", true);
            for (Object o : part) blocks.put(o);
        }
        Map<String, String> v = Map.of("REFRESH", String.valueOf(count), "TIME", now("HH:mm:ss"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < blocks.length(); i++) out.put(block(fill(blocks.getJSONObject(i), v)));
        JSONObject reply = ok("").put("Title", pg.optString("Title")).put("CorpTitle", pg.optString("CorpTitle"))
                .put("CorpAddDate", pg.optString("CorpAddDate")).put("CorpSource", pg.optString("CorpSource"))
                .put("CanRefresh", pg.optBoolean("CanRefresh")).put("OptimizeMode", !"1".equals(r.s("NoOptimize")))
                .put("URL", pg.optString("URL")).put("RedirectURL", "")
                .put("ActionItems", acts(pg.optJSONArray("actions"), zid, null)).put("Items", out)
                .put("PageInfo", pageInfo(out.length(), 1, Math.max(1, out.length())));
        if (pg.has("OrgHTML")) reply.put("OrgHTML", pg.getString("OrgHTML"));
        return reply;
    }

    private JSONObject newCheck(Req r) {
        User u = user(r);
        if (u == null) return needLogin().put("NewLastID", "0").put("NewCount", 0);
        long last = r.n("LastID", 0), max = 0;
        int count = 0;
        for (Item it : items.values()) {
            if (!u.channels.contains(it.zid)) continue;
            max = Math.max(max, it.id);
            if (it.id > last) count++;
        }
        return ok(count > 0 ? "有" + count + "条新内容" : "没有新内容").put("NewLastID", String.valueOf(max)).put("NewCount", count);
    }

    // ------------------------------------------------------------------ forms

    private String findForm(int zid, int aid) {
        for (String pat : new String[]{zid + ":" + aid, "*:" + aid})
            for (String name : forms.keySet()) if (forms.getJSONObject(name).optString("match").equals(pat)) return name;
        return null;
    }

    private static JSONObject field(JSONObject f) {
        JSONObject o = new JSONObject().put("ID", f.getString("ID")).put("Description", f.optString("Description"))
                .put("Hint", f.optString("Hint")).put("TYPE", f.getString("TYPE")).put("DefaultValue", f.optString("DefaultValue"))
                .put("CataLogID", f.optString("CataLogID")).put("AttachCataID", f.optString("AttachCataID"))
                .put("TextAllowEmpty", f.optBoolean("TextAllowEmpty", true)).put("TextMaxLength", f.optInt("TextMaxLength"))
                .put("TextReg", f.optString("TextReg")).put("TextRegHint", f.optString("TextRegHint"))
                .put("InputType", f.optInt("InputType"));
        return o.put("SItems", new JSONArray(f.optJSONArray("SItems") == null ? "[]" : f.getJSONArray("SItems").toString()));
    }

    private JSONObject formShow(Req r) {
        int zid = r.i("ZID", 0), aid = r.i("ActionID", 0);
        String src = r.s("SourceID"), name = findForm(zid, aid);
        if (name == null) return fail("表单不存在（ZID=" + zid + "，ActionID=" + aid + "）", "NO_FORM", true);
        JSONObject f = forms.getJSONObject(name);
        Item parent = asItem(items, src);
        if (f.optBoolean("needSource") && parent == null) return fail("要评论的内容不存在", "NO_SOURCE", true);
        JSONArray fields = new JSONArray(), btns = new JSONArray();
        for (Object o : f.getJSONArray("fields")) fields.put(field((JSONObject) o));
        for (Object o : f.getJSONArray("submits")) {
            JSONObject s = (JSONObject) o;
            btns.put(act(new JSONObject().put("ActionID", s.getInt("ActionID")).put("ActionType", 4)
                    .put("ActionName", s.getString("ActionName")).put("SourceID", src).put("ActionParam", "&FormID=" + name), zid));
        }
        String title = f.optString("Title").replace("{TITLE}", parent == null ? "" : parent.d.optString("Title"));
        return ok("").put("Title", title).put("Comment", f.optString("Comment")).put("ActionItems", btns).put("Items", fields);
    }

    /** The options of a SELECT: its cascade list for the parent field's value, else its own SItems. */
    private JSONArray options(JSONObject f, JSONArray fields, Req r) {
        JSONObject byCat = catOpts.optJSONObject(f.optString("CataLogID"));
        for (Object o : fields) {
            JSONObject p = (JSONObject) o;
            if (byCat != null && p.optString("AttachCataID").equals(f.getString("ID"))) {
                JSONArray a = byCat.optJSONArray(r.raw(p.getString("ID")));
                if (a != null) return a;
            }
        }
        return f.optJSONArray("SItems");
    }

    private JSONObject catalog(Req r) {
        String cid = r.s("CataLogID"), val = r.s("CataValue");
        JSONObject byCat = catOpts.optJSONObject(cid);
        if (byCat == null) return fail("没有这个分类（" + cid + "）", "NO_CATALOG", true);
        JSONArray a = byCat.optJSONArray(val);
        if (a == null) return fail("该选项没有下级分类（" + val + "）", "NO_OPTIONS", true);
        return ok("").put("Items", new JSONArray(a.toString()));
    }

    private JSONObject result(Req r) {
        User u = user(r);
        int zid = r.i("ZID", 0), aid = r.i("ActionID", 0);
        if (!r.s("FormID").isEmpty()) return submit(r, u, r.s("FormID"), zid, aid);
        switch (aid) {
            case 401: return subscribe(u, zid, true);
            case 402: return subscribe(u, zid, false);
            case 701:
            case 702:
                if (u == null) return needLogin();
                if (!u.channels.contains(zid)) return fail("请先订阅“" + zname(zid) + "”", "NOT_SUBSCRIBED", true);
                if (aid == 701) u.notify.add(zid);
                else u.notify.remove(zid);
                return ok((aid == 701 ? "已开启“" : "已关闭“") + zname(zid) + "”的新内容通知");
            case 800: {
                if (u == null) return needLogin();
                Item it = asItem(items, r.s("SourceID"));
                if (it == null) return fail("要收藏的内容不存在", "NOT_FOUND", true);
                boolean added = u.favs.add(it.id);
                return ok((added ? "已收藏“" : "已在收藏夹中：“") + it.d.optString("Title") + "”，收藏夹共 " + u.favs.size() + " 条");
            }
            default:
                return fail("不支持的操作（ActionID=" + aid + "）", "BAD_ACTION", true);
        }
    }

    private JSONObject submit(Req r, User u, String name, int zid, int aid) {
        JSONObject f = forms.optJSONObject(name);
        if (f == null) return fail("表单不存在（" + name + "）", "NO_FORM", true);
        JSONObject btn = null;
        for (Object o : f.getJSONArray("submits")) if (((JSONObject) o).getInt("ActionID") == aid) btn = (JSONObject) o;
        if (btn == null) return fail("无效的提交操作（ActionID=" + aid + "）", "BAD_SUBMIT", true);
        if (f.optBoolean("login") && u == null) return fail("请先登录后再提交", "NOT_LOGGED_IN", true);
        String src = r.s("SourceID");
        Item parent = asItem(items, src);
        if (f.optBoolean("needSource") && parent == null) return fail("要评论的内容不存在", "NO_SOURCE", true);

        Map<String, String> vals = new LinkedHashMap<>();
        Upload file = null;
        JSONArray fields = f.getJSONArray("fields");
        for (Object o : fields) {
            JSONObject fd = (JSONObject) o;
            String id = fd.getString("ID"), type = fd.getString("TYPE"), desc = fd.optString("Description", id);
            if (type.equals("FILE")) {
                for (Upload up : r.files) if (up.field.equals(id) || file == null) file = up;
                if (file == null && !fd.optBoolean("TextAllowEmpty", true)) return fail("请选择" + desc, "EMPTY_FILE", true);
                continue;
            }
            String v = r.raw(id);
            if (type.equals("SELECT") || type.equals("RADIO")) {
                boolean known = false;
                JSONArray opts = options(fd, fields, r);
                for (int i = 0; opts != null && i < opts.length(); i++) known |= opts.getJSONObject(i).optString("Value").equals(v);
                if (!known) return fail(desc + "的选项无效", "BAD_OPTION", true);
            } else {
                if (!fd.optBoolean("TextAllowEmpty", true) && v.trim().isEmpty()) return fail(desc + "不能为空", "EMPTY_FIELD", true);
                if (fd.optInt("TextMaxLength") > 0 && v.length() > fd.optInt("TextMaxLength"))
                    return fail(desc + "超过了" + fd.optInt("TextMaxLength") + "字的限制", "TOO_LONG", true);
                if (!fd.optString("TextReg").isEmpty() && !v.matches(fd.getString("TextReg")))
                    return fail(fd.optString("TextRegHint", desc + "格式不正确"), "BAD_FORMAT", true);
            }
            vals.put(id, v);
        }
        for (Object o : f.optJSONArray("refuse", new JSONArray())) {
            JSONObject rule = (JSONObject) o;
            if (vals.getOrDefault(rule.getString("field"), "").contains(rule.getString("contains")))
                return fail(rule.getString("message"), "REFUSED", true);
        }

        Map<String, String> v = new HashMap<>(vals);
        v.put("USER", u != null ? u.name : "匿名");
        v.put("SOURCEID", src);
        String note = "";
        String img = "";
        if (file != null) {
            uploads.add(file);
            note = "。附件 " + file.name + "（" + file.data.length + " 字节）已保存";
            if (file.type.startsWith("image/")) img = "upload" + uploads.size();
        }
        Item created = null;
        if (f.has("target")) {
            String[] t = fill(new JSONObject().put("t", f.getString("target")), v).getString("t").split(":", 2);
            int tz = parent != null && t.length > 1 ? parent.zid : zid;
            Lst l = findList(tz, Integer.parseInt(t[0]), t.length > 1 ? t[1] : "");
            if (l == null || l.conf.has("catalog") || l.conf.has("fail"))
                return fail("本频道不接受投稿", "NO_TARGET", true);
            JSONObject d = fill(f.getJSONObject("newItem"), v);
            if (d.optString("Title").length() > 40) d.put("Title", d.getString("Title").substring(0, 40) + "…");
            d.put("AddDate", now("yyyy-MM-dd HH:mm")).put("img", img);
            created = new Item();
            created.id = nextId++;
            created.zid = l.zid;
            created.list = l;
            created.d = d;
            l.items.add(0, created);
            items.put(created.id, created);
        }
        JSONObject rec = new JSONObject().put("form", name).put("user", v.get("USER")).put("time", now("yyyy-MM-dd HH:mm:ss"))
                .put("values", new JSONObject(vals)).put("SourceID", src);
        if (file != null) rec.put("file", file.name).put("fileSize", file.data.length).put("fileType", file.type);
        if (created != null) rec.put("itemID", created.id);
        submissions.add(rec);

        v.put("NEWID", created == null ? "" : String.valueOf(created.id));
        String done = fill(new JSONObject().put("t", f.optString("done", "提交成功")), v).getString("t");
        return ok(done + note).put("ActionItems", acts(btn.optJSONArray("next"), created != null ? created.zid : zid, v));
    }

    // ------------------------------------------------------------------ notices and files

    private JSONObject notify(Req r) {
        long last = r.n("LastID", 0);
        int size = r.i("PageSize", 10) > 0 ? r.i("PageSize", 10) : 10;
        List<JSONObject> newer = new ArrayList<>();
        for (Object o : seed.getJSONArray("notices")) if (((JSONObject) o).getLong("NotifyID") > last) newer.add((JSONObject) o);
        newer.sort((a, b) -> Long.compare(a.getLong("NotifyID"), b.getLong("NotifyID")));
        JSONArray out = new JSONArray();
        long newLast = last;
        for (JSONObject n : slice(newer, 1, size)) {
            out.put(new JSONObject().put("NotifyID", n.getInt("NotifyID")).put("NotifyTxt", n.optString("NotifyTxt"))
                    .put("DownURL", n.optString("DownURL")));
            newLast = n.getLong("NotifyID");
        }
        return ok("").put("Items", out).put("NewLastID", newLast).put("PageInfo", pageInfo(newer.size(), 1, size));
    }

    /** /files/NAME from the seed, /files/upload/N for uploads: {content type, bytes} or null. */
    Object[] file(String name) {
        if (name.startsWith("upload/")) {
            String n = name.substring(7);
            if (!n.matches("\\d{1,6}") || Integer.parseInt(n) < 1 || Integer.parseInt(n) > uploads.size()) return null;
            Upload up = uploads.get(Integer.parseInt(n) - 1);
            return new Object[]{up.type, up.data};
        }
        if (!files.has(name)) return null;
        String type = name.endsWith(".txt") ? "text/plain; charset=utf-8" : name.endsWith(".apk")
                ? "application/vnd.android.package-archive" : name.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
        return new Object[]{type, files.getString(name).getBytes(StandardCharsets.UTF_8)};
    }
}
