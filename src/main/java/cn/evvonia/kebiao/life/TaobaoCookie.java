/* Skeleton: filled in by its issue. */
package cn.evvonia.kebiao.life;

final class TaobaoCookie {
    static TaobaoCookie parse(String header) { return new TaobaoCookie(); }
    boolean authenticated() { return false; }
    String header() { return ""; }
    String label() { return ""; }
    String fingerprint() { return ""; }
}
