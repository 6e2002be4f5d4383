/*
 * Stand-in for the app's own web server: the PHP scripts under C_URL_BASE + "/webserver"
 * (manage_account, location_sharing, manage_invitation, manage_public_sharing, manage_iap,
 * check_for_news). Written from the app's callers: it answers the form-encoded POSTs that
 * ServerResponse sends, one `act` each, in the text forms the callers parse, and keeps accounts,
 * contacts, invitations, locations, tracks, notifications, public names, orders, firebase tokens,
 * purchases and the pushes it would send, in memory. It listens on the loopback address only and
 * does not check `ckm`. An unknown guid, email or act answers "[ERR=...];", which every caller
 * treats as a failure. A contact action that the accounts' state no longer allows (the invitation
 * or the contact is gone) answers "[MSG=...];", which the confirmation dialog hands to its caller.
 * Standalone: java -cp <classes> stubserver.StubServer <port> [minVersion [latestVersion]]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {
    public static final int INITIAL_DELIVERY_ORDERS = 10;

    public static class Account {
        public final int id;
        public final String guid, email;
        public String name, icon, appver, token = "";
        public final Set<Integer> contacts = new LinkedHashSet<>();   // account ids
        public final Set<Integer> sharingOffTo = new HashSet<>();     // contacts I don't share with
        public boolean sharing, wholeTrack;
        public Loc last;
        public final List<Loc> track = new ArrayList<>();
        public final List<Note> notes = new ArrayList<>();             // not yet ingested
        public boolean publicEnabled;
        public String publicName, publicMode, aboutMe;
        public final Map<String, String> orders = new LinkedHashMap<>(); // number -> delivered date or null
        public int remainingOrders = INITIAL_DELIVERY_ORDERS;
        public final List<Map<String, String>> purchases = new ArrayList<>();

        Account(int id, String email) { this.id = id; this.email = email; this.guid = UUID.randomUUID().toString(); }
    }

    public static class Loc {
        public int id;
        public String date, tz;
        public double lat, lng;
        public float accuracy;
        public int battery;
    }

    public static class Note {
        public final int id;
        public final String type, emailFrom, data;
        Note(int id, String type, String emailFrom, String data) { this.id = id; this.type = type; this.emailFrom = emailFrom; this.data = data; }
    }

    public static class Invitation {
        public final int fromId;
        public final String toEmail, lang;
        Invitation(int fromId, String toEmail, String lang) { this.fromId = fromId; this.toEmail = toEmail; this.lang = lang; }
    }

    /** A push message the server would send through Firebase; the host may deliver its data. */
    public static class Push {
        public final String toEmail, token;
        public final Map<String, String> data = new LinkedHashMap<>();
        Push(String toEmail, String token) { this.toEmail = toEmail; this.token = token; }
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    public final List<Push> pushes = new ArrayList<>();
    private volatile String minVersion, latestVersion;
    private int lastNoteId = 0;
    private HttpServer http;

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/webserver/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value for the app's base URL (C_URL_BASE): the scripts are under its /webserver. */
    public String baseUrl() { return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port(); }

    public void stop() { http.stop(0); }

    /** full_check with version_check below min forces an update; below latest offers one. Null = none. */
    public void setVersions(String minVersion, String latestVersion) { this.minVersion = minVersion; this.latestVersion = latestVersion; }

    public synchronized Account account(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.setVersions(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("StubServer listening at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
        String reply;
        synchronized (this) { reply = answer(script, p); }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String err(String why) { return "[ERR=" + why + "];\n"; }

    private static String refused(String why) { return "[MSG=" + why + "];\n"; }

    private static final String OK = "[OK];\n";

    private String answer(String script, Map<String, String> p) {
        String act = p.getOrDefault("act", "");
        String email = p.getOrDefault("email", "").trim();
        switch (script) {
            case "manage_account.php":
                if (act.equals("chk")) return account(email) != null ? "[Y];\n" : "[N];\n";
                if (act.equals("ins")) return insert(p, email);
                if (act.equals("get")) {
                    Account a = account(email);
                    return a == null ? err("UNKNOWN_EMAIL") : "[SUCCESS=" + a.guid + "; id=" + a.id + "];\n" + profile(a);
                }
                break;
            case "location_sharing.php": case "manage_invitation.php": case "manage_public_sharing.php":
            case "manage_iap.php": case "check_for_news.php":
                break;
            default:
                return null;
        }
        Account me = null;
        for (Account a : accounts) if (a.guid.equals(p.get("guid"))) me = a;
        if (me == null) return err("UNKNOWN_ACCOUNT");
        if (p.containsKey("id_account") && !p.get("id_account").equals(String.valueOf(me.id))) return err("WRONG_ID");
        Account other = account(email);
        switch (script + "/" + act) {
            case "manage_account.php/fcm":
                me.token = p.getOrDefault("token", "");
                return OK;
            case "manage_account.php/upd":
                String name = p.getOrDefault("uname", "").trim();
                if (name.isEmpty()) return err("EMPTY_NAME");
                me.name = name;
                if (p.containsKey("icon_data")) me.icon = clean(p.get("icon_data"));
                for (int id : me.contacts) note(byId(id), "PROFILE_UPDATED", me, contactData(me));
                return OK;

            case "manage_invitation.php/invite":
                return invite(me, email, p.getOrDefault("lang", ""));
            case "manage_invitation.php/accept_on_signin": {
                StringBuilder sb = new StringBuilder();
                for (Invitation i : new ArrayList<>(invitations)) {
                    if (!i.toEmail.equalsIgnoreCase(me.email)) continue;
                    connect(byId(i.fromId), me);
                    sb.append("[contact];\n").append(contactData(byId(i.fromId)));
                }
                return sb.length() == 0 ? "[NONE];\n" : "[GOT];\n" + sb;
            }
            case "manage_invitation.php/check_emails": {
                StringBuilder sb = new StringBuilder(OK);
                for (String e : p.getOrDefault("emails", "").split(","))
                    if (!e.trim().isEmpty() && account(e.trim()) != null) sb.append("[").append(e.trim()).append("]\n");
                return sb.toString();
            }
            case "manage_invitation.php/accept_incoming":
                if (other == null || findInvitation(other, me.email) == null) return refused("NO_INVITATION");
                connect(other, me);
                return OK + contactData(other);
            case "manage_invitation.php/reject_incoming":
                if (other == null || findInvitation(other, me.email) == null) return refused("NO_INVITATION");
                invitations.remove(findInvitation(other, me.email));
                note(other, "INVITATION_REJECTED", me, "");
                push(other, "INVITATION_REJECTED", me);
                return OK;
            case "manage_invitation.php/cancel_outgoing": {
                Invitation i = findInvitation(me, email);
                if (i == null) return refused("NO_INVITATION");
                invitations.remove(i);
                return OK;
            }
            case "manage_invitation.php/remove_contact":
                if (other == null || !me.contacts.contains(other.id)) return refused("NOT_A_CONTACT");
                me.contacts.remove(other.id);
                other.contacts.remove(me.id);
                me.sharingOffTo.remove(other.id);
                other.sharingOffTo.remove(me.id);
                note(other, "CONTACT_REMOVED_YOU", me, "");
                return OK;

            case "location_sharing.php/switch_sharing": {
                String value = p.getOrDefault("value", "");
                if (other == null || !me.contacts.contains(other.id)) return refused("NOT_A_CONTACT");
                if (!value.equals("on") && !value.equals("off")) return err("BAD_VALUE");
                if (value.equals("off")) me.sharingOffTo.add(other.id); else me.sharingOffTo.remove(other.id);
                return OK;
            }
            case "location_sharing.php/ping":
                if (other == null || !me.contacts.contains(other.id)) return err("NOT_A_CONTACT");
                if (other.token.isEmpty()) return "[MSG=msg_ping_recipient_needs_to_upgrade];\n";
                push(other, "LOCATION_PING_REQUEST", me);
                return OK;
            case "location_sharing.php/put":
                return put(me, p);
            case "location_sharing.php/once": {
                Loc l = parseLoc(p.getOrDefault("location", ""));
                if (l == null) return err("BAD_LOCATION");
                l.battery = parseInt(p.get("battery"));
                me.last = l;
                return OK;
            }
            case "location_sharing.php/stop":
                me.sharing = false;
                me.track.clear();
                return OK;

            case "check_for_news.php/full_check":
                return news(me, p.get("version_check"));
            case "check_for_news.php/mark_ingested_notifications": {
                Set<Integer> ids = new HashSet<>();
                for (String s : p.getOrDefault("id_notifications", "").split(",")) ids.add(parseInt(s));
                me.notes.removeIf(n -> ids.contains(n.id));
                return OK;
            }

            case "manage_public_sharing.php/enable": {
                String unique = p.getOrDefault("uniqueName", "").trim().toLowerCase();
                String mode = p.getOrDefault("mode", "");
                if (unique.isEmpty() || !(mode.equals("public") || mode.equals("delivery"))) return err("BAD_PARAMS");
                for (Account a : accounts) if (a != me && unique.equals(a.publicName)) return "[MSG=NAME_IS_ALREADY_USED];\n";
                me.publicEnabled = true;
                me.publicName = unique;
                me.publicMode = mode;
                me.aboutMe = p.getOrDefault("aboutMe", "");
                return OK;
            }
            case "manage_public_sharing.php/disable":
                me.publicEnabled = false;
                return OK;
            case "manage_public_sharing.php/order_add": {
                String date = p.getOrDefault("orderDate", ""), orderId = p.getOrDefault("orderId", "").trim().toLowerCase();
                if (!date.matches("\\d{8}") || orderId.isEmpty()) return err("BAD_ORDER");
                String number = date + "_" + orderId;
                if (me.orders.containsKey(number)) return me.orders.get(number) != null ? "[MSG=ORDER_ALREADY_DELIVERED];\n" : "[MSG=ORDER_ALREADY_EXISTS];\n";
                if (me.remainingOrders <= 0) return "[MSG=NO_REMAINING_ORDERS];\n";
                me.orders.put(number, null);
                me.remainingOrders--;
                return OK;
            }
            case "manage_public_sharing.php/order_delivered": case "manage_public_sharing.php/order_delivered_undo":
            case "manage_public_sharing.php/order_delete": {
                String number = p.getOrDefault("order_number_lowercased", "");
                if (!me.orders.containsKey(number)) return err("UNKNOWN_ORDER");
                if (act.equals("order_delete")) me.orders.remove(number);
                else me.orders.put(number, act.equals("order_delivered") ? p.getOrDefault("local_delivered_date", "") : null);
                return OK;
            }

            case "manage_iap.php/IAP_purchase_done": {
                Map<String, String> purchase = new LinkedHashMap<>();
                for (String k : new String[]{"sku_code", "sku_price", "order_state", "extra_data"}) purchase.put(k, p.getOrDefault(k, ""));
                me.purchases.add(purchase);
                String state = purchase.get("order_state"), sku = purchase.get("sku_code");
                if ((state.equals("PURCHASED") || state.equals("FINISH_PENDING_PURCHASE")) && sku.matches("sku_delivery_pack_\\d+"))
                    me.remainingOrders += Integer.parseInt(sku.substring("sku_delivery_pack_".length()));
                return OK;
            }
        }
        return err("UNKNOWN_ACT");
    }

    private String insert(Map<String, String> p, String email) {
        String name = p.getOrDefault("uname", "").trim();
        if (email.isEmpty() || name.isEmpty()) return err("BAD_PARAMS");
        if (account(email) != null) return err("EMAIL_EXISTS");
        Account a = new Account(accounts.size() + 1, email);
        a.name = name;
        a.icon = clean(p.getOrDefault("icon_data", ""));
        a.appver = p.getOrDefault("appver", "");
        accounts.add(a);
        return "[SUCCESS=" + a.guid + "; id=" + a.id + "];\n";
    }

    private String invite(Account me, String email, String lang) {
        if (email.isEmpty() || email.equalsIgnoreCase(me.email)) return err("BAD_EMAIL");
        Account other = account(email);
        if (other != null && me.contacts.contains(other.id)) return "[ALREADY_CONNECTED];\n";
        if (findInvitation(me, email) != null) return "[INVITATION_ALREADY_EXISTS];\n";
        if (other != null && findInvitation(other, me.email) != null) {
            connect(other, me);
            return "[ACCEPTED_AWAITING];\n" + contactData(other);
        }
        invitations.add(new Invitation(me.id, email, lang));
        if (other == null) return "[SENT_TO_NOT_YET_REGISTERED];\n";
        push(other, "INVITATION", me);
        return "[SENT_TO_REGISTERED];\n";
    }

    /** The invitee accepts the inviter's invitation: both become contacts, the inviter is told. */
    private void connect(Account inviter, Account invitee) {
        invitations.remove(findInvitation(inviter, invitee.email));
        inviter.contacts.add(invitee.id);
        invitee.contacts.add(inviter.id);
        note(inviter, "INVITATION_ACCEPTED", invitee, contactData(invitee));
        push(inviter, "INVITATION_ACCEPTED", invitee);
    }

    private String put(Account me, Map<String, String> p) {
        boolean started = "1".equals(p.get("sharing_just_started"));
        me.wholeTrack = "1".equals(p.get("whole_track"));
        if (started || !me.wholeTrack) me.track.clear();
        me.sharing = true;
        for (String line : p.getOrDefault("locations", "").split("\n")) {
            Loc l = parseLoc(line);
            if (l == null) continue;
            l.battery = parseInt(p.get("battery"));
            me.last = l;
            if (me.wholeTrack && l.id > 0 && (me.track.isEmpty() || me.track.get(me.track.size() - 1).id < l.id)) me.track.add(l);
        }
        if (p.containsKey("cut_before")) {
            int cut = parseInt(p.get("cut_before"));
            me.track.removeIf(t -> t.id < cut);
        }
        if (started) {
            Account pinger = account(p.getOrDefault("who_pinged_me", ""));
            for (int id : me.contacts) {
                if (me.sharingOffTo.contains(id)) continue;
                push(byId(id), pinger != null && pinger.id == id ? "SHARING_STARTED_AFTER_PING" : "SHARING_STARTED", me);
            }
        }
        return OK;
    }

    /** "key=value; key=value; ..." as the app sends a location; null without lat and lng. */
    private static Loc parseLoc(String line) {
        Map<String, String> m = new HashMap<>();
        for (String part : line.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        try {
            Loc l = new Loc();
            l.id = parseInt(m.get("id"));
            l.date = m.getOrDefault("date", "");
            l.tz = m.getOrDefault("timezone_offset", "+00:00").replace(":", "");   // the readers parse "+0100"
            l.lat = Double.parseDouble(m.get("lat"));
            l.lng = Double.parseDouble(m.get("lng"));
            l.accuracy = m.containsKey("accuracy") ? Float.parseFloat(m.get("accuracy")) : 0;
            return l;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String news(Account me, String version) {
        StringBuilder sb = new StringBuilder(OK);
        if (version != null && minVersion != null && compareVersions(version, minVersion) < 0)
            sb.append("[NEED_APP_UPDATE=market://details?id=com.obberen];\n");
        else if (version != null && latestVersion != null && compareVersions(version, latestVersion) < 0)
            sb.append("[NEW_APP_VERSION_AVAILABLE];\n");
        invitationsToMe(me, sb);
        for (Note n : me.notes)
            sb.append("[notification: id=").append(n.id).append("; type=").append(n.type).append("; email_from=")
                    .append(n.emailFrom).append("];\n").append(n.data).append("[/notification];\n");
        statuses(me, sb);
        for (int id : me.contacts) {
            Account c = byId(id);
            if (c.sharingOffTo.contains(me.id) || !c.sharing || !c.wholeTrack || c.track.isEmpty()) continue;
            sb.append("[track_data: id_account=").append(c.id).append("];\n")
                    .append("columns=id_internal,coord_date,coord_timezone_offset,coord_lat,coord_lng,coord_accuracy\n");
            for (Loc t : c.track)
                sb.append("point=").append(t.id).append('\t').append(t.date).append('\t').append(t.tz).append('\t')
                        .append(t.lat).append('\t').append(t.lng).append('\t').append(t.accuracy).append('\n');
            sb.append("[/track_data];\n");
        }
        sb.append("[delivery_remaining_orders=").append(me.remainingOrders).append("];\n");
        return sb.toString();
    }

    /** The full profile that `get` appends after its head, as AccountManager.ingestFullProfile reads it. */
    private String profile(Account me) {
        StringBuilder sb = new StringBuilder();
        for (int id : me.contacts) sb.append("[contact];\n").append(contactData(byId(id)));
        for (Invitation i : invitations) if (i.fromId == me.id) sb.append("[my_invitation=").append(i.toEmail).append("];\n");
        invitationsToMe(me, sb);
        statuses(me, sb);
        for (int id : me.contacts) if (me.sharingOffTo.contains(id)) sb.append("[disabled_sharing_to=").append(id).append("];\n");
        sb.append("[extra_data_begin];\n");
        if (me.publicName != null)
            sb.append("public_sharing=").append(me.publicEnabled ? 1 : 0).append(':').append(me.publicMode).append(':').append(me.publicName)
                    .append('/').append(me.aboutMe.replace("\r", "").replace("\n", "\t")).append('\n');
        List<String> pending = new ArrayList<>();
        for (Map.Entry<String, String> o : me.orders.entrySet()) if (o.getValue() == null) pending.add(o.getKey());
        sb.append("pending_orders=").append(String.join("\t", pending)).append("\n[extra_data_end];\n");
        return sb.toString();
    }

    private void invitationsToMe(Account me, StringBuilder sb) {
        for (Invitation i : invitations)
            if (i.toEmail.equalsIgnoreCase(me.email))
                sb.append("[invitation_me: name=").append(byId(i.fromId).name).append("; email=").append(byId(i.fromId).email).append("];\n");
    }

    /** One block per contact: online while sharing with me; its last location unless it stopped sharing with me. */
    private void statuses(Account me, StringBuilder sb) {
        for (int id : me.contacts) {
            Account c = byId(id);
            boolean toMe = !c.sharingOffTo.contains(me.id);
            sb.append("[account_status: id_account=").append(c.id).append("; online=").append(toMe && c.sharing ? 1 : 0).append("];\n");
            if (toMe && c.last != null) {
                Loc l = c.last;
                sb.append("last_known_coord_date=").append(l.date).append("\nlast_known_coord_timezone_offset=").append(l.tz)
                        .append("\nlast_known_coord_lat=").append(l.lat).append("\nlast_known_coord_lng=").append(l.lng)
                        .append("\nlast_known_coord_accuracy=").append(l.accuracy).append("\nlast_known_battery_level=").append(l.battery).append('\n');
                if (c.sharing && c.wholeTrack && !c.track.isEmpty())
                    sb.append("last_track_start_date=").append(c.track.get(0).date).append(' ').append(c.track.get(0).tz).append('\n');
            }
            sb.append("[/account_status];\n");
        }
    }

    private static String contactData(Account a) {
        return "id=" + a.id + "\nname=" + a.name + "\nemail=" + a.email + "\nicon_data:\n" + a.icon + "\nicon_data_end\n";
    }

    private void note(Account to, String type, Account from, String data) {
        to.notes.add(new Note(++lastNoteId, type, from.email, data));
    }

    private void push(Account to, String type, Account from) {
        Push push = new Push(to.email, to.token);
        push.data.put("key_message_type", type);
        push.data.put("key_from_name", from.name);
        push.data.put("key_from_email", from.email);
        pushes.add(push);
    }

    private Invitation findInvitation(Account from, String toEmail) {
        for (Invitation i : invitations) if (i.fromId == from.id && i.toEmail.equalsIgnoreCase(toEmail)) return i;
        return null;
    }

    private Account byId(int id) { return accounts.get(id - 1); }

    private static String clean(String base64) { return base64.replaceAll("\\s", ""); }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    /** Compares dotted versions part by part as numbers: 1.0.9 < 1.0.10. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseInt(x[i].replaceAll("\\D", "")) : 0, i < y.length ? parseInt(y[i].replaceAll("\\D", "")) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
