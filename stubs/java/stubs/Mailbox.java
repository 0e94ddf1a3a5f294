// Stands in for the mail store behind the JSON-RPC web service (folders, messages, parts, uploads, contacts).
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.Json.list;
import static stubs.Json.map;
import static stubs.Json.num;
import static stubs.Json.obj;
import static stubs.Json.str;

/** One account's mailbox, held in memory, loaded from mailbox.json. All methods lock the mailbox. */
public final class Mailbox {

    static final class Part {
        String type, subtype, filename;
        byte[] data;
    }

    static final class Msg {
        String mid, suffix, subject = "", text, html, json;
        long date;
        Map<String, Object> from;
        List<Object> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>(), replyto = new ArrayList<>();
        int read, replied, flagged, forwarded, draft, spam, ham;
        List<Part> attachments = new ArrayList<>();
    }

    static final class Folder {
        String fid, name;
        boolean system;
        List<Msg> msgs = new ArrayList<>();
    }

    public final String login, password, email, name;
    public final String smsShortcode, smsCommand;
    /** Special accounts (login -> error code) whose sign-in pwtoken_get answers with that code. */
    public final Map<String, Object> loginErrors;
    /** When true every SendMessage needs a solved captcha (X-HumanVerification-* headers). */
    public volatile boolean captchaRequired;
    public final String captchaAnswer;

    final List<Folder> folders = new ArrayList<>();
    final List<Map<String, Object>> contacts = new ArrayList<>();
    final Map<String, Part> uploads = new HashMap<>();
    private long midCounter, msgCounter, uploadCounter;

    public Mailbox(String jsonText) {
        Map<String, Object> d = map(Json.parse(jsonText));
        Map<String, Object> a = map(d.get("account"));
        login = str(a, "login", "");
        password = str(a, "password", "");
        email = str(a, "email", "");
        name = str(a, "name", null);
        Map<String, Object> c = map(d.get("captcha"));
        captchaRequired = num(c, "required", 0) == 1;
        captchaAnswer = str(c, "answer", "");
        Map<String, Object> sms = map(d.get("sms"));
        smsShortcode = str(sms, "shortcode", "");
        smsCommand = str(sms, "command", "");
        loginErrors = d.containsKey("loginErrors") ? map(d.get("loginErrors")) : new HashMap<>();
        for (Object o : list(d.get("folders"))) {
            Map<String, Object> f = map(o);
            Folder folder = new Folder();
            folder.fid = str(f, "fid", null);
            folder.name = str(f, "name", null);
            folder.system = num(f, "system", 0) == 1;
            folders.add(folder);
        }
        for (Object o : list(d.get("messages"))) {
            Map<String, Object> m = map(o);
            Msg msg = new Msg();
            msg.from = map(m.get("from"));
            msg.to = list(m.get("to"));
            msg.cc = list(m.get("cc"));
            msg.subject = str(m, "subject", "");
            msg.date = num(m, "date", 0);
            msg.text = str(m, "text", null);
            msg.html = str(m, "html", null);
            msg.json = str(m, "json", null);
            msg.read = (int) num(m, "read", 0);
            msg.replied = (int) num(m, "replied", 0);
            msg.flagged = (int) num(m, "flagged", 0);
            msg.spam = (int) num(m, "spam", 0);
            for (Object p : list(m.get("attachments"))) {
                Map<String, Object> pm = map(p);
                Part part = new Part();
                String[] t = str(pm, "type", "application/octet-stream").split("/", 2);
                part.type = t[0];
                part.subtype = t[1];
                part.filename = str(pm, "filename", "");
                part.data = pm.containsKey("base64") ? Base64.getDecoder().decode(str(pm, "base64", ""))
                        : str(pm, "text", "").getBytes(StandardCharsets.UTF_8);
                msg.attachments.add(part);
            }
            Folder f = folder(str(m, "folder", "Inbox"));
            msg.draft = "Draft".equals(f.fid) ? 1 : 0;
            add(f, msg);
        }
        for (Object o : list(d.get("contacts"))) contacts.add(map(o));
    }

    // ---- ids ----

    /** A mid is "<folder no>_<17 digits>_<suffix>"; the suffix stays with the message when it moves. */
    private void add(Folder f, Msg m) {
        if (m.suffix == null) m.suffix = String.format("AM%04d", ++msgCounter);
        m.mid = (folders.indexOf(f) + 1) + "_" + String.format("%017d", ++midCounter) + "_" + m.suffix;
        f.msgs.add(m);
    }

    /** By fid, or by name when no fid matches (a fid sent once more URL-decoded). */
    Folder folder(String fid) {
        if (fid == null) return null;
        for (Folder f : folders) if (f.fid.equals(fid)) return f;
        for (Folder f : folders) if (f.name.equals(fid)) return f;
        return null;
    }

    /** Finds mid in fid; an empty or missing fid means any folder. Returns {folder, msg} or null. */
    Object[] find(String fid, String mid) {
        for (Folder f : folders) {
            if (fid != null && fid.length() > 0 && f != folder(fid)) continue;
            for (Msg m : f.msgs) if (m.mid.equals(mid)) return new Object[] {f, m};
        }
        return null;
    }

    // ---- JSON shapes ----

    static Map<String, Object> ok(Object result) {
        return obj("result", result, "error", null);
    }

    static Map<String, Object> error(String code, String message) {
        return obj("result", null, "error", obj("code", code, "message", message));
    }

    private Map<String, Object> folderJson(Folder f) {
        int unread = 0;
        for (Msg m : f.msgs) if (m.read == 0) unread++;
        return obj("folderInfo", obj("fid", f.fid, "name", f.name), "isSystem", f.system,
                "unread", unread, "total", f.msgs.size(), "size", f.msgs.size());
    }

    private Map<String, Object> infoJson(Folder f, Msg m, boolean withSource) {
        boolean known = false;
        String sender = str(m.from, "email", "");
        for (Map<String, Object> c : contacts)
            for (Object e : list(c.get("emails"))) if (sender.equalsIgnoreCase(e.toString())) known = true;
        Map<String, Object> j = obj("mid", m.mid, "receivedDate", m.date, "subject", m.subject,
                "from", obj("email", str(m.from, "email", null), "name", str(m.from, "name", null)));
        if (!m.to.isEmpty()) j.put("toEmail", str(map(m.to.get(0)), "email", ""));
        j.put("flags", obj("isRead", m.read, "isReplied", m.replied, "isFlagged", m.flagged, "isDraft", m.draft,
                "isForwarded", m.forwarded, "isHam", m.ham, "isSpam", m.spam,
                "inAddressBook", known ? 1 : 0, "hasAttachment", m.attachments.isEmpty() ? 0 : 1));
        if (withSource) j.put("sourceFolderInfo", obj("fid", f.fid, "name", f.name));
        return j;
    }

    private static Map<String, Object> partJson(String id, String type, String subtype, String disposition,
            String filename, int size, String contentId) {
        return obj("partId", id, "type", type, "subtype", subtype,
                "typeParams", "text".equals(type) ? "charset=utf-8" : "", "disposition", disposition,
                "dispParams", filename.length() > 0 ? "filename=\"" + filename + "\"" : "",
                "encoding", "text".equals(type) ? "quoted-printable" : "HEADER".equals(id) ? "" : "base64", "filename", filename,
                "size", size, "contentId", contentId, "isTruncated", false, "hasBlockedImages", false);
    }

    /** Parts as the message lists them: HEADER, then text/plain "1", text/html, a chat's text/json, then attachments. */
    private static List<Object[]> parts(Msg m) {
        List<Object[]> l = new ArrayList<>();
        int n = 1;
        if (m.text != null) l.add(new Object[] {"" + n++, "text", "plain", m.text});
        if (m.html != null) l.add(new Object[] {"" + n++, "text", "html", m.html});
        if (m.json != null) l.add(new Object[] {"" + n++, "text", "json", m.json});
        for (Part p : m.attachments) l.add(new Object[] {"" + n++, p});
        return l;
    }

    /** The bytes of part pid of mid, or null. */
    public synchronized Object[] partData(String fid, String mid, String pid) {
        Object[] hit = find(fid, mid);
        if (hit == null) return null;
        for (Object[] p : parts((Msg) hit[1])) {
            if (!p[0].equals(pid)) continue;
            if (p.length == 2) {
                Part part = (Part) p[1];
                return new Object[] {part.type + "/" + part.subtype, part.data, part};
            }
            return new Object[] {"text/" + p[2] + "; charset=utf-8", ((String) p[3]).getBytes(StandardCharsets.UTF_8), null};
        }
        return null;
    }

    // ---- JSON-RPC ----

    /** Runs one method; captcha holds the X-HumanVerification-ImageUrl and -Answer headers (or nulls). */
    public synchronized Map<String, Object> call(String method, Map<String, Object> p, String[] captcha, Captcha captchas) {
        switch (method) {
            case "ListFolders": {
                List<Object> l = new ArrayList<>();
                for (Folder f : folders) l.add(folderJson(f));
                return ok(obj("folder", l));
            }
            case "GetUserData":
                return ok(obj("data", obj("userSendPref", obj("defaultFromAddress", email))));
            case "ListMessages": {
                Folder f = folder(str(p, "fid", ""));
                if (f == null) return error("Client.FolderNotFound", "Folder not found");
                List<Msg> sorted = sorted(f.msgs);
                List<Object> l = new ArrayList<>();
                int start = (int) num(p, "startInfo", 0), count = (int) num(p, "numInfo", 25);
                for (int i = start; i < sorted.size() && i < start + count; i++) l.add(infoJson(f, sorted.get(i), false));
                return ok(obj("folder", folderJson(f), "messageInfo", l));
            }
            case "SearchMessages": {
                String q = str(map(p.get("search")), "query", "").trim().toLowerCase(Locale.ROOT);
                if (q.length() == 0) return error("Client.InvalidRequest", "Invalid \"query\" term");
                List<Object[]> hits = new ArrayList<>();
                for (Folder f : folders)
                    for (Msg m : sorted(f.msgs))
                        if (matches(m, q)) hits.add(new Object[] {f, m});
                List<Object> l = new ArrayList<>();
                int start = (int) num(p, "startInfo", 0), count = (int) num(p, "numInfo", 25), unread = 0;
                for (int i = start; i < hits.size() && i < start + count; i++)
                    l.add(infoJson((Folder) hits.get(i)[0], (Msg) hits.get(i)[1], true));
                for (Object[] h : hits) if (((Msg) h[1]).read == 0) unread++;
                // The hits as one folder without an id: the client pages while it holds fewer than "total".
                return ok(obj("folder", obj("folderInfo", obj("fid", "", "name", ""), "isSystem", false,
                        "unread", unread, "total", hits.size(), "size", hits.size()), "messageInfo", l));
            }
            case "GetMessage": {
                Object[] hit = find(str(p, "fid", ""), str(map(p.get("message")), "mid", ""));
                if (hit == null) return error("Client.MessageNotFound", "Message not found");
                Msg m = (Msg) hit[1];
                int truncateAt = (int) num(p, "truncateAt", Integer.MAX_VALUE);
                List<Object> pl = new ArrayList<>();
                pl.add(partJson("HEADER", "x-unknown", "", "", "", 0, "HEADER"));
                for (Object[] part : parts(m)) {
                    if (part.length == 2) {
                        Part a = (Part) part[1];
                        pl.add(partJson((String) part[0], a.type, a.subtype, "attachment", a.filename, a.data.length, ""));
                    } else {
                        String t = (String) part[3];
                        Map<String, Object> j = partJson((String) part[0], "text", (String) part[2], "inline", "",
                                t.getBytes(StandardCharsets.UTF_8).length, "");
                        if (t.length() > truncateAt) {
                            t = t.substring(0, truncateAt);
                            j.put("isTruncated", true);
                        }
                        j.put("text", t);
                        pl.add(j);
                    }
                }
                Map<String, Object> jm = obj("mid", m.mid, "receivedDate", m.date,
                        "from", obj("email", str(m.from, "email", null), "name", str(m.from, "name", null)),
                        "subject", m.subject, "to", addrs(m.to), "replyto", addrs(m.replyto),
                        "cc", addrs(m.cc), "bcc", addrs(m.bcc), "part", pl);
                List<Object> ml = new ArrayList<>();
                ml.add(jm);
                return ok(obj("total", 1, "message", ml));
            }
            case "FlagMessages": {
                Map<String, Object> set = map(p.get("setFlags"));
                for (Object mid : list(p.get("mid"))) {
                    Object[] hit = find(str(p, "fid", ""), mid.toString());
                    if (hit == null) continue;
                    Msg m = (Msg) hit[1];
                    if (set.containsKey("read")) m.read = (int) num(set, "read", 0);
                    if (set.containsKey("replied")) m.replied = (int) num(set, "replied", 0);
                    if (set.containsKey("flagged")) m.flagged = (int) num(set, "flagged", 0);
                    if (set.containsKey("spam")) {
                        m.spam = (int) num(set, "spam", 0);
                        m.ham = 1 - m.spam;
                    }
                }
                return ok(obj());
            }
            case "MoveMessages": {
                Folder to = folder(str(p, "destinationFid", ""));
                if (to == null) return error("Client.FolderNotFound", "Folder not found");
                List<Object> mids = new ArrayList<>();
                for (Object mid : list(p.get("mid"))) {
                    Object[] hit = find(str(p, "sourceFid", ""), mid.toString());
                    if (hit == null) continue;
                    ((Folder) hit[0]).msgs.remove(hit[1]);
                    add(to, (Msg) hit[1]);
                    mids.add(((Msg) hit[1]).mid);
                }
                if (mids.isEmpty()) return error("Client.MessageNotFound", "Message not found");
                return ok(obj("mid", mids));
            }
            case "DeleteMessages": {
                for (Object mid : list(p.get("mid"))) {
                    Object[] hit = find(str(p, "fid", ""), mid.toString());
                    if (hit != null) ((Folder) hit[0]).msgs.remove(hit[1]);
                }
                return ok(obj());
            }
            case "EmptyFolder": {
                Folder f = folder(str(p, "fid", ""));
                if (f == null) return error("Client.FolderNotFound", "Folder not found");
                f.msgs.clear();
                return ok(obj());
            }
            case "CreateFolder": {
                String n = str(p, "name", "");
                if (n.trim().length() == 0) return error("Client.InvalidRequest", "Empty folder name");
                if (named(n) != null) return error("Client.FolderNameExists", "A folder with this name exists");
                Folder f = new Folder();
                f.name = n;
                f.fid = n;
                for (int i = 2; folder(f.fid) != null; i++) f.fid = n + "~" + i;
                folders.add(f);
                return ok(obj("folderInfo", obj("fid", f.fid, "name", f.name)));
            }
            case "RenameFolder": {
                Folder f = folder(str(p, "fid", ""));
                String n = str(p, "name", "");
                if (f == null || f.system) return error("Client.FolderNotFound", "No such user folder");
                Folder other = named(n);
                if (other != null && other != f) return error("Client.FolderNameExists", "A folder with this name exists");
                f.name = n;
                return ok(obj("folderInfo", obj("fid", f.fid, "name", f.name)));
            }
            case "RemoveFolder": {
                Folder f = folder(str(p, "fid", ""));
                if (f == null || f.system) return error("Client.FolderNotFound", "No such user folder");
                if (!f.msgs.isEmpty()) return error("Client.FolderNotEmpty", "Folder is not empty");
                folders.remove(f);
                return ok(obj());
            }
            case "SaveMessage": {
                Map<String, Object> dest = map(p.get("destination"));
                Folder drafts = folder(str(dest, "fid", "Draft"));
                if (drafts == null) return error("Client.FolderNotFound", "Folder not found");
                String old = str(dest, "mid", null);
                if (old != null) {
                    Object[] hit = find(drafts.fid, old);
                    if (hit != null) ((Folder) hit[0]).msgs.remove(hit[1]);
                }
                Msg m = compose(map(p.get("message")));
                m.draft = 1;
                m.read = 1;
                add(drafts, m);
                return ok(obj("mid", m.mid));
            }
            case "SendMessage": {
                if (captchaRequired) {
                    if (captcha[0] == null || captcha[1] == null || !captchas.issued(captcha[0]))
                        return captchaError("Client.HumanVerificationRequired", "Human verification required", captchas);
                    captchas.used(captcha[0]);
                    if (!captcha[1].trim().equalsIgnoreCase(captchaAnswer))
                        return error("Client.WrongInput", "Wrong answer to the verification");
                }
                Map<String, Object> jm = map(p.get("message"));
                Msg m = compose(jm);
                if (m.to.size() + m.cc.size() + m.bcc.size() == 0)
                    return error("Client.CannotSendThisMessage", "No recipient");
                for (Object o : list(map(jm.get("simplebody")).get("attachment"))) {
                    Part part = attachment(str(map(o), "attachment", ""));
                    if (part == null) return error("Client.InvalidAttachment", "Unknown attachment " + str(map(o), "attachment", ""));
                    m.attachments.add(part);
                }
                m.read = 1;
                Folder sent = folder("Sent");
                if ("true".equals(str(p, "savecopy", "false"))) add(sent, m);
                else m.mid = "0_" + String.format("%017d", ++midCounter) + "_SENT";
                boolean toSelf = false;
                for (List<Object> l : List.of(m.to, m.cc, m.bcc))
                    for (Object a : l) if (email.equalsIgnoreCase(str(map(a), "email", ""))) toSelf = true;
                if (toSelf) {
                    Msg in = compose(jm);
                    in.attachments = m.attachments;
                    in.date = m.date;
                    in.bcc = new ArrayList<>();
                    add(folder("Inbox"), in);
                }
                return ok(obj("mid", m.mid));
            }
            default:
                return error("Client.InvalidMethod", "Unknown method " + method);
        }
    }

    private Map<String, Object> captchaError(String code, String message, Captcha captchas) {
        Map<String, Object> e = error(code, message);
        map(e.get("error")).put("detail", obj("imageurl", captchas.newUrl(captchaAnswer)));
        return e;
    }

    private Folder named(String n) {
        for (Folder f : folders) if (f.name.equalsIgnoreCase(n)) return f;
        return null;
    }

    private static List<Msg> sorted(List<Msg> l) {
        List<Msg> s = new ArrayList<>(l);
        s.sort((a, b) -> Long.compare(b.date, a.date));
        return s;
    }

    private static boolean matches(Msg m, String q) {
        String[] fields = {m.subject, str(m.from, "email", ""), str(m.from, "name", ""), m.text, m.html};
        for (String f : fields) if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    private static List<Object> addrs(List<Object> l) {
        List<Object> r = new ArrayList<>();
        for (Object o : l) r.add(obj("email", str(map(o), "email", null), "name", str(map(o), "name", null)));
        return r;
    }

    /** A new message from a SendMessage/SaveMessage "message" object. */
    private Msg compose(Map<String, Object> jm) {
        Msg m = new Msg();
        Map<String, Object> from = map(jm.get("from"));
        m.from = obj("email", str(from, "email", email), "name", str(from, "name", name));
        m.subject = str(jm, "subject", "");
        m.text = str(map(jm.get("simplebody")), "text", "");
        m.to = list(jm.get("to"));
        m.cc = list(jm.get("cc"));
        m.bcc = list(jm.get("bcc"));
        m.date = System.currentTimeMillis() / 1000;
        return m;
    }

    /** "upload://<id>" or "message://<enc fid>/<enc mid>/<enc partId>". */
    private Part attachment(String ref) {
        if (ref.startsWith("upload://")) return uploads.get(ref.substring(9));
        if (!ref.startsWith("message://")) return null;
        String[] s = ref.substring(10).split("/", -1);
        if (s.length != 3) return null;
        Object[] hit = find(Servers.urlDecode(s[0]), Servers.urlDecode(s[1]));
        if (hit == null) hit = find("", Servers.urlDecode(s[1]));
        if (hit == null) return null;
        String pid = Servers.urlDecode(s[2]);
        for (Object[] p : parts((Msg) hit[1]))
            if (p[0].equals(pid)) {
                if (p.length == 2) return (Part) p[1];
                Part t = new Part();
                t.type = "text";
                t.subtype = (String) p[2];
                t.filename = "part" + pid + ("html".equals(p[2]) ? ".html" : ".txt");
                t.data = ((String) p[3]).getBytes(StandardCharsets.UTF_8);
                return t;
            }
        return null;
    }

    /** Keeps an uploaded file and returns its id. */
    public synchronized String upload(String filename, String contentType, byte[] data) {
        Part p = new Part();
        String[] t = (contentType == null || contentType.indexOf('/') < 0 ? "application/octet-stream" : contentType.trim()).split("/", 2);
        p.type = t[0];
        p.subtype = t[1];
        p.filename = filename == null ? "" : filename;
        p.data = data;
        String id = String.format("UP%06d%s", ++uploadCounter, Long.toHexString(System.nanoTime() & 0xffffff));
        uploads.put(id, p);
        return id;
    }

    // ---- contacts ----

    /**
     * Contact search in the query-result shape: mode 0 (fields=email) lists each matching email under its
     * contact id, mode 1 (fields=name) the names of the same contacts. One hit is a bare object, none is "results":null.
     */
    public synchronized Map<String, Object> searchContacts(String q, int mode) {
        String ql = q.trim().toLowerCase(Locale.ROOT);
        List<Object> hits = new ArrayList<>();
        for (Map<String, Object> c : contacts) {
            String given = str(c, "givenName", null), family = str(c, "familyName", null);
            String full = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
            boolean hit = ql.length() > 0 && full.toLowerCase(Locale.ROOT).contains(ql);
            for (Object e : list(c.get("emails"))) hit |= ql.length() > 0 && e.toString().toLowerCase(Locale.ROOT).contains(ql);
            if (!hit) continue;
            String id = str(c, "id", "");
            if (mode == 0) {
                for (Object e : list(c.get("emails"))) hits.add(obj("id", id, "fields", obj("value", e.toString())));
            } else {
                hits.add(obj("id", id, "fields", obj("value", obj("givenName", given, "familyName", family))));
            }
        }
        return queryResult(hits, hits.size() == 1 ? hits.get(0) : hits);
    }

    /** The whole address book: per contact a fields list, its emails first, then its name. */
    public synchronized Map<String, Object> allContacts() {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : contacts) {
            List<Object> fields = new ArrayList<>();
            for (Object e : list(c.get("emails"))) fields.add(obj("type", "email", "value", e.toString()));
            fields.add(obj("type", "name", "value", obj("givenName", str(c, "givenName", null), "familyName", str(c, "familyName", null))));
            l.add(obj("id", str(c, "id", ""), "fields", fields));
        }
        return queryResult(l, l);
    }

    private static Map<String, Object> queryResult(List<Object> hits, Object contact) {
        Object results = hits.isEmpty() ? null : obj("contact", contact);
        return obj("query", obj("count", hits.size(), "created", java.time.Instant.now().toString(), "lang", "en-US", "results", results));
    }
}
