/*
 * Builds user-facing error text for failed service calls. http() assembles a multi-line report,
 * and safeMessage() redacts and shortens any server message before it is shown.
 */
package cn.evvonia.kebiao.life;

final class ApiErrors {

    static String operation(String api) {
        if ("common/sms/sendCode".equals(api)) return "获取验证码";
        if ("user/reg".equals(api)) return "账号登录";
        return "服务请求";
    }

    /**
     * Line breaks are collapsed first, so key/value masking sees one line, and it runs before the
     * generic rule. For example, "phone: 13800001111" becomes "phone=[已隐藏]". Long tokens and digit
     * runs of 4+ are then masked, and the result is cut at 180 chars plus "…".
     */
    static String safeMessage(String value) {
        if (value == null) return "";
        String safe = value.replaceAll("[\\r\\n\\t]+", " ").trim();
        safe = safe.replaceAll("(?i)(token|authorization|verify|phone|sign)\\s*[:=]\\s*[^\\s,;]+", "$1=[已隐藏]");
        safe = safe.replaceAll("[A-Za-z0-9_./+=-]{24,}|[0-9]{4,}", "[已隐藏]");
        return safe.length() > 180 ? safe.substring(0, 180) + "…" : safe;
    }

    static String http(int status, String api, boolean html, String message, String routeLabel, String allowedMethod) {
        StringBuilder builder = new StringBuilder();
        builder.append("步骤：").append(operation(api)).append('\n');
        builder.append("HTTP ").append(status).append(" · POST");
        builder.append("\n响应：").append(html ? "网页，非正常业务 JSON" : "未成功的接口响应");
        // The label and methods are appended only when they match narrow patterns; anything else
        // is dropped without notice.
        if (routeLabel != null && routeLabel.matches("[A-Za-z0-9._/-]{1,64}")) {
            builder.append("\n服务标识：").append(routeLabel);
        }
        if (allowedMethod != null && allowedMethod.matches("[A-Z, ]{1,64}")) {
            builder.append("\n服务器允许的方法：").append(allowedMethod);
        }
        if (status == 405) {
            builder.append("\n服务入口未接受此版本的请求，尚未确认短信发送或登录成功。请复制诊断反馈；在问题解决前请保留原应用使用。");
        }
        // 网页响应不附带服务说明。
        String safe = safeMessage(message);
        // The message is skipped when empty after redaction.
        if (!safe.isEmpty() && !html) {
            builder.append("\n服务说明：").append(safe);
        }
        return builder.toString();
    }
}
