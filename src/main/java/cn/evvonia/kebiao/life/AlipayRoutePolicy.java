/*
 * Decides whether an order may use the Alipay route, based on its payment type, selection, mark
 * and display type.
 */
package cn.evvonia.kebiao.life;

final class AlipayRoutePolicy {

    /** 仅在支付类型为 13 且已显式选择时允许支付宝路径；标记为空或为 AliPay。 */
    static boolean supports(int paymentType, boolean explicitPaymentSelection,
                            String paymentMark, int displayType) {
        if (paymentType != 13 || !explicitPaymentSelection) return false;
        String mark = paymentMark == null ? "" : paymentMark;
        if (!mark.isEmpty() && !"AliPay".equals(mark)) return false;
        // Type 1516 also needs an explicit mark: (13, true, null, 1516) gives false, but (13,
        // true, null, 7) gives true.
        return displayType != 1516 || "AliPay".equals(mark);
    }
}
