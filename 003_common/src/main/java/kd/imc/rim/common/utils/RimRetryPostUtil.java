package kd.imc.rim.common.utils;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Remote calls repeated while their reply asks for it.
 */
public class RimRetryPostUtil {

    private static final Log logger = LogFactory.getLog(RimRetryPostUtil.class);

    /** Repeats the call while the reply's errcode is one of retryErrcodes; see the other form. */
    public static JSONObject retryPost(Supplier<JSONObject> post, Set<String> retryErrcodes, int times,
                                       int sleepMillis) {
        return retryPost(post,
                reply -> reply != null && retryErrcodes != null && retryErrcodes.contains(reply.getString("errcode")),
                times, sleepMillis);
    }

    /**
     * Calls post, at most times times (at least once), sleeping sleepMillis between the calls, while retryWhile
     * holds for the reply; gives the last reply (which may be null). An interrupt while sleeping ends the tries.
     */
    public static JSONObject retryPost(Supplier<JSONObject> post, Predicate<JSONObject> retryWhile, int times,
                                       int sleepMillis) {
        JSONObject reply = post.get();
        for (int i = 1; i < times && retryWhile.test(reply); i++) {
            logger.info("retry {} of {}: {}", i, times - 1, reply);
            try {
                Thread.sleep(Math.max(sleepMillis, 0));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return reply;
            }
            reply = post.get();
        }
        return reply;
    }
}
