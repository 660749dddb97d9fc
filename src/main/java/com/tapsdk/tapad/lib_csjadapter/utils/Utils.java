/*
 * Reflection helpers that read the app id and the bid price from the provider SDK's objects.
 */
package com.tapsdk.tapad.lib_csjadapter.utils;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import n1.b0_2;
import n1.r_2;

public class Utils {

    public static String getAppId() {
        // Scans every declared field of TTAdSdk, reads each as a static value, and returns the app
        // id from the first value of type r_2. Fields that throw on access are skipped, and an
        // empty string is returned when none match.
        Field[] fields = TTAdSdk.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object o = field.get(null);
                if (o instanceof r_2) {
                    return ((r_2) o).getAppId();
                }
            } catch (Exception ignore) {
            }
        }
        return "";
    }

    public static long getCSJPrice(b0_2 biddingAd) {
        // 通过反射读取 getMediaExtraInfo() 中的 price 字段
        try {
            Method method = biddingAd.getClass().getMethod("getMediaExtraInfo");
            Object invoke = method.invoke(biddingAd);
            if (invoke instanceof Map) {
                Object price = ((Map<?, ?>) invoke).get("price");
                if (price instanceof Number) {
                    return ((Number) price).longValue();
                } else if (price instanceof String) {
                    // Both numeric forms truncate toward zero, so 12.9 or "12.9" gives 12. A
                    // malformed string, or a value outside the long range, throws and is
                    // swallowed, giving 0 just as a missing or non-numeric price does.
                    return new BigDecimal((String) price).setScale(0, RoundingMode.DOWN).longValueExact();
                }
            }
        } catch (Exception ignore) {
        }
        return 0;
    }
}
