/* Skeleton: filled in by its issue. */
package cn.evvonia.kebiao.life;

final class TaobaoSmsLogin {
    enum Outcome { DONE, NEED_SELECT, RISK, FAILED }

    static final class Result {
        final Outcome outcome; final String detail; final TaobaoCookie cookie;
        Result(Outcome outcome, String detail, TaobaoCookie cookie) { this.outcome = outcome; this.detail = detail; this.cookie = cookie; }
    }

    Result sendSms(String phone) { return new Result(Outcome.FAILED, "", null); }
    Result login(String code) { return new Result(Outcome.FAILED, "", null); }
    TaobaoCookie cookie() { return null; }
    boolean mergeWebviewCookie(String header) { return false; }
}
