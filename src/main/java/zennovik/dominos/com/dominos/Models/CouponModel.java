/*
 * Holds a single coupon value, stored as a long number.
 */
package zennovik.dominos.com.dominos.Models;

public class CouponModel {
    public long coupon;
}
