/*
 * Turns the text of a scanned device code into the one form field that goods/scan/v2 takes: a web
 * address goes under qrCode, a bare device number under imei. Anything else is refused with a
 * message for the user.
 */
package cn.evvonia.kebiao.life;

final class ScanPayload {
    final String key;
    final String value;

    private ScanPayload(String key, String value) { this.key = key; this.value = value; }

    static ScanPayload parse(String payload) {
        String text = payload == null ? "" : payload.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("没有读到二维码内容，请对准设备二维码重新扫描。");
        if (text.matches("(?i)https?://\\S+")) return new ScanPayload("qrCode", text);
        if (text.matches("[0-9]{6,20}")) return new ScanPayload("imei", text);
        throw new IllegalArgumentException("这不是洗护或饮水设备的二维码，请扫描机身上的设备码。");
    }
}
