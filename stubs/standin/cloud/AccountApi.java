/*
 * Cloud API stand-in: the account paths - captcha, register (e-mail with an activation mail, or
 * mobile with an SMS code), activation, login and its session token, profile props and ext info,
 * password change and reset, e-mail change, region, user search and account deletion.
 * Passwords are kept as the app sends them (already ciphered by the app) and compared as sent.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

final class AccountApi {
    private AccountApi() {
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v4/users/validation_code_id", AccountApi::captchaId);
        r.put("/v4/users/validation_code", AccountApi::captchaImage);
        r.put("/v4/users/register", AccountApi::registerByEmail);
        r.put("/v4/users/resend_activation_code", AccountApi::resendActivation);
        r.put("/v4/users/activate", AccountApi::activate);
        r.put("/v4/users/mobile/sms_validation_code", AccountApi::smsCode);
        r.put("/v4/users/mobile/register", AccountApi::registerByMobile);
        r.put("/v4/users/login", AccountApi::login);
        r.put("/v2/auth/login", AccountApi::thirdPartyLogin);
        r.put("/v4/users/prop", AccountApi::prop);
        r.put("/v5/users/prop", AccountApi::prop);
        r.put("/v4/users/extinfo", AccountApi::extInfo);
        r.put("/v4/users/password", AccountApi::changePassword);
        r.put("/v4/users/request_reset_pwd", AccountApi::requestReset);
        r.put("/v4/users/reset_pwd", AccountApi::resetPassword);
        r.put("/v4/users/request_edit_security_prop", AccountApi::requestEmailChange);
        r.put("/v4/users/security_prop", AccountApi::changeEmail);
        r.put("/v4/users/auth_token", AccountApi::confirmScanLogin);
        r.put("/v4/users/delete", AccountApi::deleteWithPassword);
        r.put("/v5/auth/delete/", AccountApi::deleteSignedIn);
        r.put("/v5/users/search", AccountApi::search);
        r.put("/v5/users/loginInfos/search", AccountApi::loginInfos);
        r.put("/v5/set/user/region", AccountApi::setRegion);
        r.put("/v5/query/user/region", AccountApi::queryRegion);
        r.put("/v4/users/img_upload_url", AccountApi::imageUploadUrl);
    }

    /** Captcha ids that were handed out with no id asked for (the SMS and reset screens). */
    static final String NO_ID = "no-id:";

    static Object captchaId(Call c, CloudState s) {
        String id = CloudState.secret(8);
        s.captchas.put(id, CloudState.digits(4));
        JsonObject o = Call.ok(CloudState.obj("validationCodeId", id));
        o.addProperty("validationCodeId", id);
        return o;
    }

    static Object captchaImage(Call c, CloudState s) {
        String id = c.opt("validationCodeId");
        String code;
        if (id == null || id.isEmpty()) {
            code = CloudState.digits(4);
            s.captchas.put(NO_ID + CloudState.secret(8), code);
        } else {
            code = s.captchas.get(id);
            if (code == null) {
                throw new Call.Fail(40120, "unknown validation code id");
            }
        }
        return new CloudStandIn.Raw("image/png", Captcha.png(code));
    }

    /** The captcha text typed for id (or for any id-less captcha): used up either way. */
    private static void checkCaptcha(CloudState s, String id, String typed) {
        String expected = id == null || id.isEmpty() ? null : s.captchas.remove(id);
        if (expected == null && (id == null || id.isEmpty())) {
            for (Iterator<Map.Entry<String, String>> it = s.captchas.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                if (e.getKey().startsWith(NO_ID) && e.getValue().equals(typed)) {
                    it.remove();
                    return;
                }
            }
        }
        if (expected == null || !expected.equals(typed)) {
            throw new Call.Fail(40120, "validation code wrong");
        }
    }

    static Object registerByEmail(Call c, CloudState s) {
        String account = c.need("account");
        checkCaptcha(s, c.opt("validationCodeId"), c.opt("client_code"));
        if (s.findAccount(account) != null) {
            throw new Call.Fail(20254, "account exists");
        }
        CloudState.User u = newUser(s, account, c.need("password"));
        u.email = account;
        u.name = c.opt("name", "");
        u.language = c.opt("language", "");
        u.country = c.opt("country", "");
        u.agreementVersion = c.opt("agreement_version", "");
        u.activationCode = CloudState.secret(6);
        s.send(account, "activation", u.activationCode);
        return Call.ok();
    }

    private static CloudState.User newUser(CloudState s, String account, String password) {
        CloudState.User u = new CloudState.User();
        u.id = s.newId();
        u.account = account;
        u.password = password;
        u.registerTime = System.currentTimeMillis() / 1000;
        s.users.put(u.id, u);
        return u;
    }

    static Object resendActivation(Call c, CloudState s) {
        CloudState.User u = s.findAccount(c.need("email"));
        if (u == null) {
            throw new Call.Fail(20253, "account does not exist");
        }
        if (!u.password.equals(c.opt("password"))) {
            throw new Call.Fail(20261, "password wrong");
        }
        if (!u.active) {
            u.activationCode = CloudState.secret(6);
            s.send(u.email, "activation", u.activationCode);
        }
        return Call.ok();
    }

    /** The link in the activation mail. */
    static Object activate(Call c, CloudState s) {
        CloudState.User u = s.findAccount(c.need("account"));
        if (u == null || u.activationCode == null || !u.activationCode.equals(c.opt("code"))) {
            throw new Call.Fail(40111, "activation code wrong");
        }
        u.active = true;
        u.activationCode = null;
        return Call.ok();
    }

    static Object smsCode(Call c, CloudState s) {
        String mobile = c.need("mobile");
        String typed = c.opt("client_code", "");
        if (!c.signedWith(mobile + "&" + typed)) {
            throw new Call.Fail(40000, "signature mismatch");
        }
        checkCaptcha(s, null, typed);
        String code = CloudState.digits(6);
        s.smsCodes.put(mobile, code);
        s.send(mobile, "sms", code);
        return Call.ok();
    }

    static Object registerByMobile(Call c, CloudState s) {
        String mobile = c.need("mobile");
        String code = s.smsCodes.get(mobile);
        if (code == null || !code.equals(c.opt("sms_code"))) {
            throw new Call.Fail(40120, "sms code wrong");
        }
        if (s.findAccount(mobile) != null) {
            throw new Call.Fail(20254, "account exists");
        }
        s.smsCodes.remove(mobile);
        CloudState.User u = newUser(s, mobile, c.need("password"));
        u.mobile = mobile;
        u.language = c.opt("language", "");
        u.name = c.opt("name", "");
        u.active = true;
        return Call.ok();
    }

    static Object login(Call c, CloudState s) {
        String account = c.opt("account", c.opt("email", c.opt("mobile")));
        CloudState.User u = s.findAccount(account);
        if (u == null) {
            throw new Call.Fail(20253, "account does not exist");
        }
        if (!u.password.equals(c.opt("password"))) {
            throw new Call.Fail(20261, "password wrong");
        }
        if (!u.active) {
            throw new Call.Fail(40110, "account not activated");
        }
        return signedIn(c, s, u);
    }

    static Object signedIn(Call c, CloudState s, CloudState.User u) {
        CloudState.Session session = s.openSession(u);
        u.loginDevices.add(c.opt("dev_name", "") + "|" + c.opt("dev_type", "") + "|"
                + c.opt("dev_os_version", "") + "|" + System.currentTimeMillis());
        JsonObject data = props(u);
        data.addProperty("token", session.token);
        data.addProperty("token_secret", session.secret);
        data.addProperty("register_time", u.registerTime);
        data.addProperty("flag", true);
        return Call.ok(data);
    }

    /** Sign-in through another platform: its user id is the account, created on first use. */
    static Object thirdPartyLogin(Call c, CloudState s) {
        String account = c.need("type") + ":" + c.need("code");
        CloudState.User u = s.findAccount(account);
        if (u == null) {
            u = newUser(s, account, CloudState.secret(8));
            u.name = c.opt("name", "");
            u.img = c.opt("img", "");
            u.email = c.opt("email", "");
            u.active = true;
        }
        return signedIn(c, s, u);
    }

    static JsonObject props(CloudState.User u) {
        return CloudState.obj("userid", u.id, "account", u.account, "email", u.email, "mobile", u.mobile,
                "name", u.name, "img", u.img, "first_name", u.firstName, "last_name", u.lastName,
                "birthday", u.birthday, "ademailpush", u.adPushFlag, "adpushflag", u.adPushFlag, "flag", u.active);
    }

    static Object prop(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (c.is("GET")) {
            return Call.ok(props(u));
        }
        u.name = c.opt("name", u.name);
        u.img = c.opt("img", u.img);
        u.mobile = c.opt("mobile", u.mobile);
        u.firstName = c.opt("first_name", u.firstName);
        u.lastName = c.opt("last_name", u.lastName);
        u.adPushFlag = c.opt("adpushflag", u.adPushFlag);
        return Call.ok();
    }

    static Object extInfo(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (!c.is("GET")) {
            u.timezone = c.opt("timezone", u.timezone);
            u.language = c.opt("language", u.language);
            u.location = c.opt("location", u.location);
            // An empty notifySoundUri is the system tone.
            String sound = c.opt("notifySoundUri");
            u.notifySoundUri = sound == null ? u.notifySoundUri : sound;
            u.birthday = c.opt("birthday", u.birthday);
            u.firstName = c.opt("first_name", u.firstName);
            u.lastName = c.opt("last_name", u.lastName);
        }
        return Call.ok(CloudState.obj("userid", u.id, "timezone", u.timezone, "language", u.language,
                "location", u.location, "notifySoundUri", u.notifySoundUri, "birthday", u.birthday,
                "first_name", u.firstName, "last_name", u.lastName));
    }

    static Object changePassword(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (!u.password.equals(c.opt("password"))) {
            throw new Call.Fail(20261, "old password wrong");
        }
        u.password = c.need("new_password");
        return Call.ok();
    }

    static Object requestReset(Call c, CloudState s) {
        String target;
        if (c.opt("account") != null) {
            target = c.opt("account");
            checkCaptcha(s, c.opt("validationCodeId"), c.opt("client_code"));
        } else {
            boolean sms = c.opt("mobile") != null;
            target = sms ? c.need("mobile") : c.need("email");
            if (sms && !c.signedWith(target + "&" + c.opt("client_code", ""))) {
                throw new Call.Fail(40000, "signature mismatch");
            }
            checkCaptcha(s, null, c.opt("client_code"));
        }
        CloudState.User u = s.findAccount(target);
        if (u == null) {
            throw new Call.Fail(20253, "account does not exist");
        }
        if (!u.active) {
            throw new Call.Fail(40110, "account not activated");
        }
        String code = CloudState.digits(6);
        s.resetCodes.put(u.id, code);
        s.send(target, "reset", code);
        return Call.ok();
    }

    static Object resetPassword(Call c, CloudState s) {
        String target = c.opt("account", c.opt("mobile", c.opt("email")));
        String code = c.opt("email_code", c.opt("code"));
        CloudState.User u = s.findAccount(target);
        if (u == null) {
            throw new Call.Fail(20253, "account does not exist");
        }
        String expected = s.resetCodes.get(u.id);
        if (expected == null) {
            throw new Call.Fail(40112, "no reset requested or code used");
        }
        if (!expected.equals(code)) {
            throw new Call.Fail(40111, "reset code wrong");
        }
        s.resetCodes.remove(u.id);
        u.password = c.need("password");
        s.closeSessions(u.id);
        return Call.ok();
    }

    static Object requestEmailChange(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (!u.password.equals(c.opt("password"))) {
            throw new Call.Fail(20261, "password wrong");
        }
        String email = c.need("email");
        if (s.findAccount(email) != null) {
            throw new Call.Fail(20254, "account exists");
        }
        String code = CloudState.digits(6);
        s.resetCodes.put("email:" + u.id + ":" + email, code);
        s.send(email, "email-change", code);
        return Call.ok();
    }

    static Object changeEmail(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        String email = c.need("email");
        String expected = s.resetCodes.get("email:" + u.id + ":" + email);
        if (expected == null || !expected.equals(c.opt("code"))) {
            throw new Call.Fail(40111, "code wrong");
        }
        s.resetCodes.remove("email:" + u.id + ":" + email);
        if (u.email.equals(u.account)) {
            u.account = email;
        }
        u.email = email;
        return Call.ok(CloudState.obj("email", email));
    }

    /** Another screen showed a QR login token; the signed-in phone confirms it. */
    static Object confirmScanLogin(Call c, CloudState s) {
        CloudState.Session session = c.session(s);
        s.resetCodes.put("scan:" + c.need("token"), session.userId);
        return Call.ok();
    }

    static Object deleteWithPassword(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        if (!u.password.equals(c.opt("password"))) {
            throw new Call.Fail(20261, "password wrong");
        }
        deleteUser(s, u);
        return Call.ok();
    }

    static Object deleteSignedIn(Call c, CloudState s) {
        deleteUser(s, s.users.get(c.session(s).userId));
        return Call.ok();
    }

    private static void deleteUser(CloudState s, CloudState.User u) {
        s.devices.values().removeIf(d -> d.ownerId.equals(u.id));
        for (CloudState.Device d : s.devices.values()) {
            d.shares.remove(u.id);
        }
        s.invitations.values().removeIf(i -> u.id.equals(i.inviterId) || u.id.equals(i.inviteeId));
        s.closeSessions(u.id);
        s.users.remove(u.id);
    }

    static Object search(Call c, CloudState s) {
        c.session(s);
        String key = c.opt("accountid", c.opt("mobile", c.opt("email")));
        CloudState.User u = s.users.containsKey(key) ? s.users.get(key) : s.findAccount(key);
        if (u == null) {
            throw new Call.Fail(20200, "user not found");
        }
        return Call.ok(CloudState.obj("userid", u.id, "nickname", u.name, "image", u.img));
    }

    /** The user's sign-ins in [start_time, end_time] (seconds), newest first, row_count from offset start;
     * "start" is the next page's offset, -1 after the last. */
    static Object loginInfos(Call c, CloudState s) {
        CloudState.User u = s.users.get(c.session(s).userId);
        long from = c.optLong("start_time", 0);
        long to = c.optLong("end_time", Long.MAX_VALUE);
        long skip = c.optLong("start", 0);
        long rows = Math.max(1, c.optLong("row_count", 15));
        JsonArray list = new JsonArray();
        int matched = 0;
        for (int i = u.loginDevices.size() - 1; i >= 0; i--) {
            String[] f = u.loginDevices.get(i).split("\\|", -1);
            long time = Long.parseLong(f[3]) / 1000;
            if (time >= from && time <= to && matched++ >= skip && list.size() < rows) {
                list.add(CloudState.obj("userId", u.id, "devName", f[0], "devType", f[1], "devOSVersion", f[2],
                        "loginTime", time, "enabled", 1, "isMobile", true));
            }
        }
        JsonObject answer = Call.ok(list);
        answer.addProperty("start", matched > skip + list.size() ? skip + list.size() : -1);
        return answer;
    }

    static Object setRegion(Call c, CloudState s) {
        if (!c.signedWith("YOUR_REGION_SIGN_KEY")) {
            throw new Call.Fail(40000, "signature mismatch");
        }
        CloudState.User u = s.findAccount(c.need("account"));
        if (u == null) {
            throw new Call.Fail(20253, "account does not exist");
        }
        u.country = c.opt("country", u.country);
        u.region = c.opt("region", u.region);
        return Call.ok();
    }

    static Object queryRegion(Call c, CloudState s) {
        CloudState.User u = s.findAccount(c.need("account"));
        if (u == null || u.region.isEmpty()) {
            throw new Call.Fail(20253, "no region stored for this account");
        }
        return Call.ok(CloudState.obj("account", u.account, "country", u.country, "region", u.region));
    }

    static Object imageUploadUrl(Call c, CloudState s) {
        String name = "avatar-" + c.session(s).userId + "-" + CloudState.secret(4) + ".jpg";
        return Call.ok(CloudState.obj("url", s.baseUrl + "/files/" + name, "name", name));
    }
}
