/*
 * Declares the push service as a JCommonService subclass that adds no behavior.
 */
package com.zenraro.zishi;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
