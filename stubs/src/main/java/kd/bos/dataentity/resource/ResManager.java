/*
 * Stand-in for the platform's resource manager (kd.bos.dataentity.resource.ResManager): there are
 * no language packs here, so the default text is returned, with {0}-style arguments filled in.
 * It needs no platform context, since it runs during enum initialisation.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String defaultText, String resourceId, String appId, Object... args) {
        if (defaultText == null || args == null || args.length == 0) {
            return defaultText;
        }
        return MessageFormat.format(defaultText.replace("'", "''"), args);
    }
}
