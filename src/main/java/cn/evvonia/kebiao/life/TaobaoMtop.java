/* Skeleton: filled in by its issue. */
package cn.evvonia.kebiao.life;

import org.json.JSONObject;

final class TaobaoMtop {
    enum Status { OK, RELOGIN, RISK, LIMIT, FAILED }

    static final class Result {
        final String ret; final JSONObject json; final Status status;
        Result(String ret, JSONObject json, Status status) { this.ret = ret; this.json = json; this.status = status; }
        boolean ok() { return status == Status.OK; }
    }

    static boolean alive(TaobaoCookie cookie) { return false; }
    static Result call(TaobaoCookie cookie, String api, String version, String dataJson, boolean retryOnToken) { return new Result("", null, Status.FAILED); }
}
