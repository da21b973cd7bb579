/*
 * String resource ids for the download channel name and the connected-device label.
 */
package resources;

import com.ralronia.aegis.R;

public final class Strings {
    public static final int channelName = R.string.download_channel_name;
    public static final int connectedDevice = R.string.connected_device;
}
