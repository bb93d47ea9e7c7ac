/*
 * Cloud API stand-in: the paths of the account and home jobs that the other files leave out -
 * account-transfer codes (verify, which signs in the code's account, then redeem as a free order).
 * A transfer code is issued to an account by the vendor's side: CloudStandIn.issueTransferCode.
 */
package standin.cloud;

import java.util.Map;

final class HomeApi {
    private HomeApi() {
    }

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/v2/user/transfer", HomeApi::verifyTransferCode);
        r.put("/orderpay/v8/free/active", HomeApi::redeemFreeOrder);
    }

    /** A new transfer code for the account's user (the vendor's side). */
    static String issueTransferCode(CloudState s, String account) {
        CloudState.User u = s.findAccount(account);
        if (u == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        String code = CloudState.digits(8);
        s.resetCodes.put("transfer:" + code, u.id);
        return code;
    }

    /** The signed-in user hands in a code: the code's account is signed in (a new session for it). */
    static Object verifyTransferCode(Call c, CloudState s) {
        c.session(s);
        String owner = s.resetCodes.get("transfer:" + c.need("transferCode").trim());
        if (owner == null) {
            throw new Call.Fail(20291, "no such transfer code");
        }
        return AccountApi.signedIn(c, s, s.users.get(owner));
    }

    /** The code is redeemed once, by its own account. */
    static Object redeemFreeOrder(Call c, CloudState s) {
        String userId = c.session(s).userId;
        String code = c.need("code").trim();
        if (s.resetCodes.containsKey("redeemed:" + code)) {
            throw new Call.Fail(60144, "code already redeemed");
        }
        if (!userId.equals(s.resetCodes.get("transfer:" + code))) {
            throw new Call.Fail(20291, "no such transfer code");
        }
        s.resetCodes.put("redeemed:" + code, userId);
        return Call.ok();
    }
}
